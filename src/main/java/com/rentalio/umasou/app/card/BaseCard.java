/*
 * Holds the fields shared by every feed card model and decides which view card shows it. Layout
 * values are kept as the strings set on the model and converted when read: paddings to ints,
 * border and card-view flags to booleans. Subclasses add their own fields and override create to
 * return their BaseMatchaCard.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;

import com.rentalio.umasou.app.pojo.Action;
import com.rentalio.umasou.app.pojo.Detail;

public class BaseCard {

    protected String id;
    protected String url;
    protected Detail detail;
    /**
     * Private, unlike the other fields, so subclasses reach it only through getAction and
     * setAction; ButtonCard overrides both with its own field, leaving this one unused for its
     * instances.
     */
    private Action action;
    protected String type;
    protected String cardView;
    protected String cellBg;
    protected String paddingTop;
    protected String paddingBottom;
    protected String recommendTag;
    protected String borderTop;
    protected String offsetTop;
    protected String borderBottom;
    protected String background;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCardView() {
        // Only the exact string "1" is true; null, "", "0" or "true" all give false.
        return cardView != null && cardView.equals("1");
    }

    public void setCardView(String cardView) {
        this.cardView = cardView;
    }

    public String getCellBg() {
        return cellBg;
    }

    public void setCellBg(String cellBg) {
        this.cellBg = cellBg;
    }

    public int getPaddingTop() {
        int res = 0;
        if (!TextUtils.isEmpty(paddingTop)) {
            // Empty or null gives 0 and "12" gives 12; a non-numeric value such as "8dp" makes
            // parseInt throw NumberFormatException to the caller.
            res = Integer.parseInt(paddingTop);
        }
        return res;
    }

    public void setPaddingTop(String paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingBottom() {
        int res = 0;
        if (!TextUtils.isEmpty(paddingBottom)) {
            res = Integer.parseInt(paddingBottom);
        }
        return res;
    }

    public void setPaddingBottom(String paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public String getRecommendTag() {
        return recommendTag;
    }

    public void setRecommendTag(String recommendTag) {
        this.recommendTag = recommendTag;
    }

    public boolean getBorderTop() {
        // Same "1" rule as isCardView; TextUtils.isEmpty also rules out null before equals.
        return !TextUtils.isEmpty(borderTop) && borderTop.equals("1");
    }

    public void setBorderTop(String borderTop) {
        this.borderTop = borderTop;
    }

    public String getOffsetTop() {
        // Returned as the raw string, not parsed like the paddings.
        return offsetTop;
    }

    public void setOffsetTop(String offsetTop) {
        this.offsetTop = offsetTop;
    }

    public boolean getBorderBottom() {
        return !TextUtils.isEmpty(borderBottom) && borderBottom.equals("1");
    }

    public void setBorderBottom(String borderBottom) {
        this.borderBottom = borderBottom;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * Builds the view card that shows this model. Card types override it; a model that is only
     * part of another card (SwitchCard, TwoCard.SingleCard) has none and returns null.
     */
    public BaseMatchaCard create(Context context) {
        return null;
    }
}
