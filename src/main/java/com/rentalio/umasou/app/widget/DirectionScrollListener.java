/*
 * Works out the scroll direction by comparing the first visible item's index and top pixel offset
 * with the values saved at the previous onScroll. It then hides or shows the FloatingActionButton.
 * Both scroll callbacks are passed on unchanged to an optional OnScrollListenerCallBack.
 */
package com.rentalio.umasou.app.widget;

import android.view.View;
import android.widget.AbsListView;

/**
 * Scroll listener that shows the floating button when the list moves back up and hides it while
 * the list moves on down. Both scroll callbacks are passed on to the callback.
 */
public class DirectionScrollListener implements AbsListView.OnScrollListener {

    public interface OnScrollListenerCallBack {
        void onScrollStateChangedCallBack(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private final FloatingActionButton mButton;
    private OnScrollListenerCallBack mCallBack;
    /**
     * Index and top of the first visible child seen at the previous onScroll. Both start at 0, so
     * the first call compares against item 0 at top 0.
     */
    private int mLastFirst;
    private int mLastTop;

    public DirectionScrollListener(FloatingActionButton button) {
        mButton = button;
    }

    public void setCallBack(OnScrollListenerCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mCallBack != null) {
            mCallBack.onScrollStateChangedCallBack(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        int top = first == null ? 0 : first.getTop();
        // Moving down means a later first item, or the same item with its top further up. For
        // example, item 3 at top -10 after item 3 at top -4 hides the button.
        if (firstVisibleItem > mLastFirst || (firstVisibleItem == mLastFirst && top < mLastTop)) {
            mButton.hide();
        } else if (firstVisibleItem < mLastFirst || top > mLastTop) {
            mButton.show();
        }
        mLastFirst = firstVisibleItem;
        mLastTop = top;
        if (mCallBack != null) {
            mCallBack.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
