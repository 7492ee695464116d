/*
 * Puts an InternalListView, a ListView that also reports taps on empty space, inside the pull
 * container and passes the list calls through. The edge tests reuse PullToRefreshListGridView's
 * static ones. setOnTouchInvalidPositionListener casts the inner view, so it relies on
 * createRefreshableView returning InternalListView.
 */
package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView, with the list calls the callers make passed through.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListView createRefreshableView(Context context, AttributeSet attrs) {
        // Must stay an InternalListView, or the cast in setOnTouchInvalidPositionListener throws
        // ClassCastException.
        ListView listView = new InternalListView(context, attrs);
        // The layout's id stays with this container.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public boolean isReadyForPullStart() {
        return PullToRefreshListGridView.isAtStart(refreshableView);
    }

    @Override
    public boolean isReadyForPullEnd() {
        return PullToRefreshListGridView.isAtEnd(refreshableView);
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        refreshableView.setOnScrollListener(listener);
    }

    public void setSelection(int position) {
        refreshableView.setSelection(position);
    }

    /**
     * The listener gets a tap that lands on no row, e.g. below the last line.
     */
    public void setOnTouchInvalidPositionListener(View.OnClickListener listener) {
        ((InternalListView) refreshableView).invalidPositionListener = listener;
    }

    public static class InternalListView extends ListView {

        /**
         * Null means taps on empty space are not reported.
         */
        public View.OnClickListener invalidPositionListener = null;
        /**
         * Down point, compared with the up point to tell a tap from a drag.
         */
        public float downX, downY;
        public int touchSlop;

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // The up counts only if the finger moved less than the slop on both axes and
                    // lands on no row. Example: with a slop of 24px, a 5px by 3px move that ends
                    // below the last row calls the listener.
                    if (invalidPositionListener != null
                            && Math.abs(ev.getX() - downX) < touchSlop
                            && Math.abs(ev.getY() - downY) < touchSlop
                            && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
                        // Runs before the list's own handling of the same up, which still happens
                        // below.
                        invalidPositionListener.onClick(this);
                    }
                    break;
            }
            // Every event still reaches ListView, so scrolling and row clicks work as usual, and
            // its result is returned unchanged.
            return super.onTouchEvent(ev);
        }
    }
}
