/*
 * Draws a page-curl turn between the current and target page bitmaps and drives both the drag and
 * the automatic finish, reading touch positions, view size, direction and mode from inherited
 * fields. While dragging, scrollTo records the finger and, on the first move, fixes a direction,
 * and resolveCorner then picks the curling corner and whether one corner or the whole bottom edge
 * follows the finger. Each frame, drawAnimation calls drawCurlFrame, which clamps the finger into
 * dragPoint, derives the fold points in computeFoldGeometry and paints the page layers. The draw
 * steps share foldPath, shadowPath, foldAngle and screenDiagonal, so drawBackPage must rebuild
 * foldPath and drawFrontPage must set foldAngle before the later steps read them. On release,
 * finishManualScrolling picks forward or backward, beginManualDrag fits a parabola for corner
 * mode, and startAutoScrolling hands off to doStep, which moves currentX each step and, in corner
 * mode, takes currentY from the parabola.
 */
package app.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewConfiguration;

import app.common.DeviceInfo;
import app.util.ScreenUtils;
import app.common2.BitmapColorUtil;
import com.zalratec.ReaderApplication;
import com.zalratec.animation.AnimationProvider;
import com.zalratec.view.HorizontalReaderView;

/**
 * All geometry lives in public mutable fields that computeFoldGeometry overwrites on every frame,
 * so any value read between frames reflects the last drawn drag position.
 */
public class CurlAnimation extends AnimationProvider {

    /**
     * Used only when copying cachedBitmap onto the screen canvas.
     */
    public Paint bitmapPaint = new Paint();

    // 核心点与线
    public Point cornerPoint = new Point();
    /**
     * foldWidth is the straight distance from dragPoint to cornerPoint and is set each frame.
     * screenDiagonal is recomputed at the start of each drawAnimation call and makes shadow strips
     * long enough to cross the whole view.
     */
    public float foldWidth, screenDiagonal;
    public Bitmap cachedBitmap;
    /**
     * Coefficients of x = a*y^2 + b*y + c in pixels, set by computeParabola and read by
     * solveCurveY during the automatic finish.
     */
    public double parabolaA, parabolaB, parabolaC;
    /**
     * True once an earlier scrollTo call saw currentX/currentY away from the start point;
     * startManualScrolling resets it.
     */
    public boolean hasMoved = false;
    /**
     * Rotation in degrees, set in drawFrontPage and reused by drawBackShadow, that turns the
     * canvas so upright shadow strips lie along the fold.
     */
    public float foldAngle;
    public int[] cornerShadowColors;

    public int[] backPageShadowColors;
    public GradientDrawable cornerShadowLeft,cornerShadowRight,cornerShadowTop,cornerShadowBottom ;
    /**
     * Outline of the curled region, rebuilt by drawBackPage and clipped against by every later
     * drawing step of the same frame.
     */
    public Path foldPath;
    /**
     * touchPoint and bezierControl are where the fold line meets the corner's horizontal and
     * vertical edges; foldStart and foldEnd lie further along those edges, and the remaining
     * points are Bézier and polygon vertices of the flap.
     */
    public Point touchPoint = new Point();
    public Point bezierControl = new Point();
    public Point bezierControlA = new Point();
    public Point bezierStartB = new Point();
    public Point foldStart = new Point();
    public Point foldEnd = new Point();
    public Point foldMidA = new Point();
    public Point foldMidB = new Point();
    public GradientDrawable backPageShadowLeft,backPageShadowRight,foldShadowLeftToRight,foldShadowRightToLeft;

    /**
     * Scratch path shared by drawFrontPage, drawCornerShadows and drawBackShadow; each one resets
     * it before use.
     */
    public Path shadowPath;
    public Paint shadowPaint = new Paint();
    public ColorMatrixColorFilter colorFilter;
    /**
     * Row-major 3x3 values for transformMatrix. Only the four linear entries are rewritten per
     * frame, so translation and perspective stay 0 and the last entry stays 1.
     */
    public float[] matrixArray = { 0, 0, 0, 0, 0, 0, 0, 0, 1.0f };
    public Matrix transformMatrix;
    public int scrollState = 1; // 1: 角翻页（拖拽点 y 沿抛物线移动），2: 整边翻页（拖拽点固定在底边）
    public boolean isCornerDrag;
    /**
     * Finger position after clamping in updateDragPoint; the page corner is pulled to this point.
     */
    public Point dragPoint = new Point();
    public Point midPoint = new Point();
    public float speedFactor = 1.0f; // 根据系统版本动态调整速度
    /**
     * Set once direct drawing throws UnsupportedOperationException; from then on frames go through
     * cachedBitmap. Being volatile, the change is visible to other threads that read it.
     */
    public volatile boolean legacyRendering = false;
    /**
     * Set when foldStart runs off the left edge during the automatic finish; doStep ends the
     * animation on its next call.
     */
    public boolean autoFlipPending = false;
    public boolean isTopHalf = false; // 拖拽是否在上半屏
    /**
     * Creates the paint style, the fading filter, the reusable matrix and paths, and all shadow
     * drawables once, so per-frame drawing does not allocate any of them.
     */
    public CurlAnimation(BitmapProvider reader) {
        super(reader);
        shadowPaint.setStyle(Paint.Style.FILL);

        // 颜色矩阵：使背页颜色变淡
        ColorMatrix cm = new ColorMatrix();
        // Scales each colour channel to 55% and adds 80, and cuts alpha to 30%. White 255 becomes
        // about 220, black becomes 80, and an opaque pixel ends with alpha about 77.
        cm.set(new float[] {
                0.55f, 0, 0, 0, 80,
                0, 0.55f, 0, 0, 80,
                0, 0, 0.55f, 0, 80,
                0, 0, 0, 0.3f, 0
        });
        colorFilter = new ColorMatrixColorFilter(cm);
        transformMatrix = new Matrix();
        foldPath = new Path();
        shadowPath = new Path();
        initShadows();
    }

