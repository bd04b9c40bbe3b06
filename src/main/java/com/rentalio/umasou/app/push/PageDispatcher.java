/*
 * Turns a page key and a JSON payload into an Intent and starts it. Each branch compares the key
 * with a PageType name. The detail, slist and profile keys build a web URI through UriApi and open
 * JumpActivity, while activity passes its url and title straight through. Other known keys open a
 * fixed screen, and an unknown key starts nothing.
 */
package com.rentalio.umasou.app.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.MessageActivity;
import com.rentalio.umasou.app.activity.SettingActivity;
import com.rentalio.umasou.app.activity.WaterMarkStoreActivity;
import com.rentalio.umasou.app.api.UriApi;

import org.json.JSONException;
import org.json.JSONObject;

public class PageDispatcher {

    /**
     * Each constant carries the lowercase key that payloads use, and dispatch compares against
     * this name field rather than the enum's own name().
     */
    public enum PageType {
        HOME("home"), DETAIL("detail"), SLIST("slist"), ACTIVITY("activity"), POST("post"),
        PROFILE("profile"), FOLLOW("follow"), WATERMARK("watermark"), NOTIFICATION("notification"), SETTING("setting");

        public String name;

        PageType(String name) {
            this.name = name;
        }
    }

    /**
     * p must be non-null because p.equals is called on it, and data must be non-null for any
     * branch that reads from it; home, follow, watermark, notification and setting never touch
     * data.
     */
    public static void dispatch(Context context, String p, JSONObject data) {
        Intent intent = null;
        if (p.equals(PageType.HOME.name)) {
            intent = new Intent(context, MainActivity.class);
        } else if (p.equals(PageType.DETAIL.name)) {
            intent = new Intent(context, JumpActivity.class);
            try {
                // The Intent already exists before this try, so a missing "mediaID" skips both
                // extras but JumpActivity is still started, with no url and no title.
                intent.putExtra("url", UriApi.getMediaDetailUri(data.getString("mediaID")));
                intent.putExtra("title", "详情");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (p.equals(PageType.SLIST.name)) {
            intent = new Intent(context, JumpActivity.class);
            try {
                intent.putExtra("url", UriApi.getSlistUri(data.getString("slistID")));
                intent.putExtra("title", "食单");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (p.equals(PageType.ACTIVITY.name)) {
            intent = new Intent(context, JumpActivity.class);
            try {
                intent.putExtra("url", data.getString("url"));
                // An empty title falls back to "活动". A missing "title" key throws after the url
                // extra was already put, so the page opens with a url and no title.
                intent.putExtra("title", TextUtils.isEmpty(data.getString("title")) ? "活动" : data.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (p.equals(PageType.PROFILE.name)) {
            intent = new Intent(context, JumpActivity.class);
            try {
                // No title extra is set for a profile, unlike the other JumpActivity branches.
                intent.putExtra("url", UriApi.getUserProfileUri(data.getString("uid")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (p.equals(PageType.FOLLOW.name)) {
            // Follow opens MainActivity on its follow timeline.
            intent = new Intent(context, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_PAGE, PageType.FOLLOW.name);
        } else if (p.equals(PageType.WATERMARK.name)) {
            intent = new Intent(context, WaterMarkStoreActivity.class);
        } else if (p.equals(PageType.NOTIFICATION.name)) {
            intent = new Intent(context, MessageActivity.class);
        } else if (p.equals(PageType.SETTING.name)) {
            intent = new Intent(context, SettingActivity.class);
        }

        // A key that matched no branch leaves intent null, so the call returns silently.
        if (intent != null) {
            // NEW_TASK is required because the start goes through the application context, which
            // is not an Activity; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }
}
