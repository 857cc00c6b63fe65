/*
 * Request body holding one string, which Gson writes under the key "get".
 */
package com.miveria.app.data.model;

import com.google.gson.annotations.SerializedName;

public class GetAppWrapper {

    @SerializedName("get")
    private String mGet;

    public GetAppWrapper(String app) {
        mGet = app;
    }
}