    /**
     * Vertex form x = a*(y - y0)^2 + x0 expands to a = dx/dy^2, b = -2*a*y0 and c = x0 + a*y0^2,
     * which is the b^2/(4a) term. Example: corner (1080, 0) and control (0, 600) give a =
     * -1080/360000 = -0.003, b = 0 and c = 1080, and y = 600 maps back to x = 0. A control point
     * level with the corner makes dy zero, so under float rules a becomes infinite or NaN.
     */
    public final void computeParabola(PointF cornerPt, PointF controlPt) {
        // 构造顶点在 cornerPt、经过 controlPt 的抛物线 x = a*y^2 + b*y + c
        float dx = controlPt.x - cornerPt.x;
        float dy = controlPt.y - cornerPt.y;
        parabolaA = dx / (dy * dy);
        parabolaB = -2.0 * parabolaA * cornerPt.y;
        parabolaC = cornerPt.x + (parabolaB * parabolaB) / (4.0 * parabolaA);
    }

    /**
     * Paints the page revealed under the curl. It clips to the part of foldPath inside the polygon
     * foldStart, foldMidA, foldMidB, foldEnd, cornerPoint, draws the given bitmap there, and lays
     * a dark-to-clear strip a quarter of foldWidth wide beside foldStart.
     */
    public final void drawFrontPage(Canvas canvas, Bitmap bitmap) {
        // 构建翻面路径（近似）
        shadowPath.reset();
        shadowPath.moveTo(foldStart.x, foldStart.y);
        shadowPath.lineTo(foldMidA.x, foldMidA.y);
        shadowPath.lineTo(foldMidB.x, foldMidB.y);
        shadowPath.lineTo(foldEnd.x, foldEnd.y);
        shadowPath.lineTo(cornerPoint.x, cornerPoint.y);
        shadowPath.close();

        // Example: with corner (1080, 1920), touchPoint.x 680 and bezierControl.y 1520,
        // atan2(-400, -400) gives -135 degrees.
        foldAngle = (float) Math.toDegrees(Math.atan2(touchPoint.x - cornerPoint.x, bezierControl.y - cornerPoint.y));

        int shadowStart;
        int shadowEnd;
        GradientDrawable shadowDrawable;

        // For a top-right corner the strip starts at foldStart and extends right. Otherwise it
        // ends at foldStart and extends left. In both cases the chosen drawable is darkest at
        // foldStart.
        if (this.isCornerDrag) {
            shadowStart = this.foldStart.x;
            shadowEnd = (int)((float)shadowStart + this.foldWidth / 4.0F);
            shadowDrawable = this.backPageShadowLeft;
        } else {
            shadowEnd = this.foldStart.x;
            shadowStart = (int)((float)shadowEnd - this.foldWidth / 4.0F);
            shadowDrawable = this.backPageShadowRight;
        }

        canvas.save();
        // 只在卷曲区域与翻面路径的交集内绘制
        canvas.clipPath(this.foldPath);
        canvas.clipPath(this.shadowPath, Region.Op.INTERSECT);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The rotation comes after the bitmap draw, so it turns only the strip, which is
        // screenDiagonal tall, about foldStart.
        canvas.rotate(this.foldAngle, (float)this.foldStart.x, (float)this.foldStart.y);
        shadowDrawable.setBounds(shadowStart, this.foldStart.y, shadowEnd, (int)(this.screenDiagonal + (float)this.foldStart.y));
        shadowDrawable.draw(canvas);
        canvas.restore();
    }

    // 在抛物线上，根据 x 求解 y（选取合理的根）
    public final int solveCurveY(int x) {
        // The quadratic formula inverts the parabola. This root term equals sqrt(b^2 - 4a(c - x))
        // / |2a|, so the roots are -b/(2a) plus or minus it. With a = -0.003, b = 0, c = 1080 and
        // x = 540, the roots are about 424 and -424.
        double sqrt = Math.sqrt(x / parabolaA + parabolaB * parabolaB / (4.0 * parabolaA * parabolaA) - parabolaC / parabolaA);
        double y1 = sqrt - parabolaB / (parabolaA * 2.0);
        double y2 = -sqrt - parabolaB / (parabolaA * 2.0);
        // 上半屏取较大的根，下半屏取较小的根
        double chosen;
        // The vertex lies on the top or bottom edge, so the larger root for a top vertex, or the
        // smaller root for a bottom vertex, lies on the view side of it.
        if (isTopHalf) {
            chosen = Math.max(y1, y2);
        } else {
            chosen = Math.min(y1, y2);
        }
        // If x lies beyond the vertex, the square root is NaN, and Java's int cast of NaN yields
        // 0.
        return (int) chosen;
    }

