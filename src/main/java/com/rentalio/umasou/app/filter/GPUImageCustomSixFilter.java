/*
 * Sets up TONE_SHADER with dark curves, a strong white toning and a heavy vignette.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 暗黑: dark and almost monochrome with a heavy vignette.
 */
public class GPUImageCustomSixFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomSixFilter(Context ctx) {
        super(TONE_SHADER);
        setBitmap(0, curves(new int[]{0, 0, 64, 40, 128, 100, 192, 170, 255, 230},
                new int[]{0, 0, 64, 40, 128, 100, 192, 170, 255, 230},
                new int[]{0, 0, 64, 42, 128, 104, 192, 174, 255, 232}));
        // A white tint at 0.70 mixes each pixel 70% toward its own luminance grey, which drains
        // most colour; alpha is 179.
        setBitmap(1, tone(0xffffffff, 0.70f));
        setBitmap(2, vignette(0.50f));
    }
}
