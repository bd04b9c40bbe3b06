/*
 * Turns a Detail, a card or a scanned QR code answer into an Intent and starts it. Every entry
 * point ends in the private four-argument open, which picks the target Activity from the type and
 * the url and passes url and title as extras. onClick builds listeners for views, qrcodeJump reads
 * the server's JSON answer, and StringHelper's spans call open directly.
 */
package com.rentalio.umasou.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.activity.WebActivity;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.card.BaseCard;
import com.rentalio.umasou.app.card.TitleCard;
import com.rentalio.umasou.app.card.TwoCard;
import com.rentalio.umasou.app.pojo.Detail;

import org.json.JSONObject;

/**
 * Opens the page a Detail (or a card's detail or url) points to: a "MessageList" detail opens the
 * chat, a web address off the API host opens WebActivity, anything else is an API path shown by
 * JumpActivity.
 */
public class UrlJump {

    /**
     * A null detail gives a listener that does nothing, since open ignores it.
     */
    public static View.OnClickListener onClick(final Context context, final Detail detail) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(context, detail);
            }
        };
    }

    public static View.OnClickListener onClick(final Context context, final BaseCard card) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (card == null) {
                    return;
                }
                // A card with a detail uses that detail whole. Otherwise its url is opened with a
                // title taken only from TitleCard or TwoCard.SingleCard; other card types get a
                // null title.
                if (card.getDetail() != null) {
                    open(context, card.getDetail());
                } else {
                    String title = null;
                    if (card instanceof TitleCard) {
                        title = ((TitleCard) card).getTitle();
                    } else if (card instanceof TwoCard.SingleCard) {
                        title = ((TwoCard.SingleCard) card).getTitle();
                    }
                    open(context, card.getUrl(), title);
                }
            }
        };
    }

    /**
     * Answer of GET /v2/qrcode/: {detail:{api,title,type}} or {url,title} names the page to open;
     * otherwise msg (or a fixed text) is shown.
     */
    public static void qrcodeJump(Context context, JSONObject response) {
        if (response == null) {
            return;
        }
        JSONObject detail = response.optJSONObject("detail");
        // A detail without api would open nothing, so it falls through to the url or message
        // cases.
        if (detail != null && !TextUtils.isEmpty(detail.optString("api"))) {
            // Gson fills Detail from the detail object, giving open its api, title and type.
            open(context, new Gson().fromJson(detail.toString(), Detail.class));
        } else if (!TextUtils.isEmpty(response.optString("url"))) {
            // optString with a null fallback makes a missing title null instead of "".
            open(context, response.optString("url"), response.optString("title", null));
        } else {
            String msg = response.optString("msg");
            // The toast is shown on the given Context, so this call needs a thread with a Looper,
            // normally the main one.
            Toast.makeText(context, TextUtils.isEmpty(msg) ? "无法识别的二维码" : msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void open(Context context, Detail detail) {
        if (detail != null) {
            open(context, detail.getApi(), detail.getTitle(), detail.getType());
        }
    }

    public static void open(Context context, String url, String title) {
        open(context, url, title, null);
    }

    private static void open(Context context, String url, String title, String type) {
        // A null or empty url starts nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent;
        // The type wins over the url: a "MessageList" detail opens SessionActivity even if its url
        // looks like a web page.
        if ("MessageList".equals(type)) {
            intent = new Intent(context, SessionActivity.class);
        } else if ("web".equals(type) || isWebPage(url)) {
            intent = new Intent(context, WebActivity.class);
        } else {
            intent = new Intent(context, JumpActivity.class);
        }
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        if (!(context instanceof Activity)) {
            // Starting an Activity from a Context that is not an Activity, such as the
            // application, requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** An absolute http(s) address that BaseApi would not send to the API host. */
    private static boolean isWebPage(String url) {
        // Relative paths and addresses on the two API hosts return false and go to JumpActivity.
        return (url.startsWith("http://") || url.startsWith("https://"))
                && !url.startsWith("https://api.service.example")
                && !url.startsWith(FinalRequest.getHost());
    }
}
