// Stands in for cardslib's Card (it.gmariotti.cardslib, not served by any registry): a list row with an inner layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A card holds the id of its inner layout. A CardView inflates that layout into its content frame
 * and then calls setupInnerViewElements so the card can fill it. Constructors touch no views, so
 * cards may be built on a worker thread.
 */
public class Card {

    /**
     * Called when the card view of a card with this listener is tapped.
     */
    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    protected Context mContext;
    protected int mInnerLayout;
    protected int mType = 0;
    protected OnCardClickListener mOnClickListener;

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The adapter's view type of this card, 0 by default; it must stay below the adapter's
     * inner view type count.
     */
    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public boolean isShadow() {
        // Always true here, while cardslib's Card keeps a shadow flag that setShadow changes.
        return true;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(OnCardClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Inflates the inner layout into parent (an empty frame when the card has none), then lets the
     * card fill it.
     */
    public View getInnerView(Context context, ViewGroup parent) {
        View view;
        if (mInnerLayout != 0) {
            view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        } else {
            view = new FrameLayout(context);
        }
        parent.addView(view);
        setupInnerViewElements(parent, view);
        return view;
    }

    /**
     * Fills the inflated inner view. Subclasses override it.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
