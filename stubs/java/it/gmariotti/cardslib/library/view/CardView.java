// Stands in for cardslib's CardView (it.gmariotti.cardslib): the view that shows one Card.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Built in code with the hierarchy of cardslib's card layout, which callers rely on:
 * CardView -> [0] frame -> [0] main layout -> ([0] header frame, empty and gone;
 * [1] content frame -> [0] the card's inflated inner view); frame -> [1] shadow strip.
 */
public class CardView extends LinearLayout {

    protected Card mCard;
    private ForegroundLinearLayout mMainLayout;
    private FrameLayout mContentLayout;
    private View mShadowView;
    private View mInnerView;

    public CardView(Context context) {
        super(context);
        build();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        build();
    }

    private void build() {
        setOrientation(VERTICAL);
        Context context = getContext();
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(VERTICAL);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mMainLayout = new ForegroundLinearLayout(context);
        mMainLayout.setOrientation(VERTICAL);
        frame.addView(mMainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout header = new FrameLayout(context);
        // The header frame is always empty and gone, since a card here has no header, while
        // cardslib fills it from the card's CardHeader.
        header.setVisibility(GONE);
        mMainLayout.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mContentLayout = new FrameLayout(context);
        mContentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mMainLayout.addView(mContentLayout);

        mShadowView = new View(context);
        mShadowView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x33000000, 0x00000000}));
        mShadowView.setVisibility(GONE);
        int shadowHeight = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        frame.addView(mShadowView, new LayoutParams(LayoutParams.MATCH_PARENT, shadowHeight));
    }

    /**
     * Shows card: inflates its inner layout into the content frame and lets the card fill it.
     * Setting the card already shown (and still in place) keeps the built view.
     */
    public void setCard(Card card) {
        if (card != null && card == mCard && mInnerView != null && mInnerView.getParent() == mContentLayout) {
            return;
        }
        mCard = card;
        mInnerView = null;
        mContentLayout.removeAllViews();
        mContentLayout.setPadding(0, 0, 0, 0);
        mContentLayout.setBackgroundDrawable(null);
        mMainLayout.setOnClickListener(null);
        mMainLayout.setClickable(false);
        if (card == null) {
            mShadowView.setVisibility(GONE);
            return;
        }
        mInnerView = card.getInnerView(getContext(), mContentLayout);
        mShadowView.setVisibility(card.isShadow() ? VISIBLE : GONE);
        if (card.getOnClickListener() != null) {
            mMainLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCard != null && mCard.getOnClickListener() != null) {
                        mCard.getOnClickListener().onClick(mCard, CardView.this);
                    }
                }
            });
        }
    }

    public Card getCard() {
        return mCard;
    }
}