    /**
     * The later steps depend on this order: drawBackPage builds foldPath and drawFrontPage sets
     * foldAngle, and the corner shadows and the mirrored flap read both.
     */
    public final void drawCurlFrame(Canvas canvas) {
        Bitmap mFront;
        Bitmap mBack;

        // Turning right to left, the current page curls away over the target. Turning the other
        // way, the target page curls back over the current one.
        if (direction == HorizontalReaderView.Direction.rightToLeft) {
            mFront = getCurrentBitmap();
            mBack = getTargetBitmap();
        } else {
            // 左到右翻页时，内容交换
            mBack = getCurrentBitmap();
            mFront = getTargetBitmap();
        }

        // 1) 用页面颜色填充背景
        canvas.drawColor(BitmapColorUtil.getAverageColor(mFront));
        // 2) 计算拖拽点（触点）并计算折叠几何
        updateDragPoint();
        // 3) 画卷曲区域以外的页面
        drawBackPage(canvas,mFront,foldPath);
        // 4) 画卷曲区域内露出的页面
        drawFrontPage(canvas, mBack);
        // 5) 画角阴影
        drawCornerShadows(canvas);
        // 6) 画卷起页面的背面及阴影
        drawBackShadow(canvas,mFront);
    }

    @Override
    public Mode getDirectionScrollMode() {
        // Right-to-left maps to forward scrolling, and every other direction maps to backward.
        if (direction == HorizontalReaderView.Direction.rightToLeft) {
            return Mode.AnimatedScrollingForward;
        } else {
            return Mode.AnimatedScrollingBackward;
        }
    }

    @Override
    public boolean isMovingAlongDirection() {
        // Rejects a gesture whose dominant axis runs across the turn direction; equal movement on
        // both axes counts as along it.
        int dy = Math.abs(currentY - startY);
        int dx = Math.abs(currentX - startX);
        if (direction.IsHorizontal) {
            if (dx < dy) {
                return false;
            }
        } else {
            if (dy < dx) {
                return false;
            }
        }

        return true;

    }


    @Override
    public void onDirectionChanged() {
        // Re-picks the corner and scroll state from the start point each time the direction is
        // set.
        resolveCorner();
    }

    public final void updateDragPoint() {
        // 1) 更新 dragPoint（拖拽点）
        if (this.scrollState == 2) {
            // 整边翻页：拖拽点 x 跟手，y 固定在底边
            this.dragPoint.x = currentX;
            // Edge mode pins y to the bottom edge, so the whole bottom edge turns while x follows
            // the finger.
            this.dragPoint.y = this.viewHeight;
        } else {
            // 角翻页：把拖拽点限制在角点所在的一侧
            if (this.direction.IsHorizontal) {
                // 横向
                this.dragPoint.x = currentX;
                // Corner mode keeps the finger on the corner's side. With viewHeight 1920, a
                // top-corner drag keeps y within 1..640 and a bottom-corner drag within
                // 1280..1919.
                if (cornerPoint.y == 0) {
                    // 从上角开始，限制 Y 在 1/3 之内
                    this.dragPoint.y = Math.max(1, Math.min(this.viewHeight / 3, currentY));
                } else {
                    this.dragPoint.y = Math.max((this.viewHeight * 2)/ 3, Math.min(this.viewHeight - 1, currentY));
                }
            } else {
                // 纵向
                this.dragPoint.y = currentY;
                // Vertical directions clamp x instead, to 1..viewWidth/2 or
                // viewWidth/2..viewWidth-1, depending on the corner's side.
                if (cornerPoint.x == 0) {
                    this.dragPoint.x = Math.max(1, Math.min(this.viewWidth / 2, currentX));
                } else {
                    this.dragPoint.x = Math.max((this.viewWidth)/ 2, Math.min(this.viewWidth - 1, currentX));
                }
            }
        }
        // 2) 计算折线各顶点
        computeFoldGeometry();

        // 3) 折叠起点越出左边界时的处理
        if (foldStart.x < -20) {
            // During the automatic finish the overflow is only flagged, and doStep ends the
            // animation on its next call.
            if (getMode().Auto) {
                // 自动翻页：标记为在下一步结束动画
                autoFlipPending = true;
            } else {
                // 手动拖拽：左移拖拽点，直到折叠起点回到边界内或开始左移
                int bf;
                // During a manual drag, dragPoint steps 20 px left and the fold is recomputed. The
                // loop returns once foldStart.x is back at -20 or more, and it also stops as soon
                // as a step makes foldStart.x smaller than before.
                do {
                    if (this.foldStart.x >= -20) {
                        return;
                    }
                    this.dragPoint.x -= 20;
                    bf = this.foldStart.x;
                    computeFoldGeometry();
                } while (this.foldStart.x >= bf);
            }
        }


    }

