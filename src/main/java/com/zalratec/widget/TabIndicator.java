/*
 * A tab strip that mirrors a ViewPager and can draw a sliding bar under the tabs. setTitle builds
 * one inflated tab per title, and tapping a tab switches the pager. onPageSelected marks the
 * matching tab as selected. All the bar logic shares indicatorRect: onLayout places it under the
 * current page once the pager and titles are set, onPageScrolled slides and resizes it, and onDraw
 * paints it when showIndicator is on. The page callbacks only run if the caller registers this
 * view as the pager's page change listener.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

import java.util.ArrayList;

public class TabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	public                  ArrayList<View>      tabViews;
	public                  ArrayList<TabTitle>  tabTitles;
	public                  ViewPager            viewPager;
	public                  int                  indicatorColor;
	public                  ColorStateList       textColors;
	public                  float                textSize;
	public                  boolean              showIndicator;
	public                  Paint                paint;
	public                  Rect                 indicatorRect;
	public                  int                  indicatorHeight;
	/**
	 * Thickness of the bar in pixels; the bar runs from this far above the bottom edge down to the
	 * bottom edge.
	 */
	public                  int                  scrollHeight = getResources().getDimensionPixelOffset(R.dimen.tabhost_scroll_height);
	/**
	 * -1 matches no orientation, so the first layout always places the bar; after that, layouts
	 * only reposition it when the orientation changes.
	 */
	public                  int                  lastOrientation = -1;
	/**
	 * Fraction of a tab's width the bar covers, centred in the tab; with the default 2/3, a 120 px
	 * tab gets an 80 px bar that starts 20 px in.
	 */
	public                  float                lineRate = 2f / 3;
	/**
	 * 0 leaves every tab weight at 1; see populateTabs.
	 */
	public                  float                oneStrRate = 0;
	
	public TabIndicator(Context context) {
		this(context, null);
	}
	
	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Attributes are read by index: 0 turns the bar on, 1 is its color (transparent by
			// default), 2 the text colors, 3 the text size in pixels.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabIndicator);
			showIndicator = typedArray.getBoolean(0, false);
			textColors = typedArray.getColorStateList(2);
			textSize = typedArray.getDimensionPixelSize(3, 0);
			indicatorColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.transparent));
			typedArray.recycle();
		}
		initPaint(context);
	}

	public final void initPaint(Context context) {
		// LinearLayout skips onDraw unless this is cleared, so without it the bar would never be
		// drawn.
		setWillNotDraw(false);
		paint = new Paint();
		// The color is copied into the paint only once, here, so later changes to indicatorColor
		// do not reach the bar.
		paint.setColor(indicatorColor);
	}

	/**
	 * rate为表示除去两个字的部分后，每个字占的权重
	 */
	public void setOneStrRateInWeight(float rate) {
		oneStrRate = rate;
	}

	public void setLineRateInWidth(float rate) {
		this.lineRate = rate;
	}
	
	@Override
	public void onPageSelected(int pos) {
		// Needs setTitle to have run first, because tabViews is built there.
		for (int i = 0; i < tabViews.size(); i++) {
			tabViews.get(i).setSelected(i == pos);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float percent, int pos1) {
		if (!showIndicator) {
			return;
		}
		// Sums the widths of the tabs before the current page; child index equals page index
		// because populateTabs adds only tabs.
		int left = 0;
		for (int i = 0; i < position; i++) {
			left += getChildAt(i).getMeasuredWidth();
		}
		int leftBottomWidth = getChildAt(position).getMeasuredWidth();
		int delta = 0;
		if (percent > 0 && position + 1 < getChildCount()) {
			int rightBottomWidth = getChildAt(position + 1).getMeasuredWidth();
			delta = rightBottomWidth - leftBottomWidth;
		} else if (percent < 0 && position > 0) {
			int rightBottomWidth = getChildAt(position - 1).getMeasuredWidth();
			delta = rightBottomWidth - leftBottomWidth;
		}
		// For widths 100, 150 and 120, position 1, percent 0.5 and lineRate 2/3: left is 100,
		// delta is -30, width is 135 and newWidth is 90, so the bar spans 197 to 287, centred
		// halfway between the tab centres 175 and 310.
		float width = (leftBottomWidth + delta * percent);
		float newWidth = lineRate * width;
		indicatorRect.left = (int) (left + (width - newWidth) / 2 + leftBottomWidth * percent);
		indicatorRect.right = (int) (indicatorRect.left + newWidth);
		// Requests onDraw; the bar keeps the top and bottom set in onLayout.
		invalidate();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int orientation = getResources().getConfiguration().orientation;
		if (indicatorHeight == 0 || lastOrientation != orientation) {
			// Without titles or a pager nothing is set, and lastOrientation stays unchanged, so
			// the next layout tries again.
			if (tabTitles != null && viewPager != null) {
				lastOrientation = orientation;
				indicatorHeight = getMeasuredHeight();
				// The bar fills the bottom scrollHeight pixels of this view's measured height.
				indicatorRect = new Rect(0, indicatorHeight - scrollHeight, 0, indicatorHeight);
				int currentItem = viewPager.getCurrentItem();
				int left2 = 0;
				for (int i = 0; i < currentItem; i++) {
					left2 += getChildAt(i).getMeasuredWidth();
				}
				float width2 = getChildAt(currentItem).getMeasuredWidth();
				float newWidth = lineRate * width2;
				indicatorRect.left = (int) (left2 + (width2 - newWidth) / 2);
				indicatorRect.right = (int) (indicatorRect.left +newWidth);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showIndicator) {
			if (indicatorRect != null) {
				canvas.drawRect(indicatorRect, paint);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Taps on any other view are ignored, and tapping the current page's tab does nothing;
		// other tabs jump to their page without smooth scrolling.
		if (tabViews.contains(v)) {
			if (viewPager != null) {
				if (!tabViews.get(viewPager.getCurrentItem()).equals(v)) {
					viewPager.setCurrentItem(tabViews.indexOf(v), false);
				}
			}
		}
	}
	
	public void setTitle(ArrayList<TabTitle> tabTitles) {
		this.tabTitles = tabTitles;
		populateTabs();
	}
	
	public final void populateTabs() {
		// The tabs of an earlier call are removed, so the child indexes stay those of the pages.
		removeAllViews();
		tabViews = new ArrayList<View>();
		if (tabTitles != null && tabTitles.size() > 0) {
			for (int i = 0; i < tabTitles.size(); i++) {
				TabTitle tabTitle = tabTitles.get(i);
				View createTabView = createTabView(tabTitle);
				tabViews.add(createTabView);
				float weight = 1;
				if (oneStrRate > 0) {
					String str = tabTitle.resId > 0 ? getContext().getString(tabTitle.resId) : tabTitle.text;
					// A title of n characters gets weight 1 + (n - 2) * oneStrRate; with a rate of
					// 0.25, four characters give 1.5 and one character gives 0.75.
					weight += (str.length() - 2) * oneStrRate;
				}
				// Width 0 with a weight makes the row width split in proportion to the weights.
				addView(createTabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
			}
			// The first tab starts selected, whatever page the pager is on.
			tabViews.get(0).setSelected(true);
		}
		// Placeholder so onDraw and onPageScrolled have a rect before onLayout places the bar.
		indicatorRect = new Rect(1,1,1,1);
	}
	
	public final View createTabView(TabTitle tabTitle) {
		// Inflated without a parent, so the layout params passed in populateTabs decide its size.
		View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tabhost_indicator, null);
		TextView textView = (TextView) tabView.findViewById(R.id.tabhost_indicator);
		if (tabTitle.resId > 0) {
			textView.setText(tabTitle.resId);
		} else {
			textView.setText(tabTitle.text);
		}
		if (textColors != null) {
			textView.setTextColor(textColors);
		}
		// 0 means no size attribute was given, which keeps the layout's own text size.
		if (textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		tabView.setOnClickListener(this);
		return tabView;
	}
	
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}
	
	/**
	 * A positive resId wins over text, both for the tab label and for the weight calculation.
	 */
	public static class TabTitle {
		public int resId;
		public String text;
		
		public TabTitle(int resId) {
			super();
			this.resId = resId;
		}
		
		public TabTitle(String title) {
			super();
			this.text = title;
		}
		
	}
}
