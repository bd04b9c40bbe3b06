/*
 * Builds the profile requests through FinalRequest and returns the resulting CustomRequest: a
 * user's profile or its next page, the signed-in user's data and editable profile, and a POST of
 * edited fields to a given url. Responses go to the caller's BaseApi.Listener.
 */
package com.rentalio.umasou.app.api;

import android.content.Context;
import android.text.TextUtils;

import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.pojo.User;

import java.util.Map;

public class ProfileApi {

    public static CustomRequest getInfo(Context context, String uid, String next_url, BaseApi.Listener pListener) {
        CustomRequest request = null;
        // A non-empty next_url is fetched as given, for paging; uid is then ignored and setParams
        // is not called.
        if (!TextUtils.isEmpty(next_url)) {
            request = FinalRequest
                    .with(context).get(next_url, pListener, null);
        } else {
            request = FinalRequest
                    .with(context).setParams(null).get(UriApi.getUserProfileUri(uid), pListener, null);
        }
        return request;
    }

    public static CustomRequest getEditInfo(Context context, BaseApi.Listener pListener) {
        return FinalRequest
                .with(context).setParams(null).get(UriApi.getSimpleMeUri(), pListener, null);
    }

    public static CustomRequest getEditProfile(Context context, BaseApi.Listener pListener) {
        return FinalRequest
                .with(context).setParams(null).get(UriApi.getEditProfileUri(), pListener, null);
    }

    public static CustomRequest postEdit(Context context, String url, Map<String, String> params, BaseApi.Listener listener) {
        return FinalRequest
                .with(context).setParams(params).post(url, listener, null);
    }

    /**
     * Non-static, so an instance needs an enclosing ProfileApi.
     */
    public class EditProfile {
        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        private User user;
    }

}
