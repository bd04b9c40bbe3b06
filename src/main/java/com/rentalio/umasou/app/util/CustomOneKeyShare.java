/*
 * Supplies the two callbacks that OnekeyShare drives during one share.
 * OneKeyCustomizeContentCallback edits the share parameters for each platform just before they are
 * sent, and OneKeyShareCallback reports the outcome afterwards as a toast. Neither keeps state
 * beyond the url or Context given to its constructor, so one instance of each can be built per
 * share.
 */
package com.rentalio.umasou.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

/**
 * Callbacks handed to OnekeyShare by the share popups and FollowFragment.
 */
public class CustomOneKeyShare {

    /**
     * Points each platform's share at the server's share url. Weibo has no link field, so there
     * the url goes at the end of the text. An empty url leaves the share as it was built.
     */
    public static class OneKeyCustomizeContentCallback implements ShareContentCustomizeCallback {
        /**
         * Fixed at construction; the same url is applied to every platform this callback is asked
         * about.
         */
        private String url;

        public OneKeyCustomizeContentCallback(String url) {
            this.url = url;
        }

        @Override
        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
            // Null and "" both count as empty, so a share built without a server url goes out with
            // its original text and links.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (SinaWeibo.NAME.equals(platform.getName())) {
                String text = paramsToShare.getText();
                paramsToShare.setText(TextUtils.isEmpty(text) ? url : text + " " + url);
            } else {
                // Both link fields get the url, so the platform finds it whichever of the two it
                // reads.
                paramsToShare.setUrl(url);
                paramsToShare.setTitleUrl(url);
            }
        }
    }

    /**
     * Tells the user how a share ended. The platforms may answer on another thread, so the toast
     * is posted to the main thread.
     */
    public static class OneKeyShareCallback implements PlatformActionListener {
        private Context context;

        public OneKeyShareCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            // Platforms are matched by their NAME constants; any platform not listed here gets the
            // generic success text.
            String name = platform.getName();
            if (SinaWeibo.NAME.equals(name)) {
                toast("微博分享成功");
            } else if (Wechat.NAME.equals(name)) {
                toast("成功分享给微信好友");
            } else if (WechatMoments.NAME.equals(name)) {
                toast("成功分享到微信朋友圈");
            } else if (QQ.NAME.equals(name)) {
                toast("成功分享给QQ好友");
            } else {
                toast("分享成功");
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            toast("分享失败");
        }

        @Override
        public void onCancel(Platform platform, int action) {
            toast("取消分享");
        }

        private void toast(final String text) {
            // A new Handler on the main Looper is made for each toast, so the toast is shown on
            // the main thread whichever thread the listener is called on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
