// Stands in for ShareSDK's PlatformDb (cn.sharesdk): the stored account of one platform.
package cn.sharesdk.framework;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Account data a platform keeps after authorize(): user id, token and expiry.
 */
public class PlatformDb {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public String getUserId() {
        return get("userID");
    }

    public void putUserId(String userId) {
        put("userID", userId);
    }

    public String getToken() {
        return get("token");
    }

    public void putToken(String token) {
        put("token", token);
    }

    /**
     * Lifetime of the token in seconds, 0 when there is none.
     */
    public long getExpiresIn() {
        String s = get("expiresIn");
        return TextUtils.isEmpty(s) ? 0 : Long.parseLong(s);
    }

    public void putExpiresIn(long expiresIn) {
        put("expiresIn", String.valueOf(expiresIn));
    }
}
