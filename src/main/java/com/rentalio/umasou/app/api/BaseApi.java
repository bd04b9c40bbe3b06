/*
 * Builds Volley requests for the API and handles their common responses. A caller sets context,
 * host and params on the instance, then calls get or post. requestUrl assembles host plus path
 * plus shared query fields (device id, version, OS, GPS, city, channel); GET also adds the params
 * to the query, while POST sends them as the body. Every response passes through
 * DefaultResponseListener, which checks the auth flag or applies server config (watermark, hot
 * tags, unread count, city, mute window) before calling the caller's Listener. ifMute reads the
 * stored mute window back to suppress matching URLs, and the default error listener moves later
 * requests to a fallback host.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.activity.LoginActivity;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.DeviceID;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.event.UnreadEvent;
import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.util.SharePerferenceUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApi {

    /**
     * Prefixed to relative paths. DefaultErrorListener replaces it with the fallback host after a
     * failed request, and it stays changed for later requests on this instance.
     */
    private String mHost = "https://api.service.example";
    private Context mContext;
    /**
     * Kept between calls, so setParams must run before each get or post. null means no extra
     * params.
     */
    private Map<String, String> mParams = null;
    /**
     * Holds the error listener of the most recent get or post on this instance.
     * DefaultResponseListener reports config parsing errors through it.
     */
    private Response.ErrorListener mErrorListener;

    public BaseApi(Context context) {
        mContext = context;
    }

    /**
     * Replaces the context used for the device id, preferences, toasts and starting LoginActivity.
     * It returns this so calls can be chained.
     */
    public BaseApi with(Context context) {
        mContext = context;
        return this;
    }

    public BaseApi setHost(String host) {
        mHost = host;
        return this;
    }

    public String getHost() {
        return mHost;
    }

    public BaseApi setParams(Map<String, String> params) {
        mParams = params;
        return this;
    }

    /**
     * GET: params go into the query string through requestUrl, and the body is null.
     */
    public CustomRequest get(String api, Listener listener,
            Response.ErrorListener errorListener) {

        // A null errorListener selects DefaultErrorListener, whose failure handling switches
        // mHost.
        if (errorListener != null) {
            mErrorListener = errorListener;
        } else {
            mErrorListener = new DefaultErrorListener();
        }
        // requestUrl runs here and again on the next line, so the mute check and its log run twice
        // for each GET.
        Log.d("APIgetUrl", String.valueOf(requestUrl(Request.Method.GET, api)));
        return new CustomRequest(Request.Method.GET, requestUrl(Request.Method.GET, api), null,
                new DefaultResponseListener(listener), mErrorListener);
    }

    /**
     * POST sends mParams as the body. The URL still gets the common query fields but not the
     * params.
     */
    public CustomRequest post(String uri, Listener listener,
            Response.ErrorListener errorListener) {
        if (errorListener != null) {

            mErrorListener = errorListener;
        } else {
            mErrorListener = new DefaultErrorListener();
        }
        Log.i("api_", uri);
        Log.d("APIpostUrl", String.valueOf(requestUrl(Request.Method.POST, uri)));

        return new CustomRequest(Request.Method.POST, requestUrl(Request.Method.POST, uri),
                mParams, new DefaultResponseListener(listener), mErrorListener);
    }

    // 按ID前缀映射到对应的接口路径
    public static String mappingUri(String uri) {
        // Both letter cases are listed for each prefix. For example, "u_42" gives
        // "/v2/user/u_42/", while "EVT_7" gives "/v2/event/EVT_7" with no trailing slash, as P_
        // ids do. An unknown prefix returns null. uri needs at least two characters, and four when
        // no two-letter prefix matches, or substring throws.
        String res = null;
        if (uri.substring(0, 2).equals("M_")
                || uri.substring(0, 2).equals("m_")) {
            res = "/v3/listing/m/" + uri + "/";
        } else if (uri.substring(0, 2).equals("U_")
                || uri.substring(0, 2).equals("u_")) {
            res = "/v2/user/" + uri + "/";
        } else if (uri.substring(0, 2).equals("P_")
                || uri.substring(0, 2).equals("p_")) {
            res = "/v2/shop/" + uri;
        } else if (uri.substring(0, 2).equals("L_")
                || uri.substring(0, 2).equals("l_")) {
            res = "/v2/slist/" + uri + "/";
        } else if (uri.substring(0, 4).equals("EVT_")
                || uri.substring(0, 4).equals("evt_")) {
            res = "/v2/event/" + uri;
        }
        return res;
    }

    /**
     * Builds host + api, then the common query fields, then mParams for GET only. Any method other
     * than GET skips the params. Example: "/logout/" becomes mHost +
     * "/logout/?uuid=…&_version=…&_device=Android…&gps=lat,lng&_city=…&_channel=…".
     */
    public String requestUrl(int method, String api) {
        StringBuilder requestUrl = new StringBuilder();
        // An api that already contains the default host is rebased onto mHost. Full URLs from the
        // server, such as next-page links, therefore follow a host switch too. One already built
        // on mHost (a full requestUrl) is kept as it is.
        if (!api.contains("https://api.service.example") && !api.startsWith(mHost)) {
            requestUrl.append(mHost);
        } else {
            api = api.replace("https://api.service.example", mHost);
        }
        requestUrl.append(api);
        // If api already has a query, the common fields are joined with &, so "/x?page=2" becomes
        // "/x?page=2&uuid=…". Otherwise they start a new query with ?.
        if (-1 != requestUrl.indexOf("?")) {
            requestUrl.append("&");
        } else {
            requestUrl.append("?");
        }

        try {
            // Only the city is URL-encoded; the other common values are appended as given. GPS is
            // written as lat,lng from the shared Constants.GPS.
            requestUrl
                    .append("uuid=")
                    .append(DeviceID.get(mContext))
                    .append("&_version=")
                    .append(getVersion(mContext))
                    .append("&_device=")
                    .append("Android" + Build.VERSION.RELEASE)
                    .append("&gps=")
                    .append(Constants.GPS.lat)
                    .append(",")
                    .append(Constants.GPS.lng)
                    .append("&_city=")
                    .append(URLEncoder.encode(SharePerferenceUtil
                            .getCurrentCity(mContext), "UTF-8"))
                    .append("&_channel=").append(getChannel(mContext));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the URL ends after "_city=" with no city value and no channel
            // field.
            e.printStackTrace();
        }

        if (method == Request.Method.GET) {
            // Keys and values are appended as given, in the map's iteration order: callers encode
            // their values (JumpFragment's q, EditAbleCard.getValue, the qrcode text).
            if (mParams != null) {

                Set<Map.Entry<String, String>> set = mParams.entrySet();
                Iterator<Map.Entry<String, String>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    requestUrl.append("&");
                    Map.Entry<String, String> entry = iterator.next();
                    requestUrl.append(entry.getKey());
                    requestUrl.append("=");
                    requestUrl.append(entry.getValue());
                }
            }
        }

        String url = requestUrl.toString();
        // A muted URL yields null instead of a string, and get or post pass that null on to
        // CustomRequest.
        if (ifMute(url)) {
            url = null;
        } else {
            Log.e("url", url);
        }

        return url;
    }

    /**
     * Reads the mute deadline stored by DefaultResponseListener, where 0 means no mute. Once the
     * deadline has passed it is cleared and the URL is allowed. Before then, any URL containing
     * the stored prefix is muted.
     */
    public boolean ifMute(String api) {
        boolean muted = false;
        SharedPreferences sp = mContext.getSharedPreferences(
                Constants.PREF_NAME, Context.MODE_PRIVATE);
        Long mute_time = sp.getLong("mutetime", 0);

        if (mute_time != 0) {
            // 超过禁言时间
            if (mute_time <= System.currentTimeMillis()) {
                // 清除禁言时间
                SharedPreferences.Editor editor = sp.edit();
                // Resetting to 0 lets later calls skip the time comparison until the server sends
                // a new mute.
                editor.putLong("mutetime", 0);
                editor.commit();

            } else {
                String prefix = sp.getString("muteprefix", "");
                if (api.contains(prefix)) {
                    muted = true;
                }
            }
        }

        return muted;
    }

    /**
     * Receives the parsed JSON of a response. It is not called when the response carries an auth
     * value other than 1.
     */
    public interface Listener {
        public void onResponse(JSONObject response);
    }

    /**
     * 网络回调操作
     */
    private class DefaultResponseListener implements Response.Listener<JSONObject> {

        /**
         * May be null. The config and credit handling still runs without it, but in the auth
         * branch a null listener also skips marking the profile logged in.
         */
        Listener mListener;

        public DefaultResponseListener(Listener listener) {
            mListener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            // 验证登录状态
            if (response.has("auth")) {
                // With an auth field present, only auth == 1 (and a listener) marks the profile
                // logged in and forwards the response. Any other value drops the response, and an
                // unreadable value opens LoginActivity. Config, credit and events are not
                // processed in this branch.
                try {
                    if (response.has("auth")) {
                        int auth = response.getInt("auth");
                        if (auth == 1) {
                            if (mListener != null) {
                                Profile.toggleLoginStatus(mContext, true);
                                mListener.onResponse(response);
                            }
                        }
                    } else {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                    }
                } catch (JSONException e) {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                }
            } else {
                /**
                 * customized from service : config
                 */
                if (response.has("config")) {
                    // All config entries are handled inside one try, so a malformed entry stops
                    // those after it. The error goes to mErrorListener, and the caller's Listener
                    // is still called below.
                    try {
                        JSONObject obj = response.getJSONObject("config");
						/*
						 * 更新水印
						 */
                        if (obj.has("watermarkDate")) {
                            String date = obj.getString("watermarkDate");
                            if (!TextUtils.isEmpty(date)) {
                                WaterMark.update(mContext, date);
                            }
                        }
						/*
						 * 更新热门标签
						 */
                        if (obj.has("hotTags")) {
                            String hot = obj.getString("hotTags");
                            SharedPreferences sp = mContext
                                    .getSharedPreferences(
                                            Constants.PREF_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // Stored under the key "hot" as the raw string the server sent.
                            editor.putString("hot", hot);
                            editor.commit();
                        }
						/*
						 * 更新未读消息
						 */
                        if (obj.has("unreadMsgCount")) {
                            try {
                                int unread = obj.getInt("unreadMsgCount");
                                // Posted on the default EventBus so any subscriber for UnreadEvent
                                // receives the new count.
                                EventBus.getDefault().post(new UnreadEvent(unread));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (obj.has("myCity")) {
                            try {
                                String city = obj.getString("myCity");
                                SharedPreferences sp = mContext
                                        .getSharedPreferences(
                                                Constants.PREF_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("city", city);
                                editor.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
						/*
						 * 禁言判断
						 */
                        if (obj.has("mute")) {
                            JSONObject subObject = obj.getJSONObject("mute");
                            SharedPreferences sp = mContext
                                    .getSharedPreferences(
                                            Constants.PREF_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // Deadline in epoch milliseconds: a time of "60" gives now + 60 *
                            // 1000L = now + 60000. The long multiplier keeps the product in long
                            // arithmetic instead of int.
                            editor.putLong(
                                    "mutetime",
                                    System.currentTimeMillis()
                                            + Integer.parseInt(subObject
                                            .getString("time")) * 1000L);
                            editor.putString("muteprefix",
                                    subObject.getString("prefix"));

                            editor.commit();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // mErrorListener belongs to whichever get or post ran last on this
                        // instance.
                        mErrorListener.onErrorResponse(new VolleyError(e
                                .getMessage()));

                    }
                }

                /**
                 * customized from service : credit
                 */
                if (response.has("credit")) {
                    try {
                        JSONObject item = response.getJSONObject("credit");
                        // Shows the add and info fields on two lines. If either field is missing,
                        // no toast is shown.
                        Toast.makeText(
                                mContext,
                                item.getString("add") + "\n"
                                        + item.getString("info"),
                                Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * customized from service : events
                 */
                if (response.has("events")) {
                    try {
                        JSONObject item = response.getJSONObject("events");
                        Iterator<String> keys = item.keys();
                        if (keys.hasNext()) {
                            String event_key = keys.next();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after all config is stored, so the caller's Listener sees the updated
                // preferences.
                if (mListener != null) {
                    mListener.onResponse(response);
                }
            }
        }
    }

    /**
     * 网络请求失败操作
     */
    private class DefaultErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every later request on this instance goes to the fallback host, including those
            // built through FinalRequest. Nothing in this listener switches back.
            mHost = "https://api2.service.example";
            Toast.makeText(mContext, "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The result is sent as _version in every URL, or "unknown" when the package lookup fails.
     */
    public static String getVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Catches any exception, including a missing meta-data bundle, and maps a missing entry to an
     * empty string, so _channel never gets the text null.
     */
    public static String getChannel(Context context) {
        String channel = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel == null ? "" : channel;
    }

    /**
     * A linear scan with equals, so matching is exact and case-sensitive. It returns false when no
     * entry equals item.
     */
    public static boolean checkSuperman(String item) {
        for (String name : Constants.SUPERMAN) {
            if (name.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