    /**
     * A start of (0, 0) selects edge mode at the bottom-right corner. Otherwise, only a
     * right-to-left turn starting in the top or bottom quarter uses corner mode, anchored
     * top-right when startY is at most half the height and bottom-right otherwise. For viewHeight
     * 1920 that means startY below 480 or above 1440. Every other case falls back to edge mode at
     * bottom-right.
     */
    public final void resolveCorner() {

        if (this.startX == 0 && this.startY == 0) {
            this.scrollState = 2;
            this.cornerPoint.x = this.viewWidth;
            this.cornerPoint.y = this.viewHeight;
        } else {
            if ((this.direction == HorizontalReaderView.Direction.rightToLeft)
                    && (this.startY < this.viewHeight / 4 || this.startY > this.viewHeight * 3 / 4)) {
                this.scrollState = 1;
                this.cornerPoint.x = this.viewWidth;
                this.cornerPoint.y = this.startY <= this.viewHeight / 2 ? 0 : this.viewHeight;
            } else {
                this.scrollState = 2;
                this.cornerPoint.x = this.viewWidth;
                this.cornerPoint.y = this.viewHeight;
            }
        }

        // Every branch above puts the corner at x = viewWidth, so with a non-zero width this flag
        // is true only for the top-right corner. The drawing steps use it to pick the side each
        // shadow extends toward.
        if ((this.cornerPoint.x != 0 || this.cornerPoint.y != this.viewHeight) && (this.cornerPoint.x != this.viewWidth || this.cornerPoint.y != 0)) {
            this.isCornerDrag = false;
        } else {
            // 角点在左下角或右上角
            this.isCornerDrag = true;
        }
    }
    /**
     * Uses integer arithmetic, so each division truncates. Example: corner (1080, 1920) and drag
     * (680, 1520) give mid (880, 1720), touchPoint (680, 1920), bezierControl (1080, 1520),
     * foldStart (480, 1920), foldEnd (1080, 1320), bezierControlA (680, 1720), bezierStartB (880,
     * 1520), foldMidA (630, 1870), foldMidB (1030, 1470) and a foldWidth of about 566.
     */
    public final void computeFoldGeometry() {
        //1. 计算中点坐标（dragPoint 与 cornerPoint 之间）
        this.midPoint.x = (this.dragPoint.x + this.cornerPoint.x) / 2;
        this.midPoint.y = (this.dragPoint.y + this.cornerPoint.y) / 2;

        // 2.1 dragPoint 与 cornerPoint 连线的中垂线，与角点所在水平边的交点
        if (this.midPoint.x == this.cornerPoint.x) {
             this.midPoint.x += 10;
        }
        // The perpendicular bisector of drag-to-corner crosses the corner's horizontal edge here.
        // For a right-side corner this is mid.x minus dy^2/dx, so the example gives 880 -
        // 40000/200 = 680.
        int ix = this.cornerPoint.x == 0 ? this.cornerPoint.x + (this.cornerPoint.y - this.midPoint.y) * (this.cornerPoint.y - this.midPoint.y) / (this.cornerPoint.x - this.midPoint.x) : this.midPoint.x - (this.cornerPoint.y - this.midPoint.y) * (this.cornerPoint.y - this.midPoint.y) / (this.cornerPoint.x - this.midPoint.x);

        this.touchPoint.x = ix;
        this.touchPoint.y = this.cornerPoint.y;

        // 2.2 中垂线与角点所在竖直边的交点
        this.bezierControl.x = this.cornerPoint.x;

        int bczy;
        // Equal y would divide by zero, so in that case a fixed large negative y is assigned.
        if ((this.cornerPoint.y - this.midPoint.y) == 0) {
            bczy= -100000;
        } else {
            bczy = this.midPoint.y - (this.cornerPoint.x - this.midPoint.x) * (this.cornerPoint.x - this.midPoint.x) / (this.cornerPoint.y - this.midPoint.y);
        }
        this.bezierControl.y = bczy;

        // 3.1 控制点到拖拽点距离的一半
        float bcMidDis = (float) Math.sqrt((this.bezierControl.x - this.dragPoint.x) * (this.bezierControl.x - this.dragPoint.x) + (this.bezierControl.y - this.dragPoint.y) * (this.bezierControl.y - this.dragPoint.y)) / 2.0F;
        // The squared terms are int products, and with a control y as large as the fixed value
        // above they can overflow and wrap. If the wrapped sum is negative the root is NaN, and
        // the absolute control y is taken instead.
        if (Float.isNaN(bcMidDis)) {
            bcMidDis = (float) Math.abs(this.bezierControl.y);
        }

        // Negating for a top corner means foldEnd always lies beyond bezierControl, on the side
        // away from the corner.
        if (this.cornerPoint.y == 0) {
            bcMidDis = -bcMidDis;
        }

        // 3.2 touchPoint 到拖拽点距离的一半
        float controlToTouchDis = (float) Math.sqrt((this.touchPoint.x - this.dragPoint.x) * (this.touchPoint.x - this.dragPoint.x) + (this.touchPoint.y - this.dragPoint.y) * (this.touchPoint.y - this.dragPoint.y)) / 2.0F;
        // Likewise, foldStart always lies beyond touchPoint, on the side away from the corner,
        // whichever side the corner is on.
        if (this.cornerPoint.x == 0) {
            controlToTouchDis = -controlToTouchDis;
        }
        this.bezierStartB.x = (this.dragPoint.x + this.cornerPoint.x) / 2;
        this.bezierStartB.y = (this.dragPoint.y +  this.bezierControl.y) / 2;
        this.foldEnd.x = this.cornerPoint.x;
        this.foldEnd.y = this.bezierControl.y - (int) bcMidDis;
        this.bezierControlA.x = (this.dragPoint.x + this.touchPoint.x) / 2;
        this.bezierControlA.y = (this.dragPoint.y + this.cornerPoint.y) / 2;
        this.foldStart.x = this.touchPoint.x - (int) controlToTouchDis;
        this.foldStart.y = this.cornerPoint.y;
        this.foldMidA.x = (int) (7 * this.touchPoint.x + this.dragPoint.x - 2.0F * controlToTouchDis) / 8;
        this.foldMidA.y = (7 * this.cornerPoint.y + this.dragPoint.y) / 8;
        this.foldMidB.x = (7 * this.cornerPoint.x + this.dragPoint.x) / 8;
        this.foldMidB.y = (int) (7 * this.bezierControl.y + this.dragPoint.y - 2.0F * bcMidDis) / 8;
        this.foldWidth = (float) Math.hypot(this.dragPoint.x - this.cornerPoint.x, this.dragPoint.y - this.cornerPoint.y);
    }

