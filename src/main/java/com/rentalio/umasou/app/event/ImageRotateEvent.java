/*
 * Carries one rotation value, set at construction and only read afterwards.
 */
package com.rentalio.umasou.app.event;

public class ImageRotateEvent {
    private int mRotateDegrees;

    public ImageRotateEvent(int rotateDegrees) {
        mRotateDegrees = rotateDegrees;
    }

    public int getRotateDegrees() {
        return mRotateDegrees;
    }
}
