/*
 * Handles touches for the reader view that turns pages without animation. A gesture is a swipe if
 * the finger moves past the touch slop on either axis; on release, the horizontal direction
 * chooses the previous or next page. A short touch that ends within the slop radius is a tap and
 * is routed by screen zone to a page turn or the menu. The only state is the DOWN position and the
 * dragging flag, which UP and CANCEL reset.
 */
package app.reader.ui;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.view.NoneReaderView;

import app.util.ScreenUtils;

public class NoneTouchHandler {

    public NoneReaderView readerView;
    /**
     * The square of the scaled touch slop; on UP it is compared with the squared distance from the
     * DOWN point to tell a tap from a tiny movement.
     */
    public int touchSlopSquared;

    public int downX;
    public int downY;
    public boolean dragging;


    public NoneTouchHandler(NoneReaderView readerView) {
        this.readerView = readerView;
        ViewConfiguration config = ViewConfiguration.get(this.readerView.getContext());
        int touchSlop = config.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }

    /**
     * Every event is consumed (returns true), so the view keeps receiving the whole gesture from
     * DOWN to UP or CANCEL.
     */
    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                ViewConfiguration config = ViewConfiguration.get(readerView.getContext());
                int touchSlop = config.getScaledTouchSlop();
                // For example, with a slop of 24 a vertical move of 30 px also counts as a drag;
                // on release it still turns a page, chosen only by the x position.
                boolean sloppyDrag = (Math.abs(downX - x) > touchSlop) | (Math.abs(downY - y) > touchSlop);
                if (!dragging && sloppyDrag) {
                    dragging = true;
                    onDragStart(downX, downY);
                } else if (dragging) {
                    onDragMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag always turns a page on release. A non-drag is a tap only if the release
                // is within the slop radius, so movement that ends just beyond it does nothing.
                if (dragging) {
                    flipPage(x,y);
                } else if (!dragging && (x - downX) * (x - downX) + (y - downY) * (y - downY) < touchSlopSquared) {
                    handleTap(event);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL only clears the drag flag; no page is turned.
                dragging = false;
                break;
        }
        return true;
    }

    /**
     * Direction is judged only by horizontal movement; a release exactly at downX counts as
     * nextPage.
     */
    public final void flipPage(int x, int y){
        if(x>downX){
             readerView.pageController.prevPage();
        }
        else {
            readerView.pageController.nextPage();
        }
    }

    // 无翻页动画，拖动时不做处理
    public final void onDragStart(int x, int y) {
    }

    public final void onDragMove(int x,int y){
    }

    /**
     * The zone layout is the same as in HorizontalTouchHandler.handleTap. Taps in the upper-left
     * band or on the left side go back, taps on the bottom or right go forward, and anything else
     * opens the menu unless the listener reports the menu as interceptable.
     */
    public final void handleTap(MotionEvent event) {
        if (readerView.menuRequestListener != null && readerView.menuRequestListener.isMenuInterceptable()) {
            return;
        }
        DisplayMetrics metrics = ScreenUtils.getRealDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int left = 0;
        int top = 0;
        // The rects are built from the full real display size; for example, a 1080x1920 display
        // gives a top zone from (0,0) to (720,320).
        int top_width = 2 * (width / 3);
        int top_height = height / 6;

        int left_left = 0;
        int left_top = (height / 6) + 1;
        int left_width = width / 3;
        int left_height = height;

        int bottom_left = width / 3 + 1;
        int bottom_top = height - height / 6;
        int bottom_width = width;
        int bottom_height = height;

        int right_left = 2 * (width / 3) + 1;
        int right_top = 0;
        int right_width = width;
        int right_height = height - height / 6 + 1;

        Rect rect_top = new Rect(left,top,top_width,top_height);
        Rect rect_left = new Rect(left_left,left_top,left_width,left_height);
        Rect rect_bottom = new Rect(bottom_left, bottom_top, bottom_width, bottom_height);
        Rect rect_right = new Rect(right_left, right_top, right_width, right_height);

        float x = event.getX();
        float y = event.getY();
        //根据点击区域，执行对应的翻页或者呼出菜单事件
        if (rect_top.contains((int)x, (int)y)) {
            //上边
            if (readerView.pageController != null)
                readerView.pageController.prevPage();

        } else if (rect_left.contains((int)x, (int)y)) {
            //左边
            if (readerView.pageController != null)
                readerView.pageController.prevPage();

        } else if (rect_bottom.contains((int)x, (int)y)) {
            //下边
            if (readerView.pageController != null)
                readerView.pageController.nextPage();
        } else if (rect_right.contains((int)x, (int)y)) {
            //右边
            if (readerView.pageController != null)
                readerView.pageController.nextPage();
        } else {
            //中间
            if (readerView.menuRequestListener != null) {
                readerView.menuRequestListener.onMenuRequest(BaseReadViewActivity.OnMenuRequestListener.MenuPannelType.Menu);
            }
        }
    }

}
