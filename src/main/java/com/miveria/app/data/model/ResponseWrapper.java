package com.miveria.app.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Простой враппер для ответа сервера.
 */
public class ResponseWrapper {

    /**
     * Gson fills this by reflection; the class exposes no accessor.
     */
    @SerializedName("response")
    private int mResponse;

}
