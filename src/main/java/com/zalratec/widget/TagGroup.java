/*
 * A container that lays out tag views left to right and wraps to a new row when the next tag would
 * pass the usable width. onMeasure and onLayout run the same wrapping walk over the children.
 * onMeasure adds up the row heights to get the wrap-content height, and onLayout places each child
 * at its measured size. Each row is as tall as its tallest child. Tags are separated by
 * horizontalInterval and rows by verticalInterval. A tag gets the click listener that is set at
 * the moment it is added, and it reports its text through that listener.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common2.AppUtil;

import java.util.List;

public class TagGroup extends ViewGroup {
	
	public int                       verticalInterval;
	public int                       horizontalInterval;
	/**
	 * Passed to each tag when it is added; setting a new one later leaves existing tags with the
	 * old listener.
	 */
	public TagView.OnTagClickListener tagClickListener;
	
	public TagGroup(Context context) {
		this(context, null);
		init(context);
	}
	
	public TagGroup(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
		init(context);
	}
	
	public final void init(Context context) {
		// Both gaps default to 10 dp.
		verticalInterval = horizontalInterval = AppUtil.dpToPx(10.0F);
	}
	
	public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		if (count <= 0) {
			return;
		}
		
		int innerWidth = 0;
		int innerHeight = 0;
		// The usable row width, the measured width minus the left and right padding.
		int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int tempHeight = getPaddingTop();
		int tempWidth = getPaddingLeft();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// innerHeight is the tallest height seen in the current row, which decides how far
			// down the next row starts.
			if (innerHeight == 0) {
				innerHeight = child.getMeasuredHeight();
			} else {
				innerHeight = Math.max(innerHeight, child.getMeasuredHeight());
			}
			innerWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// With a usable width of 300, gaps of 10 and widths 120, 120, 100: the first starts at
			// offset 0, the second at 130 (130 + 120 = 250 fits), and the third would end at 360,
			// so it wraps to a new row.
			if (tempWidth - getPaddingLeft() + innerWidth > maxWidth) {
				tempWidth = getPaddingLeft();
				tempHeight += innerHeight + verticalInterval;
				innerHeight = child.getMeasuredHeight();
			}
			// Children keep their measured sizes; only their position is decided here.
			child.layout(tempWidth, tempHeight, tempWidth + innerWidth, tempHeight + childHeight);
			tempWidth += innerWidth + horizontalInterval;
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int innerHeight = 0;
		int tempWidth = 0;
		int tempHeight = 0;
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int maxWidth = width - getPaddingLeft() - getPaddingRight();
		
		// Children are measured with this view's own specs, so their sizes are known before the
		// walk.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (innerHeight == 0) {
				innerHeight = child.getMeasuredHeight();
			} else {
				innerHeight = Math.max(innerHeight, child.getMeasuredHeight());
			}
			tempWidth += child.getMeasuredWidth() + horizontalInterval;
			// tempWidth carries a trailing gap after each child; subtracting it before the check
			// lets the last tag in a row reach the edge exactly.
			if (tempWidth - horizontalInterval > maxWidth) {
				tempWidth = child.getMeasuredWidth() + horizontalInterval;
				tempHeight += innerHeight + verticalInterval;
				innerHeight = child.getMeasuredHeight();
			}
		}
		// The loop only adds a row's height when it wraps, so the last row is added here.
		tempHeight += innerHeight;
		
		if (childCount == 0) {
			setMeasuredDimension(0, 0);
		} else if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			setMeasuredDimension(width, tempHeight + getPaddingTop() + getPaddingBottom());
		} else {
			setMeasuredDimension(width, height);
		}
	}
	
	public void addTag(String str){
		TagView tagView = new TagView(getContext(),str);
		tagView.setTagClickListener(tagClickListener);
		addView(tagView);
	}
	
	
	public void addTags(String...tags){
		for (String str : tags){
			addTag(str);
		}
	}
	
	public void removeAllTags(){
		removeAllViews();
		postInvalidate();
	}
	
	public TagView.OnTagClickListener getTagClickListener(){
		return tagClickListener;
	}
	
	public void setTagClickListener(TagView.OnTagClickListener listener){
		this.tagClickListener=listener;
	}
	
	public void setHorizontalInterval(int interval){
		this.horizontalInterval=interval;
	}
	
	public void setVerticalInterval(int interval){
		this.verticalInterval=interval;
	}
	
	public void addStyledTags(List<String> tags, float textSize, int textColor, int backgroundResId, int horizontalPadding, int verticalPadding){
		for (String str : tags){
			TagView v=new TagView(getContext(),str,textSize,textColor,backgroundResId,horizontalPadding,verticalPadding);
			v.setTagClickListener(tagClickListener);
			addView(v);
		}
	}
	
	public void setTags(String...tags){
		// Replaces all current tags with the given ones.
		removeAllTags();
		addTags(tags);
	}
	
	public static class TagView extends TextView{
		
		public OnTagClickListener tagClickListener;
		public CharSequence tagText;
		
		public TagView(Context context,String text){
			super(context);
			setText(text);
			init(context);
		}
		
		
		public final void init(Context context) {
			// The text is captured once here and reported on click; setTagText changes what is
			// reported, but a later setText does not.
			tagText=getText();
			setGravity(Gravity.CENTER);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tagClickListener != null){
						tagClickListener.onTagClick(String.valueOf(tagText));
					}
				}
			});
		}

		public TagView(Context context, String text, float textSize, int textColor, int backgroundResId, int horizontalPadding, int verticalPadding){
			super(context);
			setText(text);
			// The text size is in pixels.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			setTextColor(textColor);
			setBackgroundResource(backgroundResId);
			setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			init(context);
		}
		
		public OnTagClickListener getTagClickListener(){
			return tagClickListener;
		}
		
		public void setTagClickListener(OnTagClickListener tagClickListener) {
			this.tagClickListener = tagClickListener;
		}
		
		public CharSequence getTagText() {
			return tagText;
		}
		
		public void setTagText(CharSequence text) {
			this.tagText = text;
		}
		
		public static interface OnTagClickListener{
			void onTagClick(String tag);
		}
		
	}
	
	
}
