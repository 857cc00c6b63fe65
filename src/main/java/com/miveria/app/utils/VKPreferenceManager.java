/*
 * Stores login data in the app's default SharedPreferences through static accessors that share one
 * static handle. init must run first; until then sPrefs is null and every accessor throws. Each
 * save writes with commit, which blocks until written, and each getter returns a fixed default
 * when its key is absent.
 */
package com.miveria.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VKPreferenceManager {
    public static final String TOKEN = "token";
    public static final String PASSWORD = "password";
    public static final String LOGIN = "login";
    public static final String FIRST_LOGIN = "first_login";
    public static final String USER_ID = "user_id";
    public static final String VERSION_CODE = "version_code";

    private static VKPreferenceManager mInstance;

    private static SharedPreferences sPrefs;
    private static Context mContext;

    private VKPreferenceManager(Context context) {
        mContext = context;
        sPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Only the first call builds the instance and binds the preferences; later calls, even with
     * another Context, change nothing.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new VKPreferenceManager(context);
        }
    }

    public static String getCurrentToken() {
        // Empty string when no token was saved.
        return sPrefs.getString(TOKEN, "");
    }

    public static void saveCurrentToken(String token) {
        sPrefs.edit().putString(TOKEN, token).commit();
    }

    /**
     * Returns the stored hex digest written by savePassword, not the password.
     */
    public static String getPassword() {
        return sPrefs.getString(PASSWORD, "");
    }

    public static void savePassword(String password) {
        // Only the SHA-256 digest of the password is kept, never the password itself.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, digest) reads the 32 bytes as a positive number, and %064x pads with
            // leading zeros so the result is always 64 hex characters.
            sPrefs.edit().putString(PASSWORD, String.format("%064x", new BigInteger(1, digest))).commit();
        } catch (NoSuchAlgorithmException e) {
            // Converts the checked exception so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    public static String getLogin() {
        return sPrefs.getString(LOGIN, "");
    }

    public static void saveLogin(String login) {
        sPrefs.edit().putString(LOGIN, login).commit();
    }

    public static void saveOwnerId(String id) {
        sPrefs.edit().putString(USER_ID, id).commit();
    }

    public static String getOwnerId() {
        return sPrefs.getString(USER_ID, "");
    }

    public static void setFirstLogin(boolean first) {
        sPrefs.edit().putBoolean(FIRST_LOGIN, first).commit();
    }

    public static boolean isFirstLogin() {
        // False until setFirstLogin has stored a value.
        return sPrefs.getBoolean(FIRST_LOGIN, false);
    }

    public static void saveVersionCode(int versionCode) {
        sPrefs.edit().putInt(VERSION_CODE, versionCode).commit();
    }

    public static int getVersionCode() {
        // Zero when no version code was saved.
        return sPrefs.getInt(VERSION_CODE, 0);
    }
}
