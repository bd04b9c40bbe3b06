// Stands in for ShareSDK OneKeyShare's ShareContentCustomizeCallback (cn.sharesdk.onekeyshare).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Lets the caller adjust the content for the chosen platform just before it is shared.
 */
public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
