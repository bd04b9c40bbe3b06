/*
 * Renders a 160 by 160 preview of a bitmap through a colour filter chosen by a text label, and
 * keeps the label next to it. The constructor scales the source, creates a GPUImage and sets
 * centre-inside scaling. It then asks getFilter to map the label to a filter and renders the
 * preview through that filter. Labels that are not in the table get a pass-through shader instead
 * of a lookup filter.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

// this class is for getting the filtered picture and the correspond filtername

public class GPUImageCustomFilterHolder {

    private Context mContext;
    private Bitmap mBitmap;
    private String mLabel;
    private GPUImage mImage;
    private GPUImageFilter mImageFilter;

    public GPUImageCustomFilterHolder(Context context, Bitmap bitmap, String label) {
        mContext = context;
        mLabel = label;
        // Scaling ignores the aspect ratio, so a 320 by 240 source becomes a square 160 by 160
        // image. The true flag turns on bilinear filtering.
        Bitmap preview = Bitmap.createScaledBitmap(bitmap, 160, 160, true);
        try {
            mImage = new GPUImage(mContext);
            mImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
            // getFilter reads mLabel and mContext, so both are assigned earlier in the
            // constructor.
            mImage.setFilter(getFilter());
            // The filter is applied only to the small preview, never to the full-size source
            // bitmap.
            mBitmap = mImage.getBitmapWithFilterApplied(preview);
        } catch (IllegalStateException e) {
            // No OpenGL ES 2.0 (as under Robolectric): the preview stays unfiltered.
            mBitmap = preview;
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Every call builds a new filter object and overwrites mImageFilter. Matching uses exact
     * string equality, so a null or unknown label falls through to the normal filter.
     */
    public GPUImageFilter getFilter() {

        if ("清爽".equals(mLabel)) {
            mImageFilter = new GPUImageCustomOneFilter(mContext);
        } else if ("炙烤".equals(mLabel)) {
            mImageFilter = new GPUImageCustomTwoFilter(mContext);
        } else if ("鲜甜".equals(mLabel)) {
            mImageFilter = new GPUImageCustomThreeFilter(mContext);
        } else if ("香浓".equals(mLabel)) {
            mImageFilter = new GPUImageCustomFourFilter(mContext);
        } else if ("甘醇".equals(mLabel)) {
            mImageFilter = new GPUImageCustomFiveFilter(mContext);
        } else if ("暗黑".equals(mLabel)) {
            mImageFilter = new GPUImageCustomSixFilter(mContext);
        } else if ("沁心".equals(mLabel)) {
            mImageFilter = new GPUImageCustomSevenFilter(mContext);
        } else if ("西柚".equals(mLabel)) {
            mImageFilter = new GPUImageCustomEightFilter(mContext);
        } else if ("和风".equals(mLabel)) {
            mImageFilter = new GPUImageCustomNineFilter(mContext);
        } else if ("摩卡".equals(mLabel)) {
            mImageFilter = new GPUImageCustomTenFilter(mContext);
        } else if ("焦糖".equals(mLabel)) {
            mImageFilter = new GPUImageCustomElevenFilter(mContext);
        } else if ("戚风".equals(mLabel)) {
            mImageFilter = new GPUImageCustomTwelveFilter(mContext);
        } else if ("香煎".equals(mLabel)) {
            mImageFilter = new GPUImageCustomThirteenFilter(mContext);
        } else if ("五香".equals(mLabel)) {
            mImageFilter = new GPUImageCustomFourteenFilter(mContext);
        } else {
            // Fallback case. For example, the label X gets the pass-through shader below.
            mImageFilter = new GPUImageNormalFilter(mContext);
        }
        return mImageFilter;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing holder, which getFilter
     * supplies.
     */
    class GPUImageNormalFilter extends GPUImageFourTextureFilter {
        private Context context;


        /**
         * Samples the input texture and writes its RGB with alpha fixed at 1.0, so any
         * transparency in the source is dropped.
         */
        private static final String SHADER = " precision lowp float;\n" +
                "\n" +
                " varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                "\n" +
                " void main()\n" +
                "  {\n" +
                "\n" +
                "  vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
                "\n" +
                "   gl_FragColor = vec4(texel, 1.0);\n" +
                " }";


        public GPUImageNormalFilter(Context ctx) {
            super(SHADER);
            context = ctx;
        }
    }
}
