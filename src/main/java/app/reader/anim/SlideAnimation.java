/*
 * Draws the slide page turn on every frame. Both page bitmaps are drawn side by side, shifted by
 * the horizontal drag, with the target page on the side it enters from.
 */
package app.reader.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zalratec.animation.AnimationProvider;
import com.zalratec.view.HorizontalReaderView;

import app.anim.BitmapProvider;

/**
 * 默认的滑动翻页: 当前页与目标页一起随 x 偏移左右平移.
 */
public class SlideAnimation extends AnimationProvider {

    public Paint paint = new Paint();

    public SlideAnimation(BitmapProvider bitmaps) {
        super(bitmaps);
    }

    @Override
    public void drawAnimation(Canvas canvas) {
        // The shift is clamped to one page width. Example: width 1080, start 900, current 100
        // gives dx -800, so the current page is drawn at -800 and the next page at 280.
        int dx = Math.max(-viewWidth, Math.min(viewWidth, currentX - startX));
        Bitmap current = getCurrentBitmap();
        Bitmap target = getTargetBitmap();
        if (direction == HorizontalReaderView.Direction.leftToRight) {
            // 上一页从左边滑入
            canvas.drawBitmap(target, dx - viewWidth, 0, paint);
            canvas.drawBitmap(current, dx, 0, paint);
        } else {
            // 当前页向左滑出, 下一页跟在右边
            canvas.drawBitmap(current, dx, 0, paint);
            canvas.drawBitmap(target, dx + viewWidth, 0, paint);
        }
    }
}
