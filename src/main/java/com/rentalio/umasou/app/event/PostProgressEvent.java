/*
 * Holds one int percentage passed to the constructor, stored without clamping or range checks.
 */
package com.rentalio.umasou.app.event;

public class PostProgressEvent {

    private int mPercentage;

    public PostProgressEvent(int percentage) {
        mPercentage = percentage;
    }

    public int getPercentage() {
        return mPercentage;
    }
}
