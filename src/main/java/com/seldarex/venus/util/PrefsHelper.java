/*
 * Opens SharedPreferences by name, mapping the name "user" to a file specific to the current user
 * and environment, and writes single values without waiting for the disk.
 */
package com.seldarex.venus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seldarex.venus.app.AppContext;

public class PrefsHelper {
    public static void putBoolean(final SharedPreferences pref, final String key, final boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // afterwards already sees the new value.
        pref.edit().putBoolean(key, value).apply();
    }

    public static void putString(final SharedPreferences pref, final String key, final String value) {
        pref.edit().putString(key, value).apply();
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        return getPrefs(context, name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs(Context context, String name, int mode) {

        String databaseName;
        // The "user" file is named from the session tag, or the last user id when the tag is
        // empty, plus a suffix chosen by getNetPrivate: 0 adds nothing, 1 adds _D, 2 adds _bug.
        // Example: uid 42 in environment 1 opens "42_D.db".
        if (name.equals("user")) {
            String uid = AppContext.getInstance().getSession().getTag();
            if (TextUtils.isEmpty(uid)) {
                uid = AppContext.getInstance().getSettings().getLastUserId();
            }
            int env = AppContext.getInstance().getSettings().getNetPrivate();
            switch (env) {
                case 0:
                    databaseName = uid + ".db";
                    break;
                case 1:
                    databaseName = uid + "_D.db";
                    break;
                case 2:
                    databaseName = uid + "_bug.db";
                    break;
                default:
                    databaseName = null;
            }
            return context.getSharedPreferences(databaseName, mode);
        } else {
            return context.getSharedPreferences(name, mode);
        }
    }
}
