/*
 * TextView that measures its text as a normal horizontal line with the width and height specs
 * swapped and reports the swapped size. It then draws its layout rotated 90 degrees clockwise, so
 * the text reads top to bottom.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView turned a quarter clockwise, so a run of Latin letters or digits reads top to bottom
 * inside a VerticalTextLayout.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measured as a horizontal line, then width and height are swapped
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        // Moves to the right edge before turning clockwise, so the first line of text lands along
        // the right side. The padding translate after it works in the rotated frame.
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
