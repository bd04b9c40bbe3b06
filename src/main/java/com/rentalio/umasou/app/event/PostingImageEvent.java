/*
 * Holds one image path string given at construction and returns it unchanged.
 */
package com.rentalio.umasou.app.event;

public class PostingImageEvent {

    private String mImagePath;

    public PostingImageEvent(String imagePath) {
        mImagePath = imagePath;
    }

    public String getImagePath() {
        return mImagePath;
    }
}
