/*
 * Builds a picture sticker. create reads width and height as dp strings, converts them with
 * BaseMatchaCard.dip2px and falls back to wrap content when they are absent. It then copies
 * margins and alignment rules from the chosen Position into RelativeLayout params. Finally it tags
 * the view with the size that Position needs, for the container to use.
 */
package com.rentalio.umasou.app.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.pojo.Position;

/**
 * A picture of the set ("src", a file of the set) placed like a label: size "width"/"height" in
 * dp (the picture's own size when absent), margins and edges from r_position, else position.
 */
public class ImageSticker extends BaseSticker {

    private String src;
    private String width;
    private String height;
    private Position r_position;
    private Position position;

    public Position getR_position() {
        return r_position == null ? position : r_position;
    }

    static String file(Context context, String container, String src) {
        // The path is the set's resource root, then the container id as a folder, then src, e.g.
        // root/abc/frame.png for container abc and src frame.png.
        return WaterMark.getExternalResourcePath(context, container) + "/" + container + "/" + src;
    }

    @Override
    public View create(Context context, String container) {
        id = container;
        ImageView v = new ImageView(context);
        v.setImageBitmap(BitmapFactory.decodeFile(file(context, container, src)));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setAdjustViewBounds(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width != null ? BaseMatchaCard.dip2px(context, Float.parseFloat(width)) : ViewGroup.LayoutParams.WRAP_CONTENT,
                height != null ? BaseMatchaCard.dip2px(context, Float.parseFloat(height)) : ViewGroup.LayoutParams.WRAP_CONTENT);
        Position p = getR_position();
        if (p != null) {
            params.setMargins(p.getLeft(context), p.getTop(context), p.getRight(context), p.getBottom(context));
            // Each rule is added without an anchor view, so these are rules relative to the parent
            // only.
            for (int rule : p.addRules(context)) {
                params.addRule(rule);
            }
            v.setTag(p.getNeedSize());
        } else {
            // Without a position the sticker keeps its default placement and asks for no extra
            // room.
            v.setTag(new Point());
        }
        v.setLayoutParams(params);
        return v;
    }
}
