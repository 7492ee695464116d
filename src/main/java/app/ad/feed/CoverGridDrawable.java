/*
 * Draws a 2×2 grid of book covers inside a filled, outlined rectangle, with dashed, numbered
 * placeholders for cells not yet filled. layoutCells must run first: it sizes the cells, computes
 * their corners, allocates the cover array and sets bounds, which draw checks before painting
 * anything. setCover then fills cells by index and raises loadedCount. draw renders each cell
 * below loadedCount as an image, using a fallback picture when its bitmap is null, and every other
 * cell as a placeholder.
 */
package app.ad.feed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import app.common2.AppUtil;
import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

/**
 * 自己画一个封面
 *
 *  画四个格子，每个格子放一个封面，不足时画个虚线框
 *
 */
public class CoverGridDrawable extends Drawable {

    public Bitmap coverBitmaps[] = null; //4张图
    /**
     * Number of leading cells treated as loaded: one past the highest index given to setCover, not
     * a count of non-null covers.
     */
    public int loadedCount = 0; //已经加载好了几张图了

    /**
     * Decoded from R.drawable.no_cover the first time draw needs it, then reused.
     */
    public Bitmap defaultCover = null; //图片为空时使用的默认图片

    public int itemWidth = 0; //每一格的像素宽度
    public int itemHeight = 0; //每一格的像素高度
    /**
     * Top-left corners of the four cells in pixels, ordered top-left, top-right, bottom-left,
     * bottom-right.
     */
    public GridPoint points[] = null; //4个点，每个点都能放一个格子
    /**
     * Stays null until layoutCells runs, and draw paints nothing while it is null.
     */
    public Rect bounds = null; //边界

    public Paint fillPaint = null; //背景色
    public Paint strokePaint = null; //外框画笔
    public Paint dashPaint = null; //虚线框

    public Path path = null;  //用于虚线

    public TextPaint textPaint = null; //用于数字
    /**
     * Added to the cell's vertical centre so the number's baseline sits below the centre, which
     * drops the digits toward the middle of the cell.
     */
    public float textBaseline = 0; //数字的偏移

    public CoverGridDrawable(){

        super();

        int bgColor = ContextCompat.getColor(ReaderApplication.getAppContext(), R.color.bg_gray_white);
        int lineColor = ContextCompat.getColor(ReaderApplication.getAppContext(), R.color.img_bg_color);

        fillPaint = new Paint();
        fillPaint.setColor(bgColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(lineColor);
        strokePaint.setStyle(Paint.Style.STROKE);

        dashPaint = new Paint();
        dashPaint.setColor(lineColor);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 1));
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(1.0f);

        path = new Path();

        textPaint = new TextPaint();
        textPaint.setColor(lineColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint.setTextSize(AppUtil.dpToPx(16.0f));

        textBaseline = AppUtil.dpToPx(6.0f);
    }

    /**
     * 排版
     * @param _width 宽度
     * @param _height 高度
     * @param item_width 格子宽度
     * @param item_height 格子高度
     */
    public void layoutCells(int _width, int _height, int item_width, int item_height){

        itemWidth = item_width;
        itemHeight = item_height;



        // Allocated fresh here, so covers set before a re-layout are dropped, and setCover cannot
        // be used before the first call.
        coverBitmaps = new Bitmap[4];

        points = new GridPoint[4];
        // The leftover width is split into three equal gaps (left, middle, right); the subtraction
        // is done in int and only the division in float. For example, width 300 and item width 100
        // give 100/3 ≈ 33.3, so the columns start at 33.3 and 166.7 and end 33.3 px before the
        // right edge.
        float left_margin = (_width - (2*itemWidth))/3f; //左边距 -- (宽度-两个格子的宽度)/间隔的个数 3
        float top_margin = (_height - (2*itemHeight))/3f; //上边距
        points[0] = new GridPoint(left_margin, top_margin); //第一个点在左上角
        points[1] = new GridPoint(left_margin*2 + itemWidth, top_margin); //第二个点在右上角
        points[2] = new GridPoint(left_margin, top_margin*2 + itemHeight); //第三个点在左下角
        points[3] = new GridPoint(left_margin*2 + itemWidth, top_margin*2 + itemHeight); //第四个点在右下角

        loadedCount = 0;

        bounds = new Rect(0, 0, _width, _height);

        float density = ReaderApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Width is converted to dp for this threshold. At density 2, a 200 px width is 100 dp,
        // giving a 6 px border, while 150 px (75 dp) gives 4 px.
        if(_width / density >= 80){ //(以80dp宽度为界限，大于等于此值，线再粗一点)
            strokePaint.setStrokeWidth(density * 3);
        }else {
            strokePaint.setStrokeWidth(density * 2);
        }

    }

