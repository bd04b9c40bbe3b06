// Stands in for ShareSDK's entry class (cn.sharesdk): platform lookup, plus a record of shares for tests.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

/**
 * getPlatform returns one Platform per name (SinaWeibo, QQ, Wechat, WechatMoments), or null for
 * another name. Every share() is recorded: getLastSharePlatform / getLastShareParams /
 * getShareCount read the record.
 */
public class ShareSDK {

    private static Context sContext;
    private static final HashMap<String, Platform> sPlatforms = new HashMap<String, Platform>();
    private static String sLastSharePlatform;
    private static Platform.ShareParams sLastShareParams;
    private static int sShareCount;

    public static synchronized void initSDK(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The app key is ignored here, while the real ShareSDK uses it to identify the app.
     */
    public static void initSDK(Context context, String appKey) {
        initSDK(context);
    }

    public static void setConnTimeout(int timeout) {
        // answers locally: nothing to time out
    }

    public static Platform getPlatform(String name) {
        return getPlatform(sContext, name);
    }

    public static synchronized Platform getPlatform(Context context, String name) {
        initSDK(context);
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo(sContext);
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ(sContext);
            } else if (Wechat.NAME.equals(name)) {
                platform = new Wechat(sContext);
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments(sContext);
            } else {
                return null;
            }
            sPlatforms.put(name, platform);
        }
        return platform;
    }

    static synchronized void recordShare(Platform platform, Platform.ShareParams params) {
        sLastSharePlatform = platform.getName();
        sLastShareParams = params;
        sShareCount++;
    }

    public static synchronized String getLastSharePlatform() {
        return sLastSharePlatform;
    }

    public static synchronized Platform.ShareParams getLastShareParams() {
        return sLastShareParams;
    }

    public static synchronized int getShareCount() {
        return sShareCount;
    }
}
