/*
 * Sets up TONE_SHADER with red held down, green and blue lifted, a cyan tint and a slight
 * vignette.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 沁心: cool and fresh: cyan in the mid-tones.
 */
public class GPUImageCustomSevenFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomSevenFilter(Context ctx) {
        super(TONE_SHADER);
        setBitmap(0, curves(new int[]{0, 0, 128, 118, 255, 240},
                new int[]{0, 10, 128, 138, 255, 255},
                new int[]{0, 20, 128, 146, 255, 255}));
        // 0.15 of 255 rounds to an alpha of 38 in the toning map.
        setBitmap(1, tone(0xffb4ebe6, 0.15f));
        setBitmap(2, vignette(0.10f));
    }
}
