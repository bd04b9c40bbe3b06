// Stands in for ShareSDK's WeChat friends platform (cn.sharesdk.wechat.friends.Wechat), answering locally.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Signs in as the user id set with setUserId, "wechat_1001" by default.
 */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    private static volatile String sUserId = "wechat_1001";

    public Wechat(Context context) {
        super(context);
    }

    /**
     * Sets the WeChat friends user id that authorize() reports (the replacement server must know it).
     */
    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static String getUserId() {
        return sUserId;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getAccountUserId() {
        return sUserId;
    }
}
