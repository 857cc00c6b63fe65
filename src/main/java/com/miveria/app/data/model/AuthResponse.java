/*
 * Gson maps the sign-in answer's access_token and user_id here, and LoginActivity stores both for
 * later audio calls.
 */
package com.miveria.app.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-in host's answer to a login and password.
 */
public class AuthResponse {

    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("user_id")
    private long mUserId;

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getUserId() {
        return mUserId;
    }
}
