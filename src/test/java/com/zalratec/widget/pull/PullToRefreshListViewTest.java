/*
 * Drives PullToRefreshListView with synthetic touch sequences and records which listener fires, in
 * order, in one list. The list is filled with three rows in BOTH mode: a drag down, a drag up and
 * a tap below the rows must give "down", "up" and "blank" respectively. After each gesture, and
 * after each onRefreshComplete, the main looper is advanced so that scroll animations finish
 * before scrollY and the footer label are checked.
 */
package com.zalratec.widget.pull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.shuqi.contq4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The vertical reader's list: pulls at both ends tell which end, taps below the rows are reported. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    /**
     * One DOWN, ten MOVEs 20 ms apart stepping evenly from y0 to y1, then UP at 220 ms, all at x =
     * 100. For example, 20 to 300 moves through 48, 76 and so on up to 300.
     */
    private static void finger(PullToRefreshListView view, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100,
                    y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, y1, 0));
        // Robolectric's main looper runs only when told to, so 300 ms of its clock are advanced to
        // let posted animations complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void bothEndsPullToTheirOwnCallbackAndTapsBelowTheRowsAreReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity);
        activity.setContentView(view);
        List<String> calls = new ArrayList<>();
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> v) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> v) {
                calls.add("up");
            }
        });
        // BOTH is needed for the pull-up gesture to reach onPullUpToRefresh as well.
        view.setMode(PullToRefreshBase.Mode.BOTH);
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"一", "二", "三"}));
        view.setOnTouchInvalidPositionListener(v -> calls.add("blank"));
        // Runs pending main-thread work so the list is laid out before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();

        finger(view, 20, 300);
        assertEquals("[down]", calls.toString());
        // While refreshing, the view holds scrolled up by one loading-layout size, keeping the
        // header visible.
        assertEquals(-view.loadingLayoutSize, view.getScrollY());
        view.onRefreshComplete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, view.getScrollY());

        finger(view, 380, 100);
        assertEquals("[down, up]", calls.toString());
        // A pull from the bottom holds the view scrolled by a positive loading-layout size, and
        // the footer shows the refreshing label until onRefreshComplete resets it to the pull
        // label.
        assertEquals(view.loadingLayoutSize, view.getScrollY());
        assertEquals(activity.getString(R.string.pull_to_refresh_from_bottom_refreshing_label),
                view.footerLayout.textView.getText().toString());
        view.onRefreshComplete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, view.getScrollY());
        assertEquals(activity.getString(R.string.pull_to_refresh_from_bottom_pull_label),
                view.footerLayout.textView.getText().toString());

        // With y0 equal to y1 the finger never moves, so this is a tap at y 390, below the three
        // rows.
        finger(view, 390, 390);
        assertEquals("[down, up, blank]", calls.toString());
        assertTrue(!view.h());
    }
}
