/*
 * Lays out every adapter item in one row and scrolls by shifting the items' positions with
 * mOffsetX, not by scrolling the view. A data change (setAdapter or the observer) sets
 * mDataChanged, and the next onMeasure or onLayout rebuilds all children from the adapter.
 * onLayout then turns a pending setSelection into an offset, and positionChildren clamps the
 * offset and places the children. Touch handling starts a drag once the finger moves beyond the
 * touch slop, taking the gesture from the child click listeners and from the parent.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out in one row that scrolls sideways. It builds a view for every item (the lists it
 * shows are short), drags with the finger, and a tap on an item reaches the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Starts true so the first measure pass builds the children.
     */
    private boolean mDataChanged = true;
    /**
     * How far the row is scrolled, in pixels; kept within the row's width at layout.
     */
    private int mOffsetX;
    /**
     * Item index waiting for the next layout to become an offset; -1 means none.
     */
    private int mPendingSelection = -1;
    /**
     * mDownX is where the finger went down and is tested against the slop. mLastX is the previous
     * event's x and gives the step of each drag move.
     */
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private final int mTouchSlop;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Handled like a change: the children are rebuilt from whatever the adapter now
            // reports.
            onChanged();
        }
    };

    private final View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The child index equals the adapter position because fillChildren adds one child per
            // item, in order, and nothing else.
            int position = indexOfChild(v);
            if (position >= 0 && mAdapter != null) {
                performItemClick(v, position, mAdapter.getItemId(position));
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter starts at the row's left end.
        mOffsetX = 0;
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge.
     */
    @Override
    public void setSelection(int position) {
        mPendingSelection = position;
        requestLayout();
    }

    /**
     * Scrolls the row so that x pixels of it lie left of the view.
     */
    public void scrollTo(int x) {
        mOffsetX = x;
        // With children already in place, the offset is applied now so they move at once.
        // Otherwise the next layout applies and clamps it.
        if (!mDataChanged && getChildCount() > 0) {
            positionChildren();
        }
        requestLayout();
        invalidate();
    }

    private void fillChildren() {
        // No view is reused: getView always gets a null convertView, so every rebuild creates all
        // item views anew.
        removeAllViewsInLayout();
        mDataChanged = false;
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // An item without layout params gets its natural width and the row's height.
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
            // An item view with its own click listener keeps it, and its taps then do not reach
            // the OnItemClickListener.
            if (!child.hasOnClickListeners()) {
                child.setOnClickListener(mItemClick);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            fillChildren();
        }
        int vertical = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxHeight = 0;
        int totalWidth = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // The width is unspecified, so each item takes its natural width however narrow the
            // row is. The height follows the row's spec minus the vertical padding.
            child.measure(getChildMeasureSpec(unspecified, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, vertical, lp.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            totalWidth += child.getMeasuredWidth();
        }
        // Under an AT_MOST or EXACTLY spec the row takes the whole offered width, not the sum of
        // the item widths.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? totalWidth : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(maxHeight + vertical, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mDataChanged) {
            fillChildren();
            // Children created here in layout have no measured size yet, so they are measured with
            // the final bounds before they are positioned.
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        if (mPendingSelection >= 0) {
            int x = 0;
            // Sums the widths of the items before the selected one. For example, items 100, 80 and
            // 120 px wide with setSelection(2) give an offset of 180. A position past the last
            // item sums all widths, and positionChildren then clamps the result.
            for (int i = 0; i < mPendingSelection && i < getChildCount(); i++) {
                x += getChildAt(i).getMeasuredWidth();
            }
            mOffsetX = x;
            mPendingSelection = -1;
        }
        positionChildren();
    }

    /**
     * Places the children side by side, shifted left by the scroll offset.
     */
    private void positionChildren() {
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
        }
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();
        // Clamps to [0, total - visible]. For example, 300 px of items in a 200 px row allows 0 to
        // 100. A row wider than its items makes total - visible negative and pins the offset to 0.
        mOffsetX = Math.max(0, Math.min(mOffsetX, total - visible));
        int x = getPaddingLeft() - mOffsetX;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, top, x + w, top + child.getMeasuredHeight());
            x += w;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only after horizontal travel beyond the slop, so taps still reach the
                // item views. The parent is then told not to take the gesture.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            // UP, CANCEL and any other action end the drag.
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                // Returning true for DOWN keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // A finger moving left (x decreasing) raises the offset and moves the items
                    // left. The int cast drops fractional pixels at each step.
                    mOffsetX += (int) (mLastX - ev.getX());
                    positionChildren();
                    invalidate();
                }
                mLastX = ev.getX();
                return true;
            default:
                mDragging = false;
                return true;
        }
    }
}
