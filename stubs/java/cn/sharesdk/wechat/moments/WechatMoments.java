// Stands in for ShareSDK's WeChat moments platform (cn.sharesdk.wechat.moments.WechatMoments), answering locally.
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Signs in as the user id set with setUserId, "wechat_1001" by default.
 */
public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    private static volatile String sUserId = "wechat_1001";

    public WechatMoments(Context context) {
        super(context);
    }

    /**
     * Sets the WeChat moments user id that authorize() reports (the replacement server must know it).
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
