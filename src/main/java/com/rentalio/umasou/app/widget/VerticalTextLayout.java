/*
 * Lays a string out top to bottom, one child per piece. Each character StringHelper.isChinese
 * accepts gets its own centred TextView, and each run of other characters between them becomes one
 * VerticalTextView, in text order. For example "AB中C" gives a VerticalTextView "AB", a TextView
 * "中" and a VerticalTextView "C". Size, colour, typeface and shadow are kept in fields and applied
 * to the TextView children both when set and after setText rebuilds them, so the setters may be
 * called before or after setText.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.util.StringHelper;

public class VerticalTextLayout extends LinearLayout {
    private float size;
    private int color;
    private Typeface typeface;
    private float shadowX;
    private float shadowY;
    private float shadowRadius;
    private int shadowColor;

    public VerticalTextLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * A limit of 0 keeps the whole text; any other value passes it through StringHelper.limit
     * first. All previous children are removed before the new ones are added.
     */
    public void setText(String text, int limit) {
        StringBuilder builder = new StringBuilder();

        if (0 != limit) {
            text = StringHelper.limit(text, limit);
        }

        // Remove all the views.
        removeAllViews();

        // Create vertical text views.
        for (char word : text.toCharArray()) {
            if (StringHelper.isChinese(word)) {
                // The pending run is flushed first so it lands above the Chinese character that
                // ended it.
                if (builder.length() != 0) {
                    VerticalTextView verticalTextView = new VerticalTextView(getContext(), null);
                    verticalTextView.setText(builder.toString());

                    this.addView(verticalTextView);
                    builder = new StringBuilder();
                }

                // Add a Chinese character.
                TextView textView = new TextView(getContext());
                textView.setText(String.valueOf(word));
                textView.setGravity(Gravity.CENTER);
                this.addView(textView);
            } else {
                builder.append(word);
            }
        }
        // The last run of non-Chinese characters, if any, follows the last Chinese character.
        if (builder.length() != 0) {
            VerticalTextView verticalTextView = new VerticalTextView(getContext(), null);
            verticalTextView.setText(builder.toString());
            this.addView(verticalTextView);
        }

        // Update the style.
        setTextSize();
        setTextColor();
        setTypeface();
        setShadowLayer();
    }

    public void setTextSize(float size) {
        this.size = size;
        setTextSize();
    }

    private void setTextSize() {
        // Only children that are TextView instances are styled; these private variants push the
        // stored field onto the current children without changing it, which is how setText
        // restyles the children it just created.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof TextView) {
                ((TextView) view).setTextSize(size);
            }
        }
    }

    public void setTextColor(int textColor) {
        color = textColor;
        setTextColor();
    }

    private void setTextColor() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        setTypeface();
    }

    private void setTypeface() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    /**
     * Stores all four shadow values so setText can reapply them to any children it creates later.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowX = dx;
        shadowY = dy;
        shadowColor = color;

        setShadowLayer();
    }

    private void setShadowLayer() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof TextView) {
                ((TextView) view).setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
            }
        }
    }
}
