// Stands in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq.QQ), answering locally.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Signs in as the user id set with setUserId, "qq_1001" by default.
 */
public class QQ extends Platform {

    public static final String NAME = "QQ";

    private static volatile String sUserId = "qq_1001";

    public QQ(Context context) {
        super(context);
    }

    /**
     * Sets the QQ user id that authorize() reports (the replacement server must know it).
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
