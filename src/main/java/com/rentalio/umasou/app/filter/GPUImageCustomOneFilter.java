/*
 * Sets up TONE_SHADER with lifted curves and a pale blue tint, without edge darkening.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 清爽: lighter mid-tones, a cool blue lift.
 */
public class GPUImageCustomOneFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomOneFilter(Context ctx) {
        super(TONE_SHADER);
        setBitmap(0, curves(new int[]{0, 0, 128, 138, 255, 255},
                new int[]{0, 4, 128, 142, 255, 255},
                new int[]{0, 18, 128, 150, 255, 255}));
        setBitmap(1, tone(0xffdcf0ff, 0.10f));
        // Strength 0 makes every mask pixel 255, so the vignette step multiplies by 1.
        setBitmap(2, vignette(0f));
    }
}
