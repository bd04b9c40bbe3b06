// Stands in for HListView (it.sephiroth.android.library.widget, not served by any registry): a horizontal list.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row holding one view per adapter item, left to right. The row is
 * rebuilt when the adapter's data changes. Item views are not recycled.
 */
public class HListView extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(HListView parent, View view, int position, long id);
    }

    private LinearLayout mRow;
    private ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HListView(Context context) {
        super(context);
        init();
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(getContext());
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        populate();
    }

    /**
     * The item view at position, or null when it is not in the row.
     */
    public View getItemView(int position) {
        return position >= 0 && position < mRow.getChildCount() ? mRow.getChildAt(position) : null;
    }

    private void populate() {
        mRow.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final View item = mAdapter.getView(i, null, mRow);
            if (item == null) {
                continue;
            }
            final int position = i;
            // An item view with its own click handler keeps it.
            if (mOnItemClickListener != null && !item.hasOnClickListeners()) {
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(HListView.this, item, position, mAdapter.getItemId(position));
                        }
                    }
                });
            }
            mRow.addView(item);
        }
    }
}
