/*
 * Builds the Universal Image Loader display options the app uses for general images, avatars and
 * album images. Each call builds a new options object, so callers never share one.
 */
package com.rentalio.umasou.app.image;

import android.graphics.Bitmap;

import com.rentalio.umasou.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MatchaDisplayOptions {

    /**
     * Shows the loading drawable while the image is fetched, caches it in memory and on disk,
     * follows EXIF orientation and decodes at four bytes per pixel. Clearing the view before each
     * load stops a reused view from briefly showing its previous image.
     */
    public static DisplayImageOptions defaults() {
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .resetViewBeforeLoading(true)
                .build();

        return displayImageOptions;
    }

    /**
     * Sets no loading drawable, so the cleared view stays blank until the avatar arrives. A null
     * or empty URI and a failed load both show the same empty-avatar drawable.
     */
    public static DisplayImageOptions avatars() {
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_emptyavatar)
                .showImageOnFail(R.drawable.ic_emptyavatar)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .resetViewBeforeLoading(true)
                .build();
        return displayImageOptions;
    }

    /**
     * Album images are kept in memory only, never on disk. They decode as RGB_565, which uses two
     * bytes per pixel instead of four and has no alpha channel, so an 800x600 image takes 960,000
     * bytes rather than 1,920,000.
     */
    public static DisplayImageOptions ablums() {
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ablum_loading)
                .showImageOnFail(R.drawable.ablum_error)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
        return displayImageOptions;
    }

    /**
     * Private so the class is used only through its static factories.
     */
    private MatchaDisplayOptions() {

    }
}
