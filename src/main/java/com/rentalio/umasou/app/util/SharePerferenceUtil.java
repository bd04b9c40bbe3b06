/*
 * Reads and writes a few keys of one private preferences file named by Constants.PREF_NAME. These
 * are the current city, the last chosen discover listing with its display name, and a JSON array
 * of search history. Every call reopens the file through prefs.
 */
package com.rentalio.umasou.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.config.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Values kept in the app's preferences file. "city" is written by BaseApi from config.myCity.
 */
public class SharePerferenceUtil {

    /** Discover listing shown until the user picks another one from the title drop-down. */
    public static final String DEFAULT_FIND = UriApi.getListingUri("new");
    /**
     * Display name paired with DEFAULT_FIND; both defaults are returned until setLastFind and
     * setLastFindName store a choice.
     */
    public static final String DEFAULT_FIND_NAME = "最新动态";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Never null: "" until the server has named a city. */
    public static String getCurrentCity(Context context) {
        return prefs(context).getString("city", "");
    }

    public static String getLastFind(Context context) {
        return prefs(context).getString("lastFind", DEFAULT_FIND);
    }

    public static void setLastFind(Context context, String uri) {
        // commit writes synchronously, so a getLastFind right after returns the new value.
        prefs(context).edit().putString("lastFind", uri).commit();
    }

    public static String getLastFindName(Context context) {
        return prefs(context).getString("lastFindName", DEFAULT_FIND_NAME);
    }

    public static void setLastFindName(Context context, String name) {
        prefs(context).edit().putString("lastFindName", name).commit();
    }

    /** Search history, newest first; null when none is stored. */
    public static List<String> getHistory(Context context) {
        String json = prefs(context).getString("history", null);
        // An empty stored string is treated the same as no history.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        try {
            // Stored as a JSON array of strings and read back in its stored order.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A damaged JSON string gives null, the same as no history, and never a partial list.
            return null;
        }
        return list;
    }

    public static void cleanHistory(Context context) {
        // Removes the key, so getHistory returns null afterwards.
        prefs(context).edit().remove("history").commit();
    }
}
