package com.rentalio.umasou.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.path.android.jobqueue.JobManager;
import com.rentalio.umasou.app.activity.ApiBaseActivity;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.DeviceID;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Sets the app up at start: image loader, job queue, device id, the API host stored by
 * ApiBaseActivity, and push registration while the "push" setting is on (its default).
 */
public class MainApplication extends Application {

    private static MainApplication sInstance;

    private JobManager mJobManager;

    public static MainApplication getInstance() {
        return sInstance;
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        MatchaLoader.init(this);
        mJobManager = new JobManager(this);
        DeviceID.generate(this);

        SharedPreferences sp = getSharedPreferences(Constants.PREF_NAME, MODE_PRIVATE);
        String apiBase = sp.getString(ApiBaseActivity.KEY_API_BASE, null);
        if (!TextUtils.isEmpty(apiBase)) {
            FinalRequest.setHost(apiBase);
        }
        if (sp.getBoolean("push", true)) {
            MiPushClient.registerPush(this, Constants.Xiaomi.APP_ID, Constants.Xiaomi.APP_KEY);
        }
    }
}
