/*
 * Sets up TONE_SHADER with warm contrast curves, an orange tint and a medium vignette.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 炙烤: warm, contrasty and darkened at the edges.
 */
public class GPUImageCustomTwoFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomTwoFilter(Context ctx) {
        super(TONE_SHADER);
        // At 128 red rises to 150 while blue drops to 100, pushing mid-tones warm.
        setBitmap(0, curves(new int[]{0, 8, 64, 66, 128, 150, 192, 216, 255, 255},
                new int[]{0, 0, 64, 58, 128, 126, 192, 196, 255, 242},
                new int[]{0, 0, 64, 44, 128, 100, 192, 160, 255, 212}));
        setBitmap(1, tone(0xffffc88c, 0.15f));
        setBitmap(2, vignette(0.35f));
    }
}
