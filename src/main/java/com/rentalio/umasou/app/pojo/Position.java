/*
 * Holds side offsets parsed from strings, with -1 meaning a side is unset, and turns them into
 * RelativeLayout alignment rules. addRules adds one ALIGN_PARENT rule for each set side and stores
 * that side's offset, passed through BaseMatchaCard.dip2px, in needSize. getNeedSize returns the
 * same Point, so it reflects only the addRules calls made before it.
 */
package com.rentalio.umasou.app.pojo;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

import com.rentalio.umasou.app.card.BaseMatchaCard;

import java.util.ArrayList;
import java.util.List;

public class Position {

    /**
     * -1 marks an unset side, so an offset of -1 given in the input cannot be told apart from an
     * unset one.
     */
    private int left = -1;

    private int right = -1;

    private int top = -1;

    private int bottom = -1;

    private Point needSize;

    private boolean center;

    public Position() {
        needSize = new Point();
    }

    public int getLeft(Context context) {
        return left != -1 ? BaseMatchaCard.dip2px(context, left) : -1;
    }

    public void setLeft(String left) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text such as
        // "12dp".
        this.left = Integer.parseInt(left);
    }

    public int getRight(Context context) {
        return right != -1 ? BaseMatchaCard.dip2px(context, right) : -1;
    }

    public void setRight(String right) {
        this.right = Integer.parseInt(right);
    }

    public int getTop(Context context) {
        return top != -1 ? BaseMatchaCard.dip2px(context, top) : -1;
    }

    public void setTop(String top) {
        this.top = Integer.parseInt(top);
    }

    public int getBottom(Context context) {
        return bottom != -1 ? BaseMatchaCard.dip2px(context, bottom) : -1;
    }

    public void setBottom(String bottom) {
        this.bottom = Integer.parseInt(bottom);
    }

    public boolean getCenter() {
        return center;
    }

    public void setCenter(String center) {
        // Only "true", in any letter case, gives true; any other text, including null, gives
        // false.
        this.center = Boolean.parseBoolean(center);
    }

    /**
     * needSize is shared and never reset, so a value from an earlier call stays when that side is
     * unset now.
     */
    public Integer[] addRules(Context context) {
        List<Integer> rules = new ArrayList<Integer>();

        if (left != -1) {
            rules.add(RelativeLayout.ALIGN_PARENT_LEFT);
            needSize.x = getLeft(context);
        }

        if (right != -1) {
            rules.add(RelativeLayout.ALIGN_PARENT_RIGHT);
            // When left and right are both set, right's offset overwrites left's in needSize.x;
            // bottom likewise overwrites top in needSize.y.
            needSize.x = getRight(context);
        }

        if (top != -1) {
            rules.add(RelativeLayout.ALIGN_PARENT_TOP);
            needSize.y = getTop(context);
        }

        if (bottom != -1) {
            rules.add(RelativeLayout.ALIGN_PARENT_BOTTOM);
            needSize.y = getBottom(context);
        }
        // Rules come in the order left, right, top, bottom, skipping unset sides; the array is
        // empty when no side is set.
        return rules.toArray(new Integer[rules.size()]);
    }

    public Point getNeedSize() {
        return needSize;
    }
}
