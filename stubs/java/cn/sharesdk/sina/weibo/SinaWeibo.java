// Stands in for ShareSDK's Sina Weibo platform (cn.sharesdk.sina.weibo.SinaWeibo), answering locally.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Signs in as the user id set with setUserId, "weibo_1001" by default.
 */
public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    private static volatile String sUserId = "weibo_1001";

    public SinaWeibo(Context context) {
        super(context);
    }

    /**
     * Sets the Sina Weibo user id that authorize() reports (the replacement server must know it).
     */
    public static void setUserId(String userId) {
        sUserId = userId;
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
