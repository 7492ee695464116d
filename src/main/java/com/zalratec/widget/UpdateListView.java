/*
 * A list that shows a loading footer and asks its refresh listener for more data when scrolling
 * stops at the last row. It installs itself as its own scroll listener and keeps the caller's
 * listener on the side. onScroll is always forwarded to the caller, and a state change is
 * forwarded unless it starts a load. hideMoreView hides the footer again and clears the bottom
 * flag.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.log.LogHelper;
import app.util.ScreenUtils;

import com.shuqi.contq4.R;

public class UpdateListView extends ListView implements AbsListView.OnScrollListener {

	public TextView moreView;
	public Context context;
	public OnScrollListener scrollListener;
	public OnRefreshListener refreshListener;
	public static final String TAG = UpdateListView.class.getName();

	public boolean atBottom;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public UpdateListView(Context context) {
		super(context);
		init(context);
	}

	public UpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public final void init(Context context) {
		// The overridden setter below only stores a listener, so this super call is what installs
		// this view as the list's scroll listener.
		super.setOnScrollListener(this);
		this.context = context;
		moreView = new TextView(context);
		moreView.setText(this.context.getString(R.string.label_loading));
		moreView.setWidth(LayoutParams.MATCH_PARENT);
		int padding = ScreenUtils.dpToPx(10.0F);
		moreView.setPadding(padding, padding, padding, padding);
		moreView.setGravity(Gravity.CENTER);
		moreView.setVisibility(View.GONE);
		moreView.setTag("MoreView");
		// Once a footer is added, the list wraps its adapter in a HeaderViewListAdapter, which is
		// the type getWrappedAdapter casts to.
		addFooterView(moreView);
		atBottom = false;
	}

	public void hideMoreView() {
		moreView.setVisibility(View.GONE);
		atBottom = false;
	}

	public TextView getMoreView() {
		return moreView;
	}

	public ListAdapter getWrappedAdapter() {
		return ((HeaderViewListAdapter) super.getAdapter()).getWrappedAdapter();
	}

	@Override
	public void setOnScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer row; for example, 5 + 10 == 15 means the footer's row
		// is on screen.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// at list bottom
			atBottom = true;
		} else {
			atBottom = false;
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When this triggers a load, the caller's listener is not told about that idle state
		// change.
		if (atBottom && scrollState == SCROLL_STATE_IDLE) {
			LogHelper.debug(TAG, "拉到最底部");
			showMoreAndRefresh();
		} else if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public final void showMoreAndRefresh() {
		// Without a refresh listener the footer stays hidden and nothing loads.
		if (refreshListener != null) {
			moreView.setVisibility(View.VISIBLE);
			refreshListener.onRefresh();
		}
	}
}
