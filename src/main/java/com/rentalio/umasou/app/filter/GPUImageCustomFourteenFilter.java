/*
 * Lookup-table colour filter whose table bitmap is decoded from drawable m7 while the filter is
 * being built.
 */
package com.rentalio.umasou.app.filter;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.rentalio.umasou.app.R;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class GPUImageCustomFourteenFilter extends GPUImageLookupFilter {

    private Context context;
    public GPUImageCustomFourteenFilter(Context ctx) {
        context = ctx;
        // The context must be assigned before this call, because setRes reads it to reach the
        // resources.
        setRes();
    }

    private void setRes() {
        setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.m7));
    }

}
