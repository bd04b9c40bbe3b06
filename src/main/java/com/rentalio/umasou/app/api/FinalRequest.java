/*
 * Static front for one shared BaseApi created with a null context. Every call changes that same
 * instance, so callers set context and params right before each get or post.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;

import java.util.Map;

public class FinalRequest {

    private static BaseApi sBaseApi = new BaseApi(null);

    public static BaseApi with(Context context) {
        return sBaseApi.with(context);
    }

    public static BaseApi setHost(String host) {
        return sBaseApi.setHost(host);
    }

    public static String getHost() {
        return sBaseApi.getHost();
    }

    public static BaseApi setParams(Map<String, String> params) {
        return sBaseApi.setParams(params);
    }

}
