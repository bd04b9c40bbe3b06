/*
 * ImageButton that slides itself down out of place and back. listenTo installs a
 * DirectionScrollListener on a list, which calls hide and show as the scroll direction changes. A
 * callback set before or after listenTo is handed on to that listener.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * Round button floating over a list. listenTo makes it slide out while the list scrolls down and
 * come back when it scrolls up; the list's scroll events also reach the callback set before.
 */
public class FloatingActionButton extends ImageButton {

    private DirectionScrollListener.OnScrollListenerCallBack mCallBack;
    private DirectionScrollListener mListener;
    /**
     * Guards hide and show so that a repeated call in the same state does not restart the
     * animation.
     */
    private boolean mHidden;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListenerCallBack(DirectionScrollListener.OnScrollListenerCallBack callBack) {
        mCallBack = callBack;
        if (mListener != null) {
            mListener.setCallBack(callBack);
        }
    }

    public void listenTo(AbsListView listView) {
        mListener = new DirectionScrollListener(this);
        mListener.setCallBack(mCallBack);
        // Replaces any scroll listener the list already had, so from here on its events reach only
        // the callback.
        listView.setOnScrollListener(mListener);
    }

    public void hide() {
        if (!mHidden) {
            mHidden = true;
            // Moves by its height plus its bottom margin. For example, 56 px tall with a 16 px
            // margin slides 72 px down, so the margin gap is covered too.
            int distance = getHeight();
            if (getLayoutParams() instanceof MarginLayoutParams) {
                distance += ((MarginLayoutParams) getLayoutParams()).bottomMargin;
            }
            animate().translationY(distance).setDuration(200).start();
        }
    }

    public void show() {
        if (mHidden) {
            mHidden = false;
            animate().translationY(0).setDuration(200).start();
        }
    }
}
