// Stand-in for EasyPrefs (com.pixplicity.easyprefs): static SharedPreferences access set up once by Prefs.Builder.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static SharedPreferences preferences;

    private Prefs() {
    }

    private static SharedPreferences prefs() {
        if (preferences == null)
            throw new IllegalStateException("Prefs is not built: call new Prefs.Builder().setContext(context).build() in Application.onCreate");
        return preferences;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Any mode is accepted here, unlike the EasyPrefs builder, whose setMode throws a
         * RuntimeException for a mode other than MODE_PRIVATE, MODE_WORLD_READABLE,
         * MODE_WORLD_WRITEABLE or MODE_MULTI_PROCESS.
         */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        /** When true the app's default preferences file ("<package>_preferences") is used instead of the prefs name. */
        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            if (context == null)
                throw new IllegalStateException("Prefs.Builder needs a context");
            String name = prefsName;
            if (useDefault || name == null)
                name = context.getPackageName() + (useDefault ? "_preferences" : "");
            preferences = context.getSharedPreferences(name, mode);
        }
    }
}
