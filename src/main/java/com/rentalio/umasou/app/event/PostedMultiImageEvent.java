/*
 * Carries an image path, a parameter map and a location record like PostedImageEvent, but with no
 * media ID. Each instance also draws a small random number when it is built.
 */
package com.rentalio.umasou.app.event;

import java.util.Map;

public class PostedMultiImageEvent {

    private String mImagePath;
    private Map<String, String> mParams;
    private ExtraInfo mExtraInfo;
    private int mDistinctId;

    public PostedMultiImageEvent(String imagePath, Map<String, String> params, ExtraInfo extraInfo) {
        mImagePath = imagePath;
        mParams = params;
        mExtraInfo = extraInfo;
        // Math.random returns a value in [0,1), so the cast truncates to 0..99. For example, 0.537
        // gives 53. Two events can draw the same value.
        mDistinctId = (int) (Math.random() * 100);

    }

    public int getDistinctId() {
        return mDistinctId;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public ExtraInfo getExtraInfo() {
        return mExtraInfo;
    }

    /**
     * A nested location type of its own, distinct from PostedImageEvent.ExtraInfo despite the same
     * shape.
     */
    public static class ExtraInfo {
        private double mImageLat;
        private double mImageLng;

        public ExtraInfo(double lat, double lng) {
            mImageLat = lat;
            mImageLng = lng;
        }

        public double getImageLat() {
            return mImageLat;
        }

        public double getImageLng() {
            return mImageLng;
        }
    }
}
