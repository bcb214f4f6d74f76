// Stand-in for the maker's framework library: BaseUserManager, the signed-in user's tokens kept in Prefs.
package com.monkeytechy.framework.managers;

import android.content.Context;

import com.pixplicity.easyprefs.library.Prefs;

public abstract class BaseUserManager {

    private static final String KEY_IN_APP_TOKEN = "in_app_token";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    protected abstract Context getAppContext();

    /** The server session token, or null before sign-in. */
    public String getInAppToken() {
        return Prefs.getString(KEY_IN_APP_TOKEN, null);
    }

    public void setInAppToken(String inAppToken) {
        Prefs.putString(KEY_IN_APP_TOKEN, inAppToken);
    }

    /** The push (FCM) token, or null before one arrives. */
    public String getDeviceToken() {
        return Prefs.getString(KEY_DEVICE_TOKEN, null);
    }

    public void setDeviceToken(String deviceToken) {
        Prefs.putString(KEY_DEVICE_TOKEN, deviceToken);
    }
}
