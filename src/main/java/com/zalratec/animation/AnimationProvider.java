/*
 * Tracks the state of a page turn, whether dragged by touch or animated, and leaves the drawing to
 * subclasses through drawAnimation. A drag runs startManualScrolling, then scrollTo on each move,
 * then finishManualScrolling, which chooses a turn or a revert and switches to an animated mode.
 * startAnimatedScrolling enters an animated mode directly. doStep is then called once per frame
 * until it reaches its target and calls terminate, after which getPageToScrollTo reads the saved
 * lastMode.
 */
package com.zalratec.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewConfiguration;

import com.zalratec.ReaderApplication;
import com.zalratec.view.HorizontalReaderView;

import app.anim.BitmapProvider;

/**
 * 翻页动画的基类: 记录拖拽/自动翻页的状态与坐标, 子类负责绘制.
 * <p>
 * Forward 模式下 currentX 向左移动, Backward 模式下向右移动; 动画结束后由
 * {@link #getPageToScrollTo()} 根据方向和结束前的模式决定停在哪一页.
 * 默认实现即水平滑动翻页所用的直线移动.
 */
public abstract class AnimationProvider {

    /**
     * Auto is true only for the two animated modes. doStep moves only while it is true, and
     * startAnimatedScrolling refuses to restart while it is true.
     */
    public enum Mode {
        NoScrolling(false),
        ManualScrolling(false),
        AnimatedScrollingForward(true),
        AnimatedScrollingBackward(true);

        public final boolean Auto;

        Mode(boolean auto) {
            Auto = auto;
        }
    }

    public int viewWidth;
    public int viewHeight;
    public int startX;
    public int startY;
    public int currentX;
    public int currentY;
    public HorizontalReaderView.Direction direction;
    // 每一步移动的像素数
    public float scrollVelocity;
    // 自动翻页每步移动 viewWidth / speedDivisor
    public int speedDivisor = 20;

    public final BitmapProvider bitmaps;

    private Mode mode = Mode.NoScrolling;
    // 最近一次 terminate 之前的模式
    private Mode lastMode = Mode.NoScrolling;