    /**
     * Builds left/right and top/bottom pairs of linear gradients from three colour ramps. The fold
     * ramp goes from clear to dark, while the back-page and corner ramps go from dark to clear.
     */
    public final void initShadows() {
        int[] foldColors = {
                Color.argb(0, 0x33, 0x33, 0x33),
                Color.argb(0xB0, 0x33, 0x33, 0x33)
        };
        foldShadowRightToLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, foldColors);
        foldShadowRightToLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        foldShadowLeftToRight= new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, foldColors);
        foldShadowLeftToRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        backPageShadowColors = new int[] {Color.argb(0xFF, 0x11, 0x11, 0x11), Color.argb(0x0, 0x11, 0x11, 0x11) };

        backPageShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, backPageShadowColors);
        backPageShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        backPageShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backPageShadowColors);
        backPageShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        cornerShadowColors = new int[] {Color.argb(0x80, 0x11, 0x11, 0x11), Color.argb(0x0, 0x11, 0x11, 0x11) };
        cornerShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, cornerShadowColors);
        cornerShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        cornerShadowRight= new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, cornerShadowColors);
        cornerShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        cornerShadowTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cornerShadowColors);
        cornerShadowTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        cornerShadowBottom= new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, cornerShadowColors);
        cornerShadowBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);

    }

    /**
     * Paints the back of the curled flap. Inside foldPath, the polygon foldMidB, foldMidA,
     * bezierControlA, dragPoint, bezierStartB receives the given bitmap mirrored across the fold
     * and faded by colorFilter. A gradient strip shadowOffset wide is then laid beside foldStart.
     */
    public final void drawBackShadow(Canvas canvas, Bitmap mBack) {

        // This is the smaller of half of foldStart-to-touchPoint and half of
        // foldEnd-to-bezierControl; the example geometry gives 100 for both.
        float shadowOffset = Math.min(Math.abs((this.foldStart.x + this.touchPoint.x) / 2 - this.touchPoint.x), Math.abs((this.foldEnd.y + this.bezierControl.y) / 2 - this.bezierControl.y));
        this.shadowPath.reset();
        this.shadowPath.moveTo(this.foldMidB.x, this.foldMidB.y);
        this.shadowPath.lineTo(this.foldMidA.x, this.foldMidA.y);
        this.shadowPath.lineTo(this.bezierControlA.x, this.bezierControlA.y);
        this.shadowPath.lineTo(this.dragPoint.x, this.dragPoint.y);
        this.shadowPath.lineTo(this.bezierStartB.x, this.bezierStartB.y);
        this.shadowPath.close();

        int shadowStart;
        int shadowEnd;
        GradientDrawable shadowDrawable;
        if (this.isCornerDrag) {
            shadowStart = this.foldStart.x - 1;
            shadowEnd = (int)((float)this.foldStart.x + shadowOffset + 1.0F);
            shadowDrawable = this.foldShadowLeftToRight;
        } else {
            shadowStart = (int)((float)this.foldStart.x - shadowOffset - 1.0F);
            shadowEnd = this.foldStart.x + 1;
            shadowDrawable = this.foldShadowRightToLeft;
        }

        canvas.save();
        // 只在卷曲区域与背面路径的交集内绘制
        canvas.clipPath(this.foldPath);
        canvas.clipPath(this.shadowPath, Region.Op.INTERSECT);

        shadowPaint.setColorFilter(colorFilter);

        // 4) 以折线为轴的镜像矩阵
        float adj = (float) Math.hypot(this.cornerPoint.x - touchPoint.x, this.bezierControl.y - this.cornerPoint.y);
        // Reflection across the line from touchPoint toward bezierControl. In the example sin is
        // 0.707 and cos is -0.707, giving entries 0, -1, -1, 0, which map the corner (1080, 1920)
        // onto dragPoint (680, 1520).
        float sinVal = (this.cornerPoint.x - this.touchPoint.x) / adj;
        float cosVal = (this.bezierControl.y - this.cornerPoint.y) / adj;

        this.matrixArray[0] = 1.0F - 2.0F * cosVal * cosVal;
        this.matrixArray[1] = 2.0F * sinVal * cosVal;
        this.matrixArray[3] = this.matrixArray[1];
        this.matrixArray[4] = 1.0F - 2.0F * sinVal * sinVal;

        // 5) 更新矩阵并绘制背面图像
        this.transformMatrix.reset();
        this.transformMatrix.setValues(this.matrixArray);
        // Moving the origin to touchPoint and back makes the reflection pivot about touchPoint
        // instead of the canvas origin.
        this.transformMatrix.preTranslate((float) (-this.touchPoint.x), (float) (-this.touchPoint.y));
        this.transformMatrix.postTranslate((float) this.touchPoint.x, (float) this.touchPoint.y);
        canvas.drawBitmap(mBack,this.transformMatrix, this.shadowPaint);

        // Cleared so that only the bitmap draw above is faded.
        this.shadowPaint.setColorFilter(null);
        canvas.rotate(this.foldAngle, (float)this.foldStart.x, (float)this.foldStart.y);
        shadowDrawable.setBounds(shadowStart, this.foldStart.y, shadowEnd, (int)((float)this.foldStart.y + this.screenDiagonal));
        shadowDrawable.draw(canvas);
        canvas.restore();

    }

    // 在 P1 P2 处显示角阴影
    public void drawCornerShadows(Canvas canvas) {
        // Draws two narrow shadows on the flat page along the flap's edges: P1 along dragPoint to
        // touchPoint and P2 along dragPoint to bezierControl. Both clip quads share the apex (x1,
        // y1), which lies 35.35 px from dragPoint in the direction angle1.
        double angle1 = isCornerDrag
                ? Math.PI / 4 - Math.atan2(touchPoint.y - dragPoint.y, dragPoint.x - touchPoint.x)
                : Math.PI / 4 - Math.atan2(dragPoint.y - touchPoint.y, dragPoint.x - touchPoint.x);

        float x1 = (float) (dragPoint.x + Math.cos(angle1) * 35.35);
        float y1 = isCornerDrag
                ? (float) (dragPoint.y + Math.sin(angle1) * 35.35)
                : (float) (dragPoint.y - Math.sin(angle1) * 35.35);

        int shadowStart, shadowEnd;
        GradientDrawable shadowDrawable;

        // P1
        shadowPath.reset();
        shadowPath.moveTo(x1, y1);
        shadowPath.lineTo(dragPoint.x, dragPoint.y);
        shadowPath.lineTo(touchPoint.x, touchPoint.y);
        shadowPath.lineTo(foldStart.x, foldStart.y);
        shadowPath.close();

        canvas.save();
        // XOR against the full clip keeps only the area outside foldPath, so the shadow falls on
        // the flat page, not on the flap.
        canvas.clipPath(foldPath, Region.Op.XOR);
        canvas.clipPath(shadowPath, Region.Op.INTERSECT);

        if (isCornerDrag) {
            shadowStart = touchPoint.x;
            shadowEnd = touchPoint.x + 25;
            shadowDrawable = cornerShadowLeft;
        } else {
            shadowStart = touchPoint.x - 25;
            shadowEnd = touchPoint.x + 1;
            shadowDrawable = cornerShadowRight;
        }
        // Turns the upright 25 px strip about touchPoint to run along the touchPoint-to-dragPoint
        // edge; in the example that edge is vertical, so the angle is 0.
        angle1 = Math.atan2(dragPoint.x - touchPoint.x, touchPoint.y - dragPoint.y);
        float degrees1 = (float) Math.toDegrees(angle1);
        canvas.rotate(degrees1, touchPoint.x, touchPoint.y);
        shadowDrawable.setBounds(shadowStart, (int)(touchPoint.y - screenDiagonal), shadowEnd, touchPoint.y);
        shadowDrawable.draw(canvas);
        canvas.restore();

        // P2
        shadowPath.reset();
        shadowPath.moveTo(x1, y1);
        shadowPath.lineTo(dragPoint.x, dragPoint.y);
        shadowPath.lineTo(bezierControl.x, bezierControl.y);
        shadowPath.lineTo(foldEnd.x, foldEnd.y);
        shadowPath.close();

        canvas.save();
        canvas.clipPath(foldPath, Region.Op.XOR);
        canvas.clipPath(shadowPath, Region.Op.INTERSECT);

        int shadowTop, shadowBottom;
        if (isCornerDrag) {
            shadowTop = bezierControl.y;
            shadowBottom = bezierControl.y + 25;
            shadowDrawable = cornerShadowTop;
        } else {
            shadowTop = bezierControl.y - 25;
            shadowBottom = bezierControl.y + 1;
            shadowDrawable = cornerShadowBottom;
        }
        // Turns the 25 px strip about bezierControl to lie along the dragPoint-to-bezierControl
        // edge; in the example both points share y 1520, so the angle is 0.
        float degree = (float) Math.toDegrees(Math.atan2(bezierControl.y - dragPoint.y, bezierControl.x - dragPoint.x));
        canvas.rotate(degree, bezierControl.x, bezierControl.y);

        // When shadowHeight is at most the diagonal, the strip spans screenDiagonal leftward and
        // ends at bezierControl.x. For example, hypot(1080, 1520) is about 1865, below 2203 for a
        // 1080x1920 view. Otherwise both ends shift left by shadowHeight.
        float temp;
        if (bezierControl.y < 0)
            temp = bezierControl.y - viewHeight;
        else
            temp = bezierControl.y;

        int shadowHeight = (int) Math.hypot(bezierControl.x, temp);
        if (shadowHeight > screenDiagonal) {
            shadowDrawable.setBounds(bezierControl.x - 25 - shadowHeight, shadowTop,
                    (int) (bezierControl.x + screenDiagonal) - shadowHeight, shadowBottom);
        } else {
            shadowDrawable.setBounds((int) (bezierControl.x - screenDiagonal), shadowTop,
                    bezierControl.x, shadowBottom);
        }
        shadowDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void drawAnimation(Canvas canvas) {

        // Recomputed every frame so shadow lengths follow changes in view size.
        this.screenDiagonal = (float) Math.hypot(this.viewWidth, this.viewHeight);

        // Above API 19, frames draw straight onto the given canvas. If that throws
        // UnsupportedOperationException, the flag flips and the recursive call takes the bitmap
        // path, so the recursion happens at most once.
        if ((DeviceInfo.sdkVersion() > 19) && !legacyRendering) {
            try {
                drawCurlFrame(canvas);
            }catch (UnsupportedOperationException e) {
                legacyRendering = true;
                drawAnimation(canvas);
            }
        } else {

            // The off-screen bitmap is reused while its size matches the view, and is recreated
            // with the target page's config otherwise.
            if (cachedBitmap == null || (cachedBitmap.getWidth() != this.viewWidth) || (cachedBitmap.getHeight() != this.viewHeight)) {

                cachedBitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, getTargetBitmap().getConfig());
            }

            Canvas bitmapCanvas = new Canvas(cachedBitmap);
            drawCurlFrame(bitmapCanvas);
            canvas.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getMode() != Mode.ManualScrolling ) {
            return;
        }

        // Evaluated before currentX/Y change, so it stays false until some earlier call has moved
        // off the start point. That first call fixes the direction: right of the start means
        // left-to-right, and anything else, equal x included, means right-to-left.
        hasMoved = !(currentX == startX && currentY == startY);
        this.currentX = x;
        this.currentY = y;
        if (!hasMoved) {
            if (currentX > startX) {
                direction = HorizontalReaderView.Direction.leftToRight;
            } else {
                direction = HorizontalReaderView.Direction.rightToLeft;
            }
            onDirectionChanged();
        }
    }

    /**
     * Rebuilds foldPath from the current geometry, with quadratic curves through touchPoint and
     * bezierControl. drawCurlFrame passes this same foldPath object as clip, so the XOR clip sees
     * the freshly built path and the bitmap is drawn everywhere except the curl.
     */
    public final void drawBackPage(Canvas canvas, Bitmap bitmap,Path clip) {
        // 构建卷曲区域路径
        foldPath.reset();
        foldPath.moveTo(foldStart.x, foldStart.y);
        foldPath.quadTo(touchPoint.x, touchPoint.y, bezierControlA.x, bezierControlA.y);
        foldPath.lineTo(this.dragPoint.x, this.dragPoint.y);
        foldPath.lineTo(bezierStartB.x, bezierStartB.y);
        foldPath.quadTo(bezierControl.x, bezierControl.y, foldEnd.x, foldEnd.y);
        foldPath.lineTo(cornerPoint.x, cornerPoint.y);
        foldPath.close();

        // 在卷曲区域以外绘制页面
        canvas.save();

        canvas.clipPath(clip,Region.Op.XOR);

        canvas.drawBitmap(bitmap, 0, 0, null);

        canvas.restore();
    }


    /**
     * Edge mode restarts from the release point itself. Corner mode restarts from the last
     * dragPoint and fits a parabola with its vertex at the right-edge corner on the release
     * point's half, passing through the release point. Example: release (300, 1500) on a 1080x1920
     * view gives vertex (1080, 1920) and a = -780/176400, about -0.0044.
     */
    public void beginManualDrag(Integer newX, Integer newY) {

        if (scrollState == 2) {
            // 整边翻页：起点即当前触点
            this.startX = currentX = newX;
            this.startY = currentY = newY;

        } else {
            // 角翻页：从当前拖拽点出发，抛物线以角点为顶点并经过触点
            PointF point1 = new PointF();
            PointF point2 = new PointF();
            this.startX =  currentX = dragPoint.x;
            this.startY =  currentY = dragPoint.y;

            isTopHalf = (newY < viewHeight / 2);
            point1.x = viewWidth;
            point1.y = isTopHalf ? 0 : viewHeight;
            point2.x = newX;
            point2.y = newY;
            computeParabola(point1, point2);
        }

    }

    @Override
    public HorizontalReaderView.PageIndex getPageToScrollTo(int x, int y) {
        // With no direction chosen yet, the current page stays.
        if (direction == null) {
            return HorizontalReaderView.PageIndex.current;
        }

        // Before any movement, the tap side decides: right of the start gives the previous page,
        // otherwise the next.
        if (getMode() == Mode.ManualScrolling && !hasMoved) {
            return x > startX ? HorizontalReaderView.PageIndex.previous : HorizontalReaderView.PageIndex.next;
        }
        Mode mode = getLastMode();
        switch (direction) {
            case rightToLeft:
                // Right-to-left yields next, unless scrolling has stopped after a backward
                // animation, in which case it yields current. Left-to-right mirrors this with
                // forward and previous.
                return ((getMode() == Mode.NoScrolling) && (mode == Mode.AnimatedScrollingBackward)) ? HorizontalReaderView.PageIndex.current : HorizontalReaderView.PageIndex.next;
            case leftToRight:
                return ((getMode() == Mode.NoScrolling) && (mode == Mode.AnimatedScrollingForward)) ? HorizontalReaderView.PageIndex.current : HorizontalReaderView.PageIndex.previous;
            case up:
                // Vertical turns decide by which half of the view startY was in.
                return (startY < viewHeight / 2) ? HorizontalReaderView.PageIndex.previous : HorizontalReaderView.PageIndex.next;
            case down:
                return (startY < viewHeight / 2) ? HorizontalReaderView.PageIndex.next : HorizontalReaderView.PageIndex.previous;
            default:
                return HorizontalReaderView.PageIndex.current;
        }
    }

    @Override
    public void startManualScrolling(int x, int y) {
        super.startManualScrolling(x, y);
        // Cleared after the base setup so the first scrollTo fixes the direction again.
        hasMoved = false;
    }

    @Override
    public void startAutoScrolling(int velocity) {
        // The base step is viewWidth/speedDivisor pixels.
        this.scrollVelocity = this.viewWidth / speedDivisor;
        // 直接绘制到屏幕时速度因子减半
        if ((DeviceInfo.sdkVersion() > 19) && !legacyRendering) {
            // doStep multiplies scrollVelocity by speedFactor on every call, so steps grow
            // geometrically. For example, velocity 3 gives a factor of 1.5 here and steps of s,
            // 1.5s, 2.25s.
            this.speedFactor = velocity * 0.5f;
        } else {
            this.speedFactor = velocity;
        }
        doStep();
    }

    @Override
    public boolean isFling(Float v){
        // Compares against the platform's scaled minimum fling velocity for the app context; v is
        // unboxed, so it must not be null.
        return  Math.abs(v) > ViewConfiguration.get(ReaderApplication.getAppContext()).getScaledMinimumFlingVelocity();
    }

    /**
     * Prepares an automatic turn from a tap at (x, y). Left-to-right starts at the left edge in
     * edge mode. Otherwise the start sits halfway between x and the right edge. A top-quarter tap
     * starts at half its y and follows a parabola from the top-right corner through (0, y):
     * tapping (200, 300) on 1080x1920 gives start (640, 150) and a = -0.012, b = 0, c = 1080. The
     * bottom quarter mirrors this, and taps in between use edge mode at mid-height.
     */
    @Override
    public void setupAutoScrolling(Integer x, Integer y) {
        int cx = this.cornerPoint.x;
        int cy = this.cornerPoint.y;

        PointF pointF1 = new PointF();
        PointF pointF2 = new PointF();
        if (direction == HorizontalReaderView.Direction.leftToRight) {

            startX = currentX = 0;
            startY = currentY = y;
            this.scrollState = 2;

        } else if (y < this.viewHeight / 4){
            startX = currentX = (viewWidth + x) / 2;
            startY = currentY = y / 2;
            pointF1.x = viewWidth;
            pointF1.y = 0;
            pointF2.x = 0;
            pointF2.y = y;
            isTopHalf = true;
            computeParabola(pointF1, pointF2);
            this.scrollState = 1;
        } else if (  y > (viewHeight * 3 / 4)){
            startX = currentX = (viewWidth + x) / 2;
            startY = currentY = viewHeight - (viewHeight  - y) / 2;
            pointF1.x = viewWidth;
            pointF1.y = viewHeight;
            pointF2.x = 0;
            pointF2.y = y;
            isTopHalf = false;
            computeParabola(pointF1, pointF2);
            this.scrollState = 1;
        } else {
            startX = currentX = (viewWidth + x) / 2;
            startY = currentY = viewHeight / 2;
            this.scrollState = 2;
        }

    }

    @Override
    public void finishManualScrolling(int x, int y, int speed, float velocity) {

        if (getMode() != Mode.ManualScrolling)	 {
            return;
        }

        Mode newMode;

        // A fling decides by sign alone: positive velocity animates backward, and negative
        // velocity animates forward.
        if (isFling(velocity)) {
            newMode = velocity > 0 ? Mode.AnimatedScrollingBackward : Mode.AnimatedScrollingForward;
        } else {
            int diff = direction.IsHorizontal ? (x - startX) : (y - startY);

            // Otherwise the drag must pass a threshold: a quarter of the turn axis when that axis
            // is the longer side, a third when it is not, capped at half the density dpi. A
            // 1080-wide portrait view at 440 dpi gives min(360, 220) = 220 px.
            int maxSize = direction.IsHorizontal ? ((viewWidth > viewHeight) ? viewWidth / 4 : viewWidth / 3)
                    : ((viewHeight > viewWidth) ? viewHeight / 4 : viewHeight / 3);

            maxSize = Math.min(maxSize, ScreenUtils.getDensityDpi() / 2);

            // Past the threshold, a right-to-left drag completes forward and any other direction
            // goes backward; short of it the choice flips.
            if (Math.abs(diff) > maxSize) {
                newMode = (direction == HorizontalReaderView.Direction.rightToLeft) ? Mode.AnimatedScrollingForward : Mode.AnimatedScrollingBackward;
            } else {
                newMode = (direction == HorizontalReaderView.Direction.rightToLeft) ? Mode.AnimatedScrollingBackward : Mode.AnimatedScrollingForward;
            }
        }

        // The mode is set before beginManualDrag and startAutoScrolling because doStep returns at
        // once unless the mode reports Auto.
        setMode(newMode);
        beginManualDrag(x,y);
        startAutoScrolling(speed);
    }

    @Override
    public void doStep() {
        if (!getMode().Auto) {
            return;
        }
        // A pending overflow ends the animation, but this call still moves currentX once more.
        if (autoFlipPending) {
            terminate();
            autoFlipPending = false;
        }
        // The step uses the velocity from before this call's scaling.
        double sv = Math.abs(this.scrollVelocity);
        this.scrollVelocity *= speedFactor;

        int finalX;
        // Targets lie a third of the width past an edge, for example -360 forward or 1440 backward
        // for width 1080.
        if (getMode() ==  Mode.AnimatedScrollingForward) {
            finalX = 0 - this.viewWidth / 3;
        } else {
            finalX =  this.viewWidth + this.viewWidth / 3;
        }

        if (getMode() == Mode.AnimatedScrollingBackward) {
            currentX = currentX + (int)sv;
            if (currentX >= finalX) {
                terminate();
            }
        } else {
            currentX = currentX - (int)sv;
            if (currentX <= finalX) {
                terminate();
            }
        }

        // Corner mode keeps the drag on the parabola by deriving currentY from the new currentX.
        if (scrollState == 1) {
            currentY = solveCurveY(currentX);

        }
    }
}
