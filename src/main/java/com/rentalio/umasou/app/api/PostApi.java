/*
 * Builds requests for creating media posts: fetching post data and upload config, finishing,
 * sending, multi-posting and saving a post. The device location is sent as lat and lng. Each
 * method passes its map to the shared BaseApi right before post or get.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;
import android.location.Location;

import com.android.volley.Response;
import com.rentalio.umasou.app.network.CustomRequest;

import java.util.HashMap;
import java.util.Map;

public class PostApi {

    public static CustomRequest getPostData(Context context, boolean poi, Location location, BaseApi.Listener listener) {

        Map<String, String> params = new HashMap<String, String>();
        // Without a location both coordinates are sent as "0.0" rather than left out. For example,
        // a null location with poi true posts lat=0.0, lng=0.0 and needpoi=1.
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lng", String.valueOf(location.getLongitude()));
        } else {
            params.put("lat", "0.0");
            params.put("lng", "0.0");
        }
        params.put("needpoi", poi ? "1" : "0");
        return FinalRequest.with(context).setParams(params)
                .post("/media/", listener, null);

    }

    /**
     * 获取上传配置
     */
    public static CustomRequest getUploadConfig(Context context, BaseApi.Listener listener) {

        // An empty map, not null, is posted as the body.
        Map<String, String> params = new HashMap<String, String>();
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getMediaUploadConfig(), listener, null);
    }


    /**
     * Completes a media item at the address built from mediaId, posting the caller's map as the
     * body.
     */
    public static CustomRequest doPost(Context context,
                                       String mediaId,
                                       Map<String, String> params,
                                       BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getMediaDoneUri(mediaId), listener, null);
    }

    public static CustomRequest doMultiPost(Context context,
                                            Map<String, String> params,
                                            BaseApi.Listener listener, Response.ErrorListener errorListener) {
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getMediaPostUri(), listener, errorListener);
    }


    /**
     * url may be a relative path or a full URL on the default host.
     */
    public static CustomRequest doSendPost(Context context,
                                           Map<String, String> params,
                                           String url,
                                           BaseApi.Listener listener, Response.ErrorListener errorListener) {
        return FinalRequest.with(context).setParams(params)
                .post(url, listener, errorListener);
    }

    public static CustomRequest doSave(Context context,
                                       String mid,
                                       Map<String, String> params,
                                       BaseApi.Listener listener) {
        // Writes action=save into the caller's map, so params must be non-null and mutable, and
        // the caller's map keeps the entry afterwards.
        params.put("action", "save");
        return FinalRequest.with(context).setParams(params)
                .post(UriApi.getMediaSaveUri(mid), listener, null);
    }

    public static CustomRequest getData(Context context,
                                        String api,
                                        BaseApi.Listener listener) {
        // A GET on any api path the caller gives, with no extra params.
        return FinalRequest.with(context).setParams(null).get(api, listener, null);
    }
}