    public AnimationProvider(BitmapProvider bitmaps) {
        this.bitmaps = bitmaps;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getLastMode() {
        return lastMode;
    }

    /**
     * The finishing mode is saved into lastMode before mode is cleared, so getPageToScrollTo can
     * still tell a completed turn from a reverted one once mode is NoScrolling.
     */
    public void terminate() {
        lastMode = mode;
        mode = Mode.NoScrolling;
        scrollVelocity = 0;
    }

    public boolean inProgress() {
        return mode != Mode.NoScrolling;
    }

    public void setup(HorizontalReaderView.Direction direction, int width, int height) {
        this.direction = direction;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void draw(Canvas canvas) {
        drawAnimation(canvas);
    }

    public abstract void drawAnimation(Canvas canvas);

    /**
     * 开始一次自动翻页. pageIndex 决定方向: next 向左翻, previous 向右翻.
     */
    public void startAnimatedScrolling(HorizontalReaderView.PageIndex pageIndex, int x, int y, int speed) {
        // An animation that is already running is left alone rather than restarted from the new
        // point.
        if (mode.Auto) {
            return;
        }
        // Any manual drag is cleared first, and its mode is recorded as lastMode, before the
        // direction and mode are replaced.
        terminate();
        direction = pageIndex == HorizontalReaderView.PageIndex.next
                ? HorizontalReaderView.Direction.rightToLeft : HorizontalReaderView.Direction.leftToRight;
        // The mode follows the direction just set: next gives rightToLeft and so
        // AnimatedScrollingForward, and anything else gives leftToRight and so
        // AnimatedScrollingBackward.
        setMode(getDirectionScrollMode());
        setupAutoScrolling(x, y);
        onDirectionChanged();
        startAutoScrolling(speed);
    }

    public void startManualScrolling(int x, int y) {
        setMode(Mode.ManualScrolling);
        startX = currentX = x;
        startY = currentY = y;
    }

    public void scrollTo(int x, int y) {
        if (mode != Mode.ManualScrolling) {
            return;
        }
        currentX = x;
        currentY = y;
        // A point exactly at startX counts as rightToLeft. onDirectionChanged fires only when the
        // side changes, for example when a drag goes right past the origin and then back.
        HorizontalReaderView.Direction newDirection = x > startX
                ? HorizontalReaderView.Direction.leftToRight : HorizontalReaderView.Direction.rightToLeft;
        if (newDirection != direction) {
            direction = newDirection;
            onDirectionChanged();
        }
    }

    /**
     * 松手后: 快速滑动或拖过阈值则完成翻页, 否则退回当前页.
     */
    public void finishManualScrolling(int x, int y, int speed, float velocity) {
        if (mode != Mode.ManualScrolling) {
            return;
        }
        currentX = x;
        currentY = y;
        // The turn mode continues the drag's direction. The back mode runs the other way, so
        // doStep brings currentX back to startX.
        Mode turnMode = getDirectionScrollMode();
        Mode backMode = turnMode == Mode.AnimatedScrollingForward
                ? Mode.AnimatedScrollingBackward : Mode.AnimatedScrollingForward;
        boolean turn;
        // velocity < 0 is paired with the Forward mode. For a Forward drag, a negative fling turns
        // the page and a positive fling reverts it, however far the drag went.
        if (isFling(velocity)) {
            // 甩动方向与拖拽方向一致才翻页
            turn = (velocity < 0) == (turnMode == Mode.AnimatedScrollingForward);
        } else {
            // Without a fling, the drag must be mostly horizontal and longer than a quarter of the
            // width, using integer division. With viewWidth 1080, a 271 px drag turns and a 270 px
            // drag reverts.
            turn = isMovingAlongDirection() && Math.abs(x - startX) > viewWidth / 4;
        }
        setMode(turn ? turnMode : backMode);
        startAutoScrolling(speed);
    }

    public Mode getDirectionScrollMode() {
        if (direction == HorizontalReaderView.Direction.rightToLeft
                || direction == HorizontalReaderView.Direction.up) {
            return Mode.AnimatedScrollingForward;
        }
        return Mode.AnimatedScrollingBackward;
    }

    public boolean isMovingAlongDirection() {
        return Math.abs(currentX - startX) >= Math.abs(currentY - startY);
    }

    public void onDirectionChanged() {
    }

    public boolean isFling(Float velocity) {
        return Math.abs(velocity) > ViewConfiguration.get(ReaderApplication.getAppContext())
                .getScaledMinimumFlingVelocity();
    }

    public void setupAutoScrolling(Integer x, Integer y) {
        startX = currentX = x;
        startY = currentY = y;
    }

    public void startAutoScrolling(int speed) {
        // The step is computed in float arithmetic. viewWidth 1080, speed 1 and speedDivisor 20
        // give 54 px per doStep call.
        scrollVelocity = (float) viewWidth * speed / speedDivisor;
    }

    /**
     * 每帧移动一步; 翻页走满一屏, 退回则回到起点, 到达后结束.
     */
    public void doStep() {
        if (!mode.Auto) {
            return;
        }
        // Each step moves at least one pixel, so an animation with a fractional or zero velocity
        // still reaches its target.
        int step = Math.max(1, (int) scrollVelocity);
        if (mode == Mode.AnimatedScrollingForward) {
            // Forward after a rightToLeft drag completes the turn a full width left of startX.
            // Forward on a leftToRight drag is a revert back to startX. With startX 900 and width
            // 1080 the turn target is -180, where currentX is clamped.
            int target = direction == HorizontalReaderView.Direction.rightToLeft ? startX - viewWidth : startX;
            currentX -= step;
            if (currentX <= target) {
                currentX = target;
                terminate();
            }
        } else {
            // Mirror case: Backward on leftToRight turns to startX plus the width, and Backward on
            // rightToLeft reverts to startX.
            int target = direction == HorizontalReaderView.Direction.leftToRight ? startX + viewWidth : startX;
            currentX += step;
            if (currentX >= target) {
                currentX = target;
                terminate();
            }
        }
    }

    public HorizontalReaderView.PageIndex getPageToScrollTo() {
        return getPageToScrollTo(currentX, currentY);
    }

    public HorizontalReaderView.PageIndex getPageToScrollTo(int x, int y) {
        if (direction == null) {
            return HorizontalReaderView.PageIndex.current;
        }
        if (mode == Mode.ManualScrolling) {
            // 拖拽中按触点在起点哪一侧决定
            if (x == startX) {
                return HorizontalReaderView.PageIndex.current;
            }
            return x > startX ? HorizontalReaderView.PageIndex.previous : HorizontalReaderView.PageIndex.next;
        }
        // Outside a drag, while an animation runs, the answer depends only on direction, so during
        // a revert the target is still the neighbouring page. Only after terminate does lastMode
        // turn a revert into current. up and down fall through to current.
        switch (direction) {
            case rightToLeft:
                // 退回动画结束后停在当前页
                return mode == Mode.NoScrolling && lastMode == Mode.AnimatedScrollingBackward
                        ? HorizontalReaderView.PageIndex.current : HorizontalReaderView.PageIndex.next;
            case leftToRight:
                return mode == Mode.NoScrolling && lastMode == Mode.AnimatedScrollingForward
                        ? HorizontalReaderView.PageIndex.current : HorizontalReaderView.PageIndex.previous;
            default:
                return HorizontalReaderView.PageIndex.current;
        }
    }

    public Bitmap getCurrentBitmap() {
        return bitmaps.getBitmap(HorizontalReaderView.PageIndex.current);
    }

    public Bitmap getTargetBitmap() {
        return bitmaps.getBitmap(getPageToScrollTo());
    }
}
