// Stands in for cardslib's CardArrayAdapter (it.gmariotti.cardslib): an ArrayAdapter of Cards that makes CardViews.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.view.CardView;

import java.util.List;

/**
 * Each row is a CardView. The view type of a row is its card's getType(); the number of types is
 * set with setInnerViewTypeCount before the adapter is given to the list.
 */
public class CardArrayAdapter extends ArrayAdapter<Card> {

    protected int mInnerViewTypeCount = 1;

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    public void setInnerViewTypeCount(int viewTypeCount) {
        mInnerViewTypeCount = Math.max(1, viewTypeCount);
    }

    @Override
    public int getViewTypeCount() {
        return mInnerViewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        Card card = getItem(position);
        int type = card != null ? card.getType() : 0;
        // A type outside the declared range is not recycled at all.
        return type >= 0 && type < mInnerViewTypeCount ? type : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardView cardView;
        if (convertView instanceof CardView) {
            cardView = (CardView) convertView;
        } else {
            cardView = new CardView(getContext());
        }
        cardView.setCard(getItem(position));
        return cardView;
    }
}
