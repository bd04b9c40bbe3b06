package com.rentalio.umasou.app.card;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Base of every card's MatchaCard: a cardslib Card built from a BaseCard model and an inner layout.
 * The constructor touches no views (cards are built on a worker thread); the view is filled in
 * initView once the CardView has inflated the inner layout.
 */
public abstract class BaseMatchaCard extends Card {

    protected BaseCard baseCard;

    public BaseMatchaCard(Context context, BaseCard card, int innerLayout) {
        super(context, innerLayout);
        this.baseCard = card;
    }

    /**
     * Fills the inflated inner layout.
     */
    protected abstract void initView(View view);

    /**
     * A card is drawn with the card shadow only when the model asks for the card look (cardView "1").
     */
    @Override
    public boolean isShadow() {
        return baseCard != null && baseCard.isCardView();
    }

    /**
     * Applies the model's row settings to the frame around the card, then lets the card fill its
     * view.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        applyRowStyle(parent);
        initView(view);
    }

    /**
     * paddingTop/paddingBottom are dp above and below the card; cellBg is the row colour as hex
     * without '#'. Values that do not parse are ignored.
     */
    private void applyRowStyle(ViewGroup parent) {
        if (baseCard == null || parent == null) {
            return;
        }
        int top = 0;
        int bottom = 0;
        try {
            top = dip2px(getContext(), baseCard.getPaddingTop());
            bottom = dip2px(getContext(), baseCard.getPaddingBottom());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        parent.setPadding(parent.getPaddingLeft(), top, parent.getPaddingRight(), bottom);
        if (!TextUtils.isEmpty(baseCard.getCellBg())) {
            try {
                parent.setBackgroundColor(Color.parseColor("#" + baseCard.getCellBg()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * dp to pixels, rounded: 10dp at density 1.5 gives 15.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getDeviceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
