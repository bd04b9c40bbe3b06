/*
 * Decodes the set's file through ImageSticker.file and stretches it with FIT_XY over a
 * match-parent view. The empty Point tag means this sticker asks for no extra room when the
 * container is sized.
 */
package com.rentalio.umasou.app.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A picture of the set ("src") stretched over the whole photo, e.g. a frame.
 */
public class BgSticker extends BaseSticker {

    private String src;

    @Override
    public View create(Context context, String container) {
        id = container;
        ImageView v = new ImageView(context);
        // decodeFile gives null for a missing file, and the view then simply shows nothing.
        v.setImageBitmap(BitmapFactory.decodeFile(ImageSticker.file(context, container, src)));
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        v.setTag(new Point());
        return v;
    }
}
