/*
 * Sets up TONE_SHADER with an S-shaped curve, a faint warm tint and a light vignette.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;

/**
 * 香浓: rich: an S-curve on every channel.
 */
public class GPUImageCustomFourFilter extends GPUImageFourTextureFilter {

    public GPUImageCustomFourFilter(Context ctx) {
        super(TONE_SHADER);
        // Red maps 64 to 50 and 192 to 210, steepening the mid-tones; blue tops out at 245.
        setBitmap(0, curves(new int[]{0, 0, 64, 50, 128, 128, 192, 210, 255, 255},
                new int[]{0, 0, 64, 50, 128, 128, 192, 208, 255, 255},
                new int[]{0, 0, 64, 52, 128, 122, 192, 196, 255, 245}));
        setBitmap(1, tone(0xffffe6c8, 0.08f));
        setBitmap(2, vignette(0.25f));
    }
}
