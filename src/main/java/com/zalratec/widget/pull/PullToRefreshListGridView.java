/*
 * Puts the GridView inside the pull container and answers the two edge tests; the list calls pass
 * straight through to the inner view. isAtStart and isAtEnd are static and work on any
 * AbsListView, and PullToRefreshListView reuses them.
 */
package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.zalratec.widget.GridView;

/**
 * PullToRefreshBase around the row-based com.zalratec.widget.GridView (the bookshelf grid/list).
 */
public class PullToRefreshListGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshListGridView(Context context) {
        super(context);
    }

    public PullToRefreshListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public GridView createRefreshableView(Context context, AttributeSet attrs) {
        // The same attrs are given to both the container and the inner view, so the grid reads its
        // own attributes from the layout element.
        GridView gridView = new GridView(context, attrs);
        // The layout's id stays with this container.
        gridView.setId(android.R.id.list);
        return gridView;
    }

    @Override
    public boolean isReadyForPullStart() {
        return isAtStart(refreshableView);
    }

    @Override
    public boolean isReadyForPullEnd() {
        return isAtEnd(refreshableView);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    /** The adapter the list holds (the row adapter, possibly wrapped for headers). */
    public ListAdapter getAdpter() {
        return refreshableView.getAdapter();
    }

    public void setNumColumns(int numColumns) {
        refreshableView.setNumColumns(numColumns);
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setSelection(int position) {
        refreshableView.setSelection(position);
    }

    /** True when the list shows its first row from the top (or has none). */
    public static boolean isAtStart(AbsListView list) {
        Adapter adapter = list.getAdapter();
        // With no adapter or no rows, both ends count as free, so an empty list can still be
        // pulled.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // Position 0 can be visible while partly scrolled off; its top is compared with the
        // padding. Example: paddingTop 10 and a child top of 10 is at the start, while a top of -5
        // is not.
        if (list.getFirstVisiblePosition() == 0) {
            View first = list.getChildAt(0);
            // No child is laid out yet: not at the start.
            return first != null && first.getTop() >= list.getPaddingTop();
        }
        return false;
    }

    /** True when the list shows its last row to the bottom (or has none). */
    public static boolean isAtEnd(AbsListView list) {
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastIndex = adapter.getCount() - 1;
        if (list.getLastVisiblePosition() >= lastIndex) {
            View last = list.getChildAt(list.getChildCount() - 1);
            // The last row must end inside the padded height. Example: height 800 with no padding
            // is at the end for a bottom of 800 but not for 820. A null child, when none is laid
            // out, gives false.
            return last != null && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
        }
        return false;
    }
}
