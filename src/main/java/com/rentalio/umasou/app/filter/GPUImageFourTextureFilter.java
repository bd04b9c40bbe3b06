/*
 * Extends GPUImageFilter with three extra samplers on texture units 3 to 5. setBitmap stores a map
 * and queues its upload with runOnDraw; onInit reads the sampler uniforms and queues every stored
 * map again, onDrawArraysPre binds each uploaded texture before a draw, and onDestroy frees them.
 */
package com.rentalio.umasou.app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A filter over the image and up to three more textures, inputImageTexture2..4, all sampled at
 * textureCoordinate. TONE_SHADER uses them as a tone curve, a toning map and a vignette mask; the
 * static helpers draw those maps.
 */
public class GPUImageFourTextureFilter extends GPUImageFilter {

    /**
     * Per pixel: each channel is looked up in its own channel of the curve row, the result's
     * luminance picks a toning colour blended in by its alpha, and the colour is then scaled by
     * the mask at the pixel's own position. With alpha 0 the toning step is skipped, which also
     * avoids dividing by zero.
     */
    public static final String TONE_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" + // curves: each channel maps its own value
            "uniform sampler2D inputImageTexture3;\n" + // toning: luminance -> colour, alpha = amount (premultiplied)
            "uniform sampler2D inputImageTexture4;\n" + // vignette: red = brightness factor
            "void main()\n" +
            "{\n" +
            "  vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "  c = vec3(texture2D(inputImageTexture2, vec2(c.r, 0.5)).r,\n" +
            "           texture2D(inputImageTexture2, vec2(c.g, 0.5)).g,\n" +
            "           texture2D(inputImageTexture2, vec2(c.b, 0.5)).b);\n" +
            "  float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "  vec4 tone = texture2D(inputImageTexture3, vec2(lum, 0.5));\n" +
            "  if (tone.a > 0.0) c = mix(c, tone.rgb / tone.a, tone.a);\n" +
            "  c *= texture2D(inputImageTexture4, textureCoordinate).r;\n" +
            "  gl_FragColor = vec4(c, 1.0);\n" +
            "}";

    /**
     * Uniform locations stay -1 until onInit reads them from the linked program.
     */
    private final int[] mUniforms = {-1, -1, -1};
    private final int[] mTextures = {OpenGlUtils.NO_TEXTURE, OpenGlUtils.NO_TEXTURE, OpenGlUtils.NO_TEXTURE};
    /**
     * Kept so onInit can queue the upload again for maps set before the program existed.
     */
    private final Bitmap[] mBitmaps = new Bitmap[3];

    public GPUImageFourTextureFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < 3; i++) {
            mUniforms[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
            if (mBitmaps[i] != null) {
                setBitmap(i, mBitmaps[i]);
            }
        }
    }

    /**
     * Texture index 0..2 is inputImageTexture2..4; it is uploaded on the GL thread before the
     * next draw.
     */
    public void setBitmap(final int index, final Bitmap bitmap) {
        mBitmaps[index] = bitmap;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // A slot already holding a texture is left as it is, and null or recycled bitmaps
                // are not uploaded.
                if (mTextures[index] == OpenGlUtils.NO_TEXTURE && bitmap != null && !bitmap.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + index);
                    mTextures[index] = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
                }
            }
        });
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < 3; i++) {
            if (mTextures[i] != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
                // The sampler is pointed at the same unit the texture was just bound to.
                GLES20.glUniform1i(mUniforms[i], 3 + i);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three names are passed, uploaded or not; resetting to NO_TEXTURE lets a later onInit
        // upload the stored maps again.
        GLES20.glDeleteTextures(3, mTextures, 0);
        for (int i = 0; i < 3; i++) {
            mTextures[i] = OpenGlUtils.NO_TEXTURE;
        }
    }

    /**
     * A 256x1 curve map. Each array holds control points x0,y0,x1,y1,... (0..255, x rising),
     * joined by straight lines.
     */
    protected static Bitmap curves(int[] red, int[] green, int[] blue) {
        // Example: red {0,30,128,140,255,240} at x 64 gives 30 + 110 * 64 / 128 = 85.
        int[] pixels = new int[256];
        for (int x = 0; x < 256; x++) {
            pixels[x] = Color.rgb(curve(red, x), curve(green, x), curve(blue, x));
        }
        return Bitmap.createBitmap(pixels, 256, 1, Bitmap.Config.ARGB_8888);
    }

    private static int curve(int[] points, int x) {
        // Finds the first point at or beyond x and interpolates from the one before it with
        // integer division; two points on the same x make a step.
        for (int i = 2; i < points.length; i += 2) {
            if (x <= points[i]) {
                int x0 = points[i - 2], y0 = points[i - 1], x1 = points[i], y1 = points[i + 1];
                return x1 == x0 ? y1 : y0 + (y1 - y0) * (x - x0) / (x1 - x0);
            }
        }
        // Only reached for x beyond the last point, which then keeps the last y.
        return points[points.length - 1];
    }

    /**
     * A 256x1 toning map: luminance l becomes l times the tint, mixed in by amount (0..1).
     */
    protected static Bitmap tone(int tint, float amount) {
        int[] pixels = new int[256];
        // Example: amount 0.20 gives alpha 51, and at l 255 the colour is the full tint; the same
        // alpha on every entry makes the blend strength independent of luminance.
        int alpha = Math.round(amount * 255);
        for (int l = 0; l < 256; l++) {
            pixels[l] = Color.argb(alpha, Color.red(tint) * l / 255, Color.green(tint) * l / 255,
                    Color.blue(tint) * l / 255);
        }
        return Bitmap.createBitmap(pixels, 256, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * A 64x64 mask darkening the corners by strength (0..1), untouched within the inner circle.
     */
    protected static Bitmap vignette(float strength) {
        int size = 64;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The centre of each of the 64 cells, measured from the image centre in units of
                // the side: d is 0 within radius 0.3 and reaches 1 at 0.71, near the corners.
                double dx = (x + 0.5) / size - 0.5, dy = (y + 0.5) / size - 0.5;
                double d = Math.min(1, Math.max(0, (Math.sqrt(dx * dx + dy * dy) - 0.3) / 0.41));
                // Smoothstep on d scaled by strength: with strength 0.5, a d of 1 gives
                // round(127.5) = 128, while the centre stays 255.
                int v = (int) Math.round(255 * (1 - strength * d * d * (3 - 2 * d)));
                pixels[y * size + x] = Color.rgb(v, v, v);
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
