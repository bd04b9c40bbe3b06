/*
 * Holds one int percentage passed to the constructor, stored without clamping or range checks.
 */
package com.rentalio.umasou.app.event;

public class DownloadProgressEvent {

    private int mPercentage;

    public DownloadProgressEvent(int percentage) {
        mPercentage = percentage;
    }

    public int getPercentage() {
        return mPercentage;
    }
}
