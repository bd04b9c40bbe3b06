/*
 * Builds account requests: third-party sign-in and binding, logout, profile update, avatar upload
 * token, automatic follow, push token registration and bind info. POST calls put their fields in
 * the body via setParams. GET calls pass null so that no earlier params reach the query. Paths are
 * relative and get the current host and common query fields from BaseApi.requestUrl.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;

import com.rentalio.umasou.app.network.CustomRequest;

import java.util.HashMap;
import java.util.Map;

public class MyApi {

    /**
     * expires_in is sent as its decimal string, so 7200 becomes "7200". All three fields travel in
     * the POST body.
     */
    public static CustomRequest weiboLogin(Context context, long expires_in, String uid, String access_token, BaseApi.Listener listener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("expires_in", String.valueOf(expires_in));
        map.put("uid", uid);
        map.put("access_token", access_token);
        return FinalRequest.with(context).setParams(map).post("/sso/weibo/", listener, null);
    }

    /**
     * Sends the same fields as the sign-in call above, posted to the bind path instead.
     */
    public static CustomRequest weiboBind(Context context, long expires_in, String uid, String access_token, BaseApi.Listener listener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("expires_in", String.valueOf(expires_in));
        map.put("uid", uid);
        map.put("access_token", access_token);
        return FinalRequest.with(context).setParams(map).post("/sso/weibobind/", listener, null);
    }

    /**
     * code and state are posted as received, to the address from UriApi.
     */
    public static CustomRequest wx(Context context, String code, String state, BaseApi.Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        params.put("state", state);

        return FinalRequest.with(context).setParams(params).post(UriApi.getWechatAuthUri(), listener, null);
    }

    /**
     * url is the unbind address given by the caller, and the body is empty.
     */
    public static CustomRequest unbind(Context context, String url, BaseApi.Listener listener) {

        return FinalRequest.with(context).setParams(null).post(url, listener, null);
    }


    /**
     * Logout is a GET, so only the common query fields are sent.
     */
    public static CustomRequest logout(Context context, BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(null).get("/logout/", listener, null);
    }

    /**
     * 修改个人信息
     */
    public static CustomRequest updateProfile(Context context,
                                              String name,
                                              String gender, String hometown, String city, String desc, String avatar,
                                              BaseApi.Listener listener) {
        // The five text fields are always put, even when null, while avatar is added only when
        // non-null.
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("gender", gender);
        map.put("hometown", hometown);
        map.put("city", city);
        map.put("desc", desc);
        if (avatar != null) {
            map.put("avatar", avatar);
        }
        return FinalRequest.with(context).setParams(map).post("/profile/", listener, null);
    }

    /**
     * Holder for a token and file pair. As a non-static inner class, it needs a MyApi instance to
     * be created.
     */
    public class UploadAvatar {
        private String token;
        private String file;

        /**
         * @return The token
         */
        public String getToken() {
            return token;
        }

        /**
         * @param token The token
         */
        public void setToken(String token) {
            this.token = token;
        }

        /**
         * @return The file
         */
        public String getFile() {
            return file;
        }

        /**
         * @param file The file
         */
        public void setFile(String file) {
            this.file = file;
        }


    }

    // 获取头像上传Token
    public static CustomRequest getUploadToken(Context context, BaseApi.Listener listener) {
        // A GET with null params, so the URL carries only the common fields.
        return FinalRequest.with(context).setParams(null).get("/profile/avatar/", listener, null);
    }

    public static CustomRequest autoFollow(Context context, BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(null).post("/follow/weibo/", listener, null);
    }

    // 小米推送相关
    public static CustomRequest postPushToken(Context context, String token, BaseApi.Listener listener) {
        // The push type is fixed in the map, and the token is sent alongside it in the POST body.
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "xiaomi");
        map.put("token", token);
        return FinalRequest.with(context).setParams(map).post("/notify/", listener, null);
    }

    public static CustomRequest bindInfo(Context context, BaseApi.Listener listener) {
        return FinalRequest.with(context).setParams(null).get(UriApi.getBindInfoUri(), listener, null);
    }

}
