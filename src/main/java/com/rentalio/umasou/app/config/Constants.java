/*
 * Collects app-wide constants and a few mutable static holders. The integer codes serve as request
 * and result codes and have distinct values. GPS, POST and the current-user name fields are plain
 * static state that any code can read and overwrite, and POST.clear resets the post fields.
 */
package com.rentalio.umasou.app.config;

import android.net.Uri;
import android.os.Environment;

public class Constants {

    public static final String PREF_NAME = "com.rentalio.umasou.app";

    public static final String IMAGE_PATH = "IMAGE_PATH";

    /**
     * Yields a 15-character stamp: eight date digits, a hyphen, then six time digits.
     */
    public static final String DateTimeFormat = "yyyyMMdd-HHmmss";

    public static final int SELECT_PICTURE = 201;

    public static final int CROP_PICTURE = 202;

    public static final int TAKE_PICTURE = 203;

    public static final int ALBUM_PICTURE = 204;

    public static final int SESSION_PICTURE = 205;
    
    public static final int REQUEST_REFRESH = 1000;
    
    public static final int RESULT_REFRESH = 1001;

    // Weibo
    public static class Weibo {
        public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
        public static final String REDIRECT_URL = "https://www.app.example/wb/callback";
    }

    // WeiXin
    public static class WeiXin {
        public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
    }

    // Xiaomi
    public static class Xiaomi {
        public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
        public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";
    }

    // GPS / LatLng
    public static class GPS {
        /**
         * Both start at 0.0 until something assigns them, and that default cannot be told apart
         * from a real reading.
         */
        public static double lat;
        public static double lng;
    }

    // 发表秀秀
    public static class POST {
        public static String eventId;
        public static String[] tags;
        public static Uri imageUri;

        /**
         * Sets all three POST fields back to null so the next post starts empty.
         */
        public static void clear() {
            Constants.POST.imageUri = null;
            Constants.POST.tags = null;
            Constants.POST.eventId = null;
        }
    }

    // 当前靓男
    public static String CURRENT_MAN = "";

    public static String CURRENT_MAN_NAME = "";

    /**
     * Computed once at class load from the public DCIM directory plus /Camera.
     */
    public static final String IMAGE_SAVE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera";

    // 升级靓男
    public static final String[] SUPERMAN = {"u_HT20eQkkKB","u_HTOJiguNQy","u_HT20efeEFG","u_HTD4wtFlfK",
            "u_HT2JpQMtxC","u_HTXGNZa2Q.","u_HT2ftEUIzs","u_HTXJW3XSpY", "u_HTOd8p737f","u_HTzM0GVRis", "u_HTy3R4NkaX", "u_HTAJgy7ipSa7KAa0", "u_HTDvrrDbC5", "u_HT.SOhqkdr", "u_HT9qNbmAdi", "u_HTO-Qh1xo6", "u_HTza92bc1.", "u_HTDvrrDbC5"};

}
