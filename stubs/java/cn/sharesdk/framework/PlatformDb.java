// Stands in for ShareSDK's PlatformDb (cn.sharesdk): the stored account of one platform.
package cn.sharesdk.framework;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Account data a platform keeps after authorize(): user id, token and expiry.
 */
public class PlatformDb {

    private final String platformName;
    private final HashMap<String, String> values = new HashMap<String, String>();

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    public String getPlatformNname() {
        return platformName;
    }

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

    public String getUserName() {
        return get("nickname");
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
        put("expiresTime", String.valueOf(System.currentTimeMillis() + expiresIn * 1000));
    }

    /**
     * Time in milliseconds at which the token expires, 0 when there is none.
     */
    public long getExpiresTime() {
        String s = get("expiresTime");
        return TextUtils.isEmpty(s) ? 0 : Long.parseLong(s);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(getToken()) && getExpiresTime() > System.currentTimeMillis();
    }

    public synchronized void removeAccount() {
        values.clear();
    }
}
