// Stands in for Umeng's UmengUpdateAgent (com.umeng.update): every check answers "no update".
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * update() answers asynchronously on the main thread, as the real check would after its request:
 * the listener set at that time gets onUpdateReturned(UpdateStatus.No, a response without update).
 * So a listener set right after update() still gets the answer.
 */
public class UmengUpdateAgent {

    private static UmengUpdateListener sListener;
    private static boolean sUpdateOnlyWifi = true;
    private static boolean sUpdateAutoPopup = true;

    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = sListener;
                if (listener != null) {
                    listener.onUpdateReturned(UpdateStatus.No, new UpdateResponse(false));
                }
            }
        });
    }

    /**
     * The flag is stored but update() never reads it, while Umeng's agent does not check for
     * updates off Wi-Fi when it is set.
     */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    /**
     * Would show the download dialog for an update; there is never one here.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
