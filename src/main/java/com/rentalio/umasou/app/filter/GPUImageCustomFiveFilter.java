/*
 * Builds the mellow look by handing TONE_SHADER a curve map, a toning map and a vignette mask.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 甘醇: mellow: lifted blacks, soft highlights, amber.
 */
public class GPUImageCustomFiveFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomFiveFilter(Context ctx) {
        super(TONE_SHADER);
        // Red (0,30)-(128,140)-(255,240): black rises to 30, white falls to 240.
        setBitmap(0, curves(new int[]{0, 30, 128, 140, 255, 240},
                new int[]{0, 25, 128, 130, 255, 235},
                new int[]{0, 20, 128, 114, 255, 214}));
        setBitmap(1, tone(0xfff0dcb4, 0.20f));
        setBitmap(2, vignette(0.20f));
    }
}
