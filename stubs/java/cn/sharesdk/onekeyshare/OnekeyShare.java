// Stands in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare, the app's copy with initSDK/platformShare): shares without UI or network.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * Collects the content, then show() shares it to the platform set with setPlatform: the customize
 * callback adjusts the ShareParams, the platform records the share and answers the callback on the
 * main thread. With no platform set (the real SDK would show a chooser) the share is cancelled.
 */
public class OnekeyShare {

    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private String platform;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;
    private Context context;

    public void setNotification(int icon, String title) {
        // no UI: nothing to notify
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setLatitude(float latitude) {
        params.put("latitude", latitude);
    }

    public void setLongitude(float longitude) {
        params.put("longitude", longitude);
    }

    public void setSilent(boolean silent) {
        // no UI: always shares without an editor
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    /**
     * The app's addition: initialises ShareSDK and remembers the context for platformShare.
     */
    public void initSDK(Context context) {
        this.context = context;
        ShareSDK.initSDK(context);
    }

    /**
     * The app's addition: shares straight to the named platform (needs initSDK first).
     */
    public void platformShare(String platformName) {
        setPlatform(platformName);
        show(context);
    }

    public void show(Context context) {
        ShareSDK.initSDK(context);
        if (platform == null) {
            answerCancel();
            return;
        }
        Platform target = ShareSDK.getPlatform(context, platform);
        if (target == null) {
            final PlatformActionListener l = callback;
            final String name = platform;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onError(null, Platform.ACTION_SHARE, new IllegalArgumentException("unknown platform " + name));
                    }
                }
            });
            return;
        }
        Platform.ShareParams shareParams = new Platform.ShareParams(params);
        if (customizeCallback != null) {
            customizeCallback.onShare(target, shareParams);
        }
        target.setPlatformActionListener(callback);
        target.share(shareParams);
    }

    private void answerCancel() {
        final PlatformActionListener l = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onCancel(null, Platform.ACTION_SHARE);
                }
            }
        });
    }
}
