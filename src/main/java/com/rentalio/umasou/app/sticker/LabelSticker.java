/*
 * Builds a text label view for a watermark from string settings that Gson fills in from a JSON
 * entry. Getters turn the stored strings into typed values, using defaults when a value is absent.
 * create picks a vertical or a horizontal text view, applies font, shadow, rotation, optional
 * background and padding, then sets RelativeLayout margins and rules from r_position, falling back
 * to position. The view's tag is the position's needSize, which WatermarkContainer later adds the
 * measured size to when it sizes its box.
 */
package com.rentalio.umasou.app.sticker;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.pojo.Position;
import com.rentalio.umasou.app.util.StringHelper;
import com.rentalio.umasou.app.widget.BorderDrawable;
import com.rentalio.umasou.app.widget.VerticalTextLayout;

public class LabelSticker extends BaseSticker {

    /**
     * Most settings are kept as strings and parsed only in their getters, so malformed text throws
     * NumberFormatException when read, not when set.
     */
    private Background bg;
    private Font font;
    private String max; // 单位 dp
    private String placeholder;
    private Position r_position;
    private Position position;
    private String trans; // "true"
    private String rotation;
    private String vertical; // "true"

    public Background getBg() {
        return bg;
    }

    public void setBg(Background bg) {
        this.bg = bg;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * max is given in dp and returned in px through dip2px; null gives 0, which create treats as
     * no width limit.
     */
    public int getMax(Context context) {
        return max != null ? BaseMatchaCard.dip2px(context, Integer.parseInt(max)) : 0;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * r_position wins when set, else position is used; create needs at least one of them to be
     * non-null.
     */
    public Position getR_position() {
        return r_position == null ? position : r_position;
    }

    public void setR_position(Position r_position) {
        this.r_position = r_position;
    }

    /**
     * Only the exact lowercase "true" counts; "TRUE" or "1" give false.
     */
    public boolean getTrans() {
        return trans != null && trans.equals("true");
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public boolean getVertical() {
        return vertical != null && vertical.equals("true");
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    /**
     * A null rotation means 0 degrees; any other value must parse as a float.
     */
    public float getRotation() {
        return rotation == null ? 0 : Float.parseFloat(rotation);
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * TargetApi is needed because View.setBackground exists only from API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View create(final Context context, String container) {
        // The container id passed in becomes this sticker's inherited id.
        id = container;
        View v;

        if (getVertical()) {
            // Characters per column are max px divided by font size; for example 240 px and size
            // 20 give 12. The font size must be non-zero, and this path applies neither rotation
            // nor a max width.
            v = new VerticalTextLayout(context);
            ((VerticalTextLayout) v).setText(getPlaceholder(), getMax(context) / getFont().getSize());
            ((VerticalTextLayout) v).setTextSize(getFont().getSize());
            ((VerticalTextLayout) v).setTextColor(getFont().getColor());
            ((VerticalTextLayout) v).setTypeface(StringHelper.getFont(context, getFont().getFamily()));
            ((VerticalTextLayout) v).setShadowLayer(0.5f, 0, 0,
                    context.getResources().getColor(R.color.common_black));
        } else {
            // TextView.setTextSize(float) reads the size as sp. A thin black shadow with no offset
            // is applied here without reading Font.getShadow.
            v = new TextView(context);
            ((TextView) v).setText(getPlaceholder());
            ((TextView) v).setTextSize(getFont().getSize());
            ((TextView) v).setTextColor(getFont().getColor());
            ((TextView) v).setTypeface(StringHelper.getFont(context, getFont().getFamily()));
            ((TextView) v).setShadowLayer(0.5f, 0, 0,
                    context.getResources().getColor(R.color.common_black));
            // Only a positive max caps the width, so an absent max leaves the label free to grow.
            if (getMax(context) > 0) {
                ((TextView) v).setMaxWidth(getMax(context));
            }
            v.setRotation(getRotation());
        }

        if (getBg() != null) {
            v.setBackground(getBackground(getBg()));
            // Padding values are in px, ordered left, top, right, bottom, and are null when no
            // padding string was given.
            int[] padding = getBg().getPadding();
            if (padding != null)
                v.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int left = getR_position().getLeft(context);
        int right = getR_position().getRight(context);
        int top = getR_position().getTop(context);
        int bottom = getR_position().getBottom(context);
        params.setMargins(left, top, right, bottom);
        // addRules supplies RelativeLayout rule constants such as alignments, each added without
        // an anchor view.
        for (int rule : getR_position().addRules(context)) {
            params.addRule(rule);
        }
        v.setLayoutParams(params);
        // The Point tag is read by WatermarkContainer, which adds this view's measured size to it
        // when it computes its own bounds.
        v.setTag(getR_position().getNeedSize());
        return v;
    }

    /**
     * A border takes precedence: when it is set, the background color and radius are ignored.
     */
    private Drawable getBackground(Background bg) {
        Drawable drawable;
        if (bg.getBorder() != null) {
            drawable = new BorderDrawable();
            Background.Border border = bg.getBorder();
            ((BorderDrawable) drawable).setBorder(border.getStyle(), border.getPosition(), border.getWidth(),
                    border.getColor(), border.getRadius());
        } else {
            // Without a border the background is a flat fill with rounded corners, the radius in
            // px.
            drawable = new GradientDrawable();
            ((GradientDrawable) drawable).setColor(bg.getColor());
            ((GradientDrawable) drawable).setCornerRadius(bg.getRadius());
        }
        return drawable;
    }

    public class Background {

        private Border border;

        private String color;
        private String padding;
        private String radius; // px

        public int getColor() {
            return color != null ? StringHelper.RGBA2Hex(color) : 0;
        }

        public void setColor(String color) {
            this.color = color;
        }

        /**
         * "a,b,c,d" gives four values, and any other count repeats the first value four times, so
         * "8" and "4,8" give all 8 and all 4. Parts are not trimmed, so "4, 8, 4, 8" throws
         * NumberFormatException.
         */
        public int[] getPadding() {
            if (padding != null) {
                String[] paddings = padding.split(",");
                int[] ints = new int[4];
                for (int i = 0; i < 4; i++) {
                    ints[i] = paddings.length == 4 ? Integer.parseInt(paddings[i]) : Integer.parseInt(paddings[0]);
                }
                return ints;
            } else {
                return null;
            }
        }

        public void setPadding(String padding) {
            this.padding = padding;
        }

        public int getRadius() {
            return radius != null ? Integer.parseInt(radius) : 0;
        }

        public void setRadius(String radius) {
            this.radius = radius;
        }

        public Border getBorder() {
            return border;
        }

        public void setBorder(Border border) {
            this.border = border;
        }

        public class Border {

            private String color;
            private String position;
            private String radius;
            private String style;
            private String width;

            /**
             * RGBA2Hex turns the color text into a color int; a null color gives 0, which is fully
             * transparent.
             */
            public int getColor() {
                return color != null ? StringHelper.RGBA2Hex(color) : 0;
            }

            public void setColor(String color) {
                this.color = color;
            }

            /**
             * Must be set whenever a border is present, since a null position is split without a
             * check.
             */
            public String[] getPosition() {
                return position.split(",");
            }

            public void setPosition(String position) {
                this.position = position;
            }

            public String getStyle() {
                return style;
            }

            public void setStyle(String style) {
                this.style = style;
            }

            public int getWidth() {
                // Unlike the Background values, width and radius are trimmed before parsing.
                return width != null ? Integer.parseInt(width.trim()) : 0;
            }

            public void setWidth(String width) {
                this.width = width;
            }

            public int getRadius() {
                return radius != null ? Integer.parseInt(radius.trim()) : 0;
            }

            public void setRadius(String radius) {
                this.radius = radius;
            }
        }
    }

    public class Font {

        private String color;
        private String family;
        private int size;
        private boolean shadow; // 是否有字体阴影

        public int getColor() {
            return color != null ? StringHelper.RGBA2Hex(color) : 0;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getFamily() {
            return family;
        }

        public void setFamily(String family) {
            this.family = family;
        }

        public int getSize() {
            return size;
        }

        /**
         * The size is parsed when set, so bad text fails here rather than on read.
         */
        public void setSize(String size) {
            this.size = Integer.parseInt(size);
        }

        public boolean getShadow() {
            return shadow;
        }

        /**
         * Boolean.parseBoolean ignores case, unlike getTrans and getVertical, which accept only
         * lowercase "true".
         */
        public void setShadow(String shadow) {
            this.shadow = Boolean.parseBoolean(shadow);
        }
    }

}
