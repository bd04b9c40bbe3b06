/*
 * A background job with priority 1 that refreshes watermark data. On the queue's thread it syncs
 * the data, checks resources, then syncs the "hot" resources, in that order. The queue neither
 * persists it nor waits for a network connection, and a throwable ends it without a retry.
 */
package com.rentalio.umasou.app.job;

import android.content.Context;

import com.rentalio.umasou.app.config.WaterMark;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public class SyncWaterMarkJob extends Job {
    /**
     * Held for the job's lifetime and passed to each WaterMark step.
     */
    private Context context;

    public SyncWaterMarkJob(Context context) {
        super(new Params(1));
        this.context = context;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        WaterMark.syncData(context);
        WaterMark.checkResources(context);
        WaterMark.syncResources(context, "hot");
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