    /**
     * 设置一张图片
     * @param index 第几张图片 0-3
     * @param cover 图片
     */
    public void setCover(int index, Bitmap cover){

        // Indices outside 0–3 are silently ignored.
        if(index >=0 && index <4){
            coverBitmaps[index] = cover;
            // Filling a later cell marks all earlier cells as loaded too. For example, setCover(2,
            // bmp) on an empty grid sets loadedCount to 3, so cells 0 and 1, still null, are drawn
            // with the default cover.
            if(index >= loadedCount){ //加载到后面去了
                loadedCount = index+1;
            }
        }

    }

    @Override
    public void draw(final Canvas canvas) {

        if(bounds == null){
            return;
        }

        //画外框
        canvas.drawRect(bounds, fillPaint);
        // Fill comes first and the border second, so the outline stays on top of the background.
        canvas.drawRect(bounds, strokePaint);

        for (int i = 0; i <4; i++) {
            if(i<loadedCount){//已经加载好了
                if(coverBitmaps[i] != null){//加载好，就画图片
                    // Each cover is rescaled to the cell size on every draw, without filtering.
                    Bitmap bitmap = Bitmap.createScaledBitmap(coverBitmaps[i], itemWidth, itemHeight, false);//true 抗锯齿   false 低功耗省资源
                    canvas.drawBitmap(bitmap, points[i].left, points[i].top, null);
                }else { //真的加载失败了，用默认的

                    if(defaultCover == null){
                        // The resource is cast to BitmapDrawable; its bitmap is cached in
                        // defaultCover so later draws skip the lookup.
                        Bitmap _default_bmp = ((BitmapDrawable) ContextCompat.getDrawable(ReaderApplication.getAppContext(), R.drawable.no_cover)).getBitmap();
                        defaultCover = _default_bmp;
                    }
                    Bitmap _coverDrawable = defaultCover;
                    if(_coverDrawable != null){
                        Bitmap bitmap = Bitmap.createScaledBitmap(_coverDrawable, itemWidth, itemHeight, false);
                        canvas.drawBitmap(bitmap, points[i].left, points[i].top, null);
                    }



                }

            }else { //没有加载，画个虚线框
                float baseX = points[i].left;
                float baseY = points[i].top;
                path.reset(); //只画当前格子的虚线框
                path.moveTo(baseX, baseY);
                path.lineTo(baseX + itemWidth, baseY);
                canvas.drawPath(path, dashPaint);
                path.moveTo(baseX, baseY + itemHeight);
                path.lineTo(baseX + itemWidth, baseY + itemHeight);
                canvas.drawPath(path, dashPaint);
                path.moveTo(baseX, baseY);
                path.lineTo(baseX, baseY + itemHeight);
                canvas.drawPath(path, dashPaint);
                path.moveTo(baseX + itemWidth, baseY);
                path.lineTo(baseX + itemWidth, baseY + itemHeight);
                canvas.drawPath(path, dashPaint);

                // The number is 1-based. The centre x uses integer division of itemWidth, and
                // textPaint's center alignment places the text's horizontal middle there.
                canvas.drawText(String.valueOf(i+1), baseX +(itemWidth/2), baseY + (itemHeight/2) + textBaseline, textPaint);
            }
        }

    }

    /**
     * Alpha and colour filters are not applied; the paints keep their own colours.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * Top-left pixel corner of one grid cell, as computed by layoutCells.
     */
    public class GridPoint{
        public float left, top;
        public GridPoint(float _left, float _top) {
            left = _left;
            top = _top;
        }
    }

}
