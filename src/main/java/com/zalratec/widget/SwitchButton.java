/*
 * Draws its own look instead of a button drawable: init removes both the button drawable and the
 * background, and onDraw paints a pill-shaped track with a white circle on it. The preferred size
 * is 48 by 28 dp, which the parent may override through the measure specs. onDraw reads isChecked
 * each time it draws, so the colour and the thumb side follow the state CompoundButton keeps.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import app.common2.AppUtil;

/**
 * On/off switch: a rounded track with a round thumb, right and green when checked. A tap toggles
 * it and reports through the CompoundButton checked-change listener.
 */
public class SwitchButton extends CompoundButton {

    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF track = new RectF();
    public int onColor = Color.rgb(0x4c, 0xb8, 0x4c);
    public int offColor = Color.rgb(0xcc, 0xcc, 0xcc);

    public SwitchButton(Context context) {
        super(context);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        setClickable(true);
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the preferred size unless the spec limits it: an AT_MOST 100px spec
        // with a 144px preference gives 100, and an EXACTLY spec gives its own size.
        int width = resolveSize(AppUtil.dpToPx(48f, getContext()), widthMeasureSpec);
        int height = resolveSize(AppUtil.dpToPx(28f, getContext()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float width = getWidth();
        // With the radius at half the height, both ends of the track are semicircles, and the
        // thumb centre sits one radius from either end. Example: height 84px and a margin of 6px
        // give a thumb of radius 36, centred at x=42 when off and at width-42 when on.
        float radius = height / 2f;
        track.set(0, 0, width, height);
        paint.setColor(isChecked() ? onColor : offColor);
        canvas.drawRoundRect(track, radius, radius, paint);
        float margin = AppUtil.dpToPx(2f, getContext());
        float thumbX = isChecked() ? width - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, radius, radius - margin, paint);
    }
}
