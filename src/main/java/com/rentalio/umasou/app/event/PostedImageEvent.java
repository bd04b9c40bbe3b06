/*
 * Describes a posted image with a media ID, a local path, a string parameter map and an optional
 * location record. Its two URLs are built by appending the media ID to fixed prefixes, with no
 * lookup or network call.
 */
package com.rentalio.umasou.app.event;

import java.util.Map;

public class PostedImageEvent {

    private String mMediaID;
    private String mImagePath;
    private Map<String, String> mParams;
    private ExtraInfo mExtraInfo;

    public PostedImageEvent(String mediaID, String imagePath, Map<String, String> params, ExtraInfo extraInfo) {
        mMediaID = mediaID;
        mImagePath = imagePath;
        // The map is kept by reference, so later changes the caller makes to it show through
        // getParams.
        mParams = params;
        mExtraInfo = extraInfo;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getMediaID() {
        return mMediaID;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getMediaUrl() {
        // Plain concatenation, so a null ID ends the URL with the text null.
        return "http://app-site.example/" + mMediaID;
    }

    public String getImageUrl() {
        // For example, the ID abc gives the CDN prefix followed by abc.jpg.
        return "http://image-cdn.example/" + mMediaID + ".jpg";
    }

    public ExtraInfo getExtraInfo() {
        return mExtraInfo;
    }

    /**
     * Latitude and longitude held as doubles. It is a separate class from
     * PostedMultiImageEvent.ExtraInfo, so the two can't be swapped.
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
