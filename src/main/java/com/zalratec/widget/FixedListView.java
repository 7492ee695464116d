/*
 * Builds one child view per adapter item inside a plain LinearLayout, with no scrolling and no
 * view recycling. The AdapterObserver registered by setAdapter calls fillViews on every change,
 * and fillViews throws away all children and inflates them again. Each child gets its own click
 * listener, which reports the item index to itemClickListener. onMeasure can force a fixed height
 * through maxViewHeight.
 */
package com.zalratec.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class FixedListView extends LinearLayout {

	public ListAdapter adapter;
	public ItemClickListener itemClickListener;
	/**
	 * One shared observer instance. It is registered on the current adapter and unregistered from
	 * an adapter that is being replaced, and both of its callbacks rebuild every child.
	 */
	public AdapterObserver adapterObserver = new AdapterObserver();
	/**
	 * A value of zero or less leaves measurement to LinearLayout, and -1 is the starting value. A
	 * positive value is a pixel height that onMeasure forces.
	 */
	public int maxViewHeight = -1;

	public interface ItemClickListener {
		void onItemClick(View clickedView, int index);
	}

	public class AdapterObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	}

	public FixedListView(Context context) {
		super(context);
		fillViews();
	}

	public void fillViews() {
		// Every rebuild starts from an empty layout, so old children never survive a change. With
		// no adapter, or an adapter with zero items, the layout stays empty.
		removeAllViews();
		if (adapter == null) {
			return;
		}
		try {
			for (int i = 0; i < adapter.getCount(); i++) {
				// A null convertView asks the adapter to create a new view each time, because
				// views that were removed are not handed back for reuse.
				View view = adapter.getView(i, null, this);
				// The listener captures a final copy of the index. The copy stays correct because
				// any data change rebuilds all children and their listeners.
				final int position = i;
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (itemClickListener != null) {
							itemClickListener.onItemClick(arg0, position);
						}
					}
				});
				addView(view);
			}
		} finally {
			// The redraw is requested in finally, so it is still requested if getView throws
			// partway through and leaves only some children added.
			postInvalidate();
		}

	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public int getMaxHeight() {
		// Assumes every child is as tall as the first one. With 3 children and a first child
		// measured at 40px the result is 120. With no children the result is 0.
		return (getChildCount() > 0 ? (getChildAt(0).getMeasuredHeight() * getChildCount()) : 0);
	}

	public void setAdapter(ListAdapter adapter) {
		// Stops the old adapter from notifying this view before the new adapter is stored.
		if (this.adapter != null && this.adapter != adapter) {
			this.adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(adapterObserver);
		fillViews();
	}

	public void setMaxViewHeight(int maxViewHeight) {
		if (this.maxViewHeight != maxViewHeight) {
			this.maxViewHeight = maxViewHeight;
		}
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillViews();
	}

	public FixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fillViews();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (maxViewHeight > 0) {
			// A second measure pass keeps the width spec and replaces the height with an EXACTLY
			// spec of maxViewHeight. The layout therefore takes that height whatever its children
			// need.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxViewHeight, MeasureSpec.EXACTLY));
		}

	}
}
