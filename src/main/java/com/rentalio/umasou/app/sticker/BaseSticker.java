/*
 * Gson fills category and type, and a subclass adds its own fields and implements create. create
 * records the set id, builds a detached view with layout params and a Point tag already set, and
 * returns it for the caller to add.
 */
package com.rentalio.umasou.app.sticker;

import android.content.Context;
import android.view.View;

/**
 * One item of a sticker container, built by Gson from the layout JSON: category "img" (type
 * "sticker" or "bg") or "label" (type "comment", "poi", "dish", ...).
 */
public abstract class BaseSticker {

    // the id of the watermark set the sticker belongs to, set by create
    protected String id;
    private String category;
    private String type;

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    /**
     * The sticker's view, whose tag is the Point WatermarkContainer sizes the container with.
     */
    public abstract View create(Context context, String container);
}
