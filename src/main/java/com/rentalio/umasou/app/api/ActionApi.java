/*
 * Static helpers that turn user actions into CustomRequest objects: posting text, liking,
 * favoring, reposting, selecting, scanning a code and sending a session message. Most build a
 * fresh parameter map, or pass null, and hand it to the shared BaseApi through
 * FinalRequest.with(context).setParams(...). They then call post or get, which add the common
 * query fields and the default response handling. Because the BaseApi instance and its params are
 * shared, setParams always comes right before get or post on the same chain. Passing a null error
 * listener selects BaseApi's default error handler.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;

import com.android.volley.Response;
import com.rentalio.umasou.app.network.CustomRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ActionApi {

    /**
     * A null key sends the value under "content". Otherwise the value goes under the given key, so
     * key "name" with value "x" posts name=x.
     */
    public static CustomRequest postContent(Context context, String url,
            String key, String value, BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        if (key == null) {
            params.put("content", value);
        } else {
            params.put(key, value);
        }
        return doPost(context, url, params, listener);

    }

    /**
     * Without an error listener BaseApi installs its default one, which on failure also moves
     * later requests to the fallback host.
     */
    public static CustomRequest doPost(Context context, String url,
            Map<String, String> params, BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(params)
                .post(url, listener, null);

    }

    public static CustomRequest doPost(Context context, String url,
            Map<String, String> params, BaseApi.Listener listener,
            Response.ErrorListener errorListener) {
        return FinalRequest.with(context).setParams(params)
                .post(url, listener, errorListener);
    }

    /**
     * Posts with no body parameters, so only the common query fields in the URL are sent.
     */
    public static CustomRequest doAction(Context context, String url,
            BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(null).post(url, listener, null);
    }

    /**
     * The scanned text is sent as the "code" query parameter. GET params are appended to the URL
     * as given, so the text is form-encoded here.
     */
    public static CustomRequest qrcode(Context context, String url,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // If UTF-8 encoding fails, the exception is printed and no code parameter is added.
            params.put("code", URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return FinalRequest.with(context).setParams(params)
                .get(UriApi.getQrcodeUri(), listener, null);
    }

    /**
     * Sends an empty map rather than null. For a GET both add no extra query fields, since only a
     * non-null map is iterated and an empty one yields nothing.
     */
    public static CustomRequest getPostConfig(Context context,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        return FinalRequest.with(context).setParams(params)
                .get(UriApi.getMediaPostUri(), listener, null);
    }

    /**
     * content is posted in the body to the session address built from uid. The caller's error
     * listener replaces the default host-switching one.
     */
    public static CustomRequest sessionSend(Context context, String uid,
            String content, BaseApi.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getSendSessionUri(uid), listener, errorListener);
    }

    public static CustomRequest read(Context context, BaseApi.Listener listener) {

        return FinalRequest.with(context).setParams(null)
                .post(UriApi.getReadSessionUri(), listener, null);
    }

    /**
     * url is used directly as the request path, or as a full URL on the default host. "on" is 1 to
     * select and 0 to unselect.
     */
    public static CustomRequest select(Context context, String url,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        // Uses the same url and key as unselect, and only the value differs.
        params.put("on", "1");
        return FinalRequest.with(context).setParams(params)
                .post(url, listener, null);
    }

    public static CustomRequest unselect(Context context, String url,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("on", "0");
        return FinalRequest.with(context).setParams(params)
                .post(url, listener, null);
    }

    /**
     * like and unLike both post an empty map to different addresses built from mid, so the action
     * is carried by the address, not by a parameter.
     */
    public static CustomRequest like(Context context, String mid,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getLikeUri(mid), listener, null);
    }

    public static CustomRequest unLike(Context context, String mid,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getUnlikeUri(mid), listener, null);
    }

    /**
     * favor and unFavor post to one address built from id and differ only in on=1 or on=0. type is
     * sent as given.
     */
    public static CustomRequest favor(Context context, String id, String type,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("on", "1");
        params.put("type", type);
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getFavorUri(id), listener, null);
    }

    public static CustomRequest unFavor(Context context, String id,
            String type, BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("on", "0");
        params.put("type", type);
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getFavorUri(id), listener, null);
    }

    /**
     * This form sends only repostId. The overload below adds the comment text as content.
     */
    public static CustomRequest repost(Context context, String mediaId,
            BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("repostId", mediaId);
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getRepostUri(), listener, null);
    }

    public static CustomRequest repost(Context context, String mediaId,
            String content, BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("repostId", mediaId);
        params.put("content", content);
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getRepostUri(), listener, null);
    }
}
