/*
 * Draws a view border as stroked lines on chosen sides, or as one rounded outline, from the values
 * setBorder keeps in fields. draw reads those fields on each pass and builds a fresh Paint, so
 * setBorder must run first with a non-null position array, because Arrays.asList rejects null.
 */
package com.rentalio.umasou.app.widget;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;

import java.util.Arrays;
import java.util.List;

public class BorderDrawable extends ShapeDrawable {

	private String style;
	private String[] position;
	private float width;
	private int color;
	private int radius;
	
	/**
	 * Only stores the values and does not redraw. draw matches the side names "left", "top",
	 * "right", "bottom" and "all"; it ignores any other name.
	 */
	public void setBorder(String style, String[] position, float width, int color, int radius){
		this.style = style;
		this.position = position;
		this.width = width;
		this.color = color;
		this.radius = radius;
	}
	
	
	
	@Override
	public void draw(Canvas canvas) {
		Paint mPaint  = new Paint();   
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Paint.Style.STROKE);
		// Any other style, null included, gives a solid stroke; "dotted" gives 10-pixel dashes
		// with 10-pixel gaps.
		if(style != null && style.equals("dotted")){
			mPaint.setPathEffect(new DashPathEffect(new float[]{10,10}, 0));   
		}
		List<String> posLlist = Arrays.asList(position);
		if(posLlist.contains("left")){
			Path mPath = new Path();
			mPath.moveTo(0,  0);  
			mPath.lineTo(0, getBounds().height());
			canvas.drawPath(mPath, mPaint);
		}
		if(posLlist.contains("top")){
			Path mPath = new Path();
			mPath.moveTo(0,  0);  
			mPath.lineTo(getBounds().width(), 0);
			canvas.drawPath(mPath, mPaint);
		}
		if(posLlist.contains("right")){
			Path mPath = new Path();
			// The right and bottom lines are pulled in by the stroke width: bounds 200 wide with
			// width 4 put the right line at x=196.
			mPath.moveTo(getBounds().width()-width,  0);  
			mPath.lineTo(getBounds().width()-width, getBounds().height());
			canvas.drawPath(mPath, mPaint);
		}
		if(posLlist.contains("bottom")){
			Path mPath = new Path();
			mPath.moveTo(0,  getBounds().height()-width);  
			mPath.lineTo(getBounds().width(), getBounds().height()-width);
			canvas.drawPath(mPath, mPaint);
		}
		if(posLlist.contains("all")){
			 canvas.drawRoundRect(new RectF(0, 0,getBounds().width(),getBounds().height()), radius, radius, mPaint);
		}
		
		
		
	}

}
