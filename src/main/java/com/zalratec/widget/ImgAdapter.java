/*
 * Adds two kinds of state to BaseAdapter that subclasses can use. As a scroll listener it sets
 * mBusy while the list is being dragged or flung, and clears it when scrolling stops. Its
 * notifyDataSetChanged goes to an optional OnDataChangedListener instead of the normal observers;
 * GridView sets that listener to refresh its rows.
 */
package com.zalratec.widget;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class ImgAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	public boolean mBusy = false;

	public int mDefaultImgResId = 0;

	public void setDefaultImgRes(int res) {
		mDefaultImgResId = res;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			// When the list comes to rest with mHasDataUpdate set, one change notification is
			// sent. That notification follows the same listener-or-observers route as any other.
			if (mHasDataUpdate) notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public boolean mHasDataUpdate = false;

	@Override
	public void notifyDataSetChanged() {
		// When a listener is set, the registered observers are not told about the change at all.
		// The listener has to pass the refresh on itself.
		if (mDataChangedListener != null) {
			mDataChangedListener.onDataChanged();
		} else {
			super.notifyDataSetChanged();
		}
	}

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	public OnDataChangedListener mDataChangedListener = null;

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mDataChangedListener = listener;
	}
}
