/*
 * Keeps a single boolean login flag in the app's private preferences file; a flag never written
 * reads as logged out.
 */
package com.rentalio.umasou.app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login state of this device, kept in the app's preferences. BaseApi and the login screens set it,
 * AccountActivity clears it on logout.
 */
public class Profile {

    private static final String KEY_LOGIN = "login";

    private Profile() {
    }

    public static void toggleLoginStatus(Context context, boolean login) {
        SharedPreferences sp = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        // commit() writes the flag to disk before returning, on the calling thread.
        sp.edit().putBoolean(KEY_LOGIN, login).commit();
    }

    public static boolean isLogin(Context context) {
        return context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOGIN, false);
    }
}
