/*
 * Gson model carrying an app id, a group id and a login, written under the keys appId, vkId and L.
 * The getters and setters only read and replace these three fields.
 */
package com.miveria.app.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper для получения данных о привязанной группе к приложению.
 */
public class GroupWrapper {

    @SerializedName("appId")
    private long mAppId;

    @SerializedName("vkId")
    private long mGroupId;

    @SerializedName("L")
    private String mLogin;

    /**
     * Takes the values in the order app id, group id, login, matching the JSON keys above.
     */
    public GroupWrapper(long appId, long groupId, String login) {
        mAppId = appId;
        mGroupId = groupId;
        mLogin = login;
    }

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        mAppId = appId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }
}
