/*
 * ListView that, after drawing its rows, draws the header of the section owning the first visible
 * row over the top of the list, reusing one header view from the SectionedBaseAdapter. The nested
 * OnItemClickListener turns flat click positions into section and in-section positions. Setting
 * any other kind of adapter turns pinning off.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView of a SectionedBaseAdapter that keeps the header of the section at the top pinned while
 * scrolling, and reports clicks as (section, position in section).
 */
public class PinnedHeaderListView extends ListView {

    private SectionedBaseAdapter mAdapter;
    /**
     * One header view kept between draws and passed back as convertView, so the adapter can rebind
     * it instead of creating a new one each frame.
     */
    private View mHeaderView;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        // Dropped so that a header from the old adapter is not passed as convertView to the new
        // one.
        mHeaderView = null;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(PinnedHeaderListView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mAdapter == null || getChildCount() == 0) {
            return;
        }
        // Header views added with addHeaderView are subtracted so the index matches adapter
        // positions. While such a header is the top row, nothing is pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= mAdapter.getCount()) {
            return;
        }
        int section = mAdapter.getSectionForPosition(first);
        mHeaderView = mAdapter.getSectionHeaderView(section, mHeaderView, this);
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The pinned header is never added as a child, so it is measured and laid out here by hand
        // at the list's width.
        mHeaderView.measure(widthSpec, heightSpec);
        int headerHeight = mHeaderView.getMeasuredHeight();
        // A zero-height header has nothing to draw.
        if (headerHeight == 0) {
            return;
        }
        mHeaderView.layout(0, 0, getWidth(), headerHeight);

        // The next section's header pushes the pinned one up as it arrives.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < mAdapter.getCount() && mAdapter.isSectionHeader(position)) {
                int top = getChildAt(i).getTop();
                // For example, a 40 px header with the next section's header row at top 25 gives
                // an offset of -15, so the pinned header is drawn 15 px higher. Once that row's
                // top is 40 or more, the offset stays 0. Only the first following header row is
                // checked.
                if (top < headerHeight) {
                    offset = top - headerHeight;
                }
                break;
            }
        }
        int saved = canvas.save();
        canvas.translate(0, offset);
        mHeaderView.draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Click listener that receives the section and the position in it.
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
            ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
            int position = rawPosition;
            if (adapter instanceof HeaderViewListAdapter) {
                // A list with header views wraps the adapter in a HeaderViewListAdapter. Its
                // headers are subtracted and the wrapped adapter is used, so clicks on the list's
                // own headers or footers fail the range check and are dropped.
                position -= ((HeaderViewListAdapter) adapter).getHeadersCount();
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof SectionedBaseAdapter) || position < 0 || position >= adapter.getCount()) {
                return;
            }
            SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
            int section = sectioned.getSectionForPosition(position);
            if (sectioned.isSectionHeader(position)) {
                onSectionClick(adapterView, view, section, id);
            } else {
                onItemClick(adapterView, view, section, sectioned.getPositionInSectionForPosition(position), id);
            }
        }

        public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
    }
}
