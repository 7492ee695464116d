/*
 * Draws an optional drawable, such as a badge, near the right edge of a TextView and centred
 * vertically. It is painted before the text, so the text draws over it. An indicatorDrawable is
 * needed whenever indicator is true.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import app.common2.AppUtil;

public class IndicatorTextView extends TextView {

	public boolean indicator = false;
	public Drawable indicatorDrawable = null;

	public IndicatorTextView(Context context) {
		super(context);
	}

	public IndicatorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIndicator(boolean showIndicator,Drawable indicatorDrawable) {
		indicator = showIndicator;
		this.indicatorDrawable = indicatorDrawable;
	}
	
	public boolean getIndicator() {
		return indicator;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (indicator) {
			int height = getMeasuredHeight();
			int width = getMeasuredWidth();
			int height2 = indicatorDrawable.getIntrinsicHeight();
			int width2 = indicatorDrawable.getIntrinsicWidth();
			// Places the drawable 15dp in from the right edge. For example, with a 300px view, a
			// 20px drawable and 15dp equal to 30px, left is 300 - 20 - 30 = 250.
			int left = width - width2 - AppUtil.dpToPx(15.0F);
			// Centres the drawable vertically, then moves it down by 1px.
			int top = (height - height2) / 2 + 1;
			indicatorDrawable.setBounds(left, top, left + width2, top + height2);
			indicatorDrawable.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
