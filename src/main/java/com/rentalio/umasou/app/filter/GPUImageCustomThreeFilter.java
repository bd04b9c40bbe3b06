/*
 * Sets up TONE_SHADER with brightened curves, red lifted most, a pink tint and a slight vignette.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 鲜甜: brighter with a pink warmth.
 */
public class GPUImageCustomThreeFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomThreeFilter(Context ctx) {
        super(TONE_SHADER);
        // Red's mid-point 128 becomes 146; blue's black rises to 10.
        setBitmap(0, curves(new int[]{0, 0, 128, 146, 255, 255},
                new int[]{0, 0, 128, 132, 255, 250},
                new int[]{0, 10, 128, 136, 255, 246}));
        setBitmap(1, tone(0xffffd2dc, 0.12f));
        setBitmap(2, vignette(0.10f));
    }
}
