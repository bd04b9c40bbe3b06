/*
 * Builds GET requests for feeds, media detail, messages, sessions and discover data. Paged feeds
 * take next_url: when it is non-empty it is requested as given, otherwise the first-page address
 * from UriApi is used. requestUrl rebases a next_url on the default host onto the current host.
 * Every call resets the shared params first, where null means no extra query fields.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.rentalio.umasou.app.network.CustomRequest;

import java.util.HashMap;
import java.util.Map;

public class ListApi {


    /**
     * if empty, call timeline api
     * if not empty, directly call next_url
     */
    public static CustomRequest homepage(Context context, String next_url, BaseApi.Listener listener) {
        return !TextUtils.isEmpty(next_url) ?
                FinalRequest.with(context).setParams(null).get(next_url, listener, null) :
                FinalRequest.with(context).setParams(null).get(UriApi.getTimelineUri(), listener, null);
    }


    /**
     * Follows the same paging rule as homepage, for the follow feed.
     */
    public static CustomRequest follow(Context context, String next_url, BaseApi.Listener listener) {
        return !TextUtils.isEmpty(next_url) ?
                FinalRequest.with(context).setParams(null).get(next_url, listener, null) :
                FinalRequest.with(context).setParams(null).get(UriApi.getFollowUri(), listener, null);

    }

    public static CustomRequest detail(Context context, String id, BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(null).get(UriApi.getMediaDetailUri(id), listener, null);
    }


    /**
     * 跳转到指定Url
     */
    public static CustomRequest jump(Context context, String url, BaseApi.Listener listener,
                                     Response.ErrorListener errorListener) {

        // Null params clear any map left from an earlier request, so none of its keys end up in
        // this URL.
        return FinalRequest.with(context).setParams(null).get(url, listener, errorListener);
    }

    public static CustomRequest jump(Context context, String url, BaseApi.Listener listener,
                                    Response.ErrorListener errorListener,
                                    Map<String, String> params) {

        // The params are appended to the query as given, so their values must already be
        // URL-encoded.
        return FinalRequest.with(context).setParams(params).get(url, listener, errorListener);
    }
    public static CustomRequest jump(Context context, String url, BaseApi.Listener listener,
                                    Map<String, String> params) {
        return FinalRequest.with(context).setParams(params).get(url, listener, null);
    }

    public static CustomRequest watermark(Context context, BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(null).get(UriApi.getWatermarkUri(), listener, null);
    }


    /**
     * Only the first page uses errorListener. A next_url page gets the default error handler,
     * which switches the host on failure.
     */
    public static CustomRequest message(Context context, String next_url, BaseApi.Listener listener, Response.ErrorListener errorListener) {
        return !TextUtils.isEmpty(next_url) ?
                FinalRequest.with(context).setParams(null).get(next_url, listener, null) :
                FinalRequest.with(context).setParams(null).get(UriApi.getMessageUri(), listener, errorListener);
    }

    /**
     * from and size go into the query for paging. urlSession does the same against a
     * caller-supplied address.
     */
    @Deprecated
    public static CustomRequest session(Context context, String uid, String from, String size, BaseApi.Listener listener) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("from", from);
        params.put("size", size);
        return FinalRequest.with(context).setParams(params)
                .get(UriApi.getSessionUri(uid), listener, null);
    }

    /**
     * uri may be a relative path or a full URL on the default host, since requestUrl accepts both.
     */
    public static CustomRequest urlSession(Context context, String uri, String from, String size, BaseApi.Listener listener, Response.ErrorListener errorListener) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("from", from);
        params.put("size", size);
        return FinalRequest.with(context).setParams(params)
                .get(uri, listener, errorListener);
    }

    /**
     * Follows the same paging rule as homepage, for discover events.
     */
    public static CustomRequest discover(Context context, String next_url, BaseApi.Listener listener) {
        return !TextUtils.isEmpty(next_url) ?
                FinalRequest.with(context).setParams(null).get(next_url, listener, null) :
                FinalRequest.with(context).setParams(null).get(UriApi.getEventDiscoverUri(), listener, null);
    }

}
