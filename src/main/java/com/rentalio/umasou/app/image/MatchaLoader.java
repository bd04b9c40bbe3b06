/*
 * Configures the shared ImageLoader singleton and forwards display requests to it. init must run
 * before either displayImage overload, because both use ImageLoader.getInstance(), which needs a
 * configured loader.
 */
package com.rentalio.umasou.app.image;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MatchaLoader {

    private static DisplayImageOptions displayImageOptions;
    private static final String CACHE_DIR = "image-cache";

    /**
     * Builds a fresh copy of the default options on every call.
     */
    public static void displayImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(
                uri, imageView, MatchaDisplayOptions.defaults());
    }

    public static void displayImage(String uri, ImageView imageView,
            DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView,
                options);
    }

    /**
     * First makes an image-cache folder under the app cache directory; mkdir creates only that
     * last level. The loader then keeps one decoded size per URI in memory and gets a 50 MiB disk
     * cache (52,428,800 bytes). It runs at one below normal thread priority and processes tasks
     * LIFO, so the most recently requested image loads first.
     */
    public static void init(Context context) {
        File cacheDir = new File(
                context.getCacheDir().getPath() + "/" + CACHE_DIR);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
                context)
                .denyCacheImageMultipleSizesInMemory()
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(
                        MatchaDisplayOptions.defaults())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs().build();

        ImageLoader.getInstance().init(imageLoaderConfiguration);

    }

    private MatchaLoader() {

    }
}
