/*
 * Builds a tappable settings-style row in code. It has an optional icon at the start and a title
 * next to it. A forward arrow sits at the end, with optional end text just before the arrow. There
 * is also a dot indicator and an optional bottom divider. initView reads XML attributes, creates
 * the children and links them with RelativeLayout rules through the fixed ids 100, 200 and 300. On
 * API 17 and above it uses start and end rules, and below that left and right rules. The public
 * setters change the children after construction. showIndicator picks one of two prepared
 * LayoutParams depending on whether end text is present.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.util.StringUtils;
import app.common2.AppUtil;

public class LineLayout extends RelativeLayout {

    public TextView endText;
    public ImageView iconView;
    public ImageView indicatorView;
    /**
     * Used when end text is present. The dot is pinned to the top end corner of the end text, and
     * a negative end margin of one dot size pushes it past the text's edge.
     */
    public RelativeLayout.LayoutParams indicatorAloneParams;
    /**
     * Used when end text is empty. The dot sits just before the arrow, centred vertically.
     */
    public RelativeLayout.LayoutParams indicatorWithTextParams;
    public TextView titleView;

    public LineLayout(Context context) {
        super(context);
        initView(context, null);
    }

    public final void initView(Context context, AttributeSet attrs) {

        setClickable(true);
        String text = null;
        int id = R.drawable.no_cover;
        int btnId = 0;
        int padding = 0;
        int width = LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        int textColor = ContextCompat.getColor(context,R.color.text_dark_gray_color);
        float textSize = getResources().getDimension(R.dimen.small_text_size);
        boolean showDivider = false;
        boolean showIcon = true;
        int defaultMarginLeft = getResources().getDimensionPixelSize(R.dimen.default_margin_start_medium);
        String endTextStr = null;

        // In a layout editor preview, attributes are skipped and the defaults above are used. The
        // indices read below are positions within the custom styleable.
        if (attrs != null && !isInEditMode()) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.custom);
            textColor =  array.getColor(12, textColor);
            textSize = array.getDimension(13, textSize);
            text = array.getString(11);
            endTextStr = array.getString(2);
            id = array.getResourceId(6, R.drawable.no_cover);
            btnId = array.getResourceId(10, 0);
            padding = array.getDimensionPixelSize(8, 0);
            width = array.getDimensionPixelSize(9, width);
            height = array.getDimensionPixelSize(7, height);
            showDivider = array.getBoolean(1, false);
            showIcon = array.getBoolean(3, true);//default is show icon.
            array.recycle();
        }

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(width, height);
        if (DeviceInfo.sdkVersion() >= 17) {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setLayoutParams(iconParams);
        iconView.setPadding(padding, padding, padding, padding);
        iconView.setImageResource(id);
        // Fixed ids let the title be placed relative to the icon (100), and the end text and
        // indicator be placed relative to the arrow (200) and the end text (300).
        iconView.setId(100);
        if (btnId != 0) {
            iconView.setBackgroundResource(btnId);
        }
        if (!showIcon) {
            iconView.setVisibility(GONE);
        }

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // When the icon is hidden the title has no rule or margin tying it to the icon, so it
        // starts at the layout's own start padding.
        if (showIcon) {
            if (DeviceInfo.sdkVersion() >= 17) {
                titleParams.addRule(RelativeLayout.END_OF, 100);
            } else {
                titleParams.addRule(RelativeLayout.RIGHT_OF, 100);
            }
            titleParams.setMargins(getResources().getDimensionPixelSize(R.dimen.default_margin_start), 0, 0, 0);
        }
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleView.setTextColor(textColor);
        titleView.setText(text);

        RelativeLayout.LayoutParams rightViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (DeviceInfo.sdkVersion() >= 17) {
            rightViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            rightViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        ImageView rightView = new ImageView(context);
        rightView.setImageResource(R.drawable.ic_forward_black);
        rightView.setLayoutParams(rightViewParams);
        // The arrow's end padding matches the layout's start padding, which gives the same inset
        // on both sides, because the layout itself is only padded at the start.
        rightView.setPadding(0, 0, defaultMarginLeft, 0);
        rightView.setId(200);

        endText = new TextView(context);
        RelativeLayout.LayoutParams endTextParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (DeviceInfo.sdkVersion() >= 17) {
            endTextParam.addRule(RelativeLayout.START_OF, 200);
        } else {
            endTextParam.addRule(RelativeLayout.LEFT_OF, 200);
        }
        endTextParam.setMargins(0, 0, AppUtil.dpToPx(10.0F, getContext()), 0);
        endTextParam.addRule(RelativeLayout.CENTER_VERTICAL);
        endText.setLayoutParams(endTextParam);
        endText.setText(endTextStr);
        endText.setTextColor(ContextCompat.getColor(context, R.color.gray));
        endText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_text_size));
        endText.setId(300);

        indicatorView = new ImageView(context);
        indicatorAloneParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (DeviceInfo.sdkVersion() >= 17) {
            indicatorAloneParams.addRule(RelativeLayout.ALIGN_END, 300);
        } else {
            indicatorAloneParams.addRule(RelativeLayout.ALIGN_RIGHT, 300);
        }
        indicatorAloneParams.addRule(RelativeLayout.ALIGN_TOP, 300);
        indicatorAloneParams.setMargins(0, 0, -(int) context.getResources().getDimension(R.dimen.tab_point_indicator_size), 0);
        indicatorWithTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (DeviceInfo.sdkVersion() >= 17) {
            indicatorWithTextParams.addRule(RelativeLayout.START_OF, 200);
        } else {
            indicatorWithTextParams.addRule(RelativeLayout.LEFT_OF, 200);
        }
        indicatorWithTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        indicatorWithTextParams.setMargins(0,0,AppUtil.dpToPx(10.0F),0);
        indicatorView.setLayoutParams(indicatorAloneParams);
        indicatorView.setImageResource(R.drawable.point_indicator);
        indicatorView.setVisibility(GONE);

        View line = new View(context);
        // A 0.5dp divider along the bottom, shown only when the divider attribute is true.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.dpToPx(0.5F));
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(layoutParams);
        line.setBackgroundColor(getResources().getColor(R.color.divider3_color));
        if (!showDivider) {
            line.setVisibility(GONE);
        }
        setPadding(defaultMarginLeft, 0, 0, 0);
        // This call goes through the override below, which uses titleView, so it has to come after
        // titleView is created.
        setBackgroundResource(R.drawable.clickable_white);
        addView(iconView);
        addView(titleView);
        addView(rightView);
        addView(endText);
        addView(line);
        // The indicator is added last so it draws above the end text it overlaps.
        addView(indicatorView);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Each background change also resets the title's background to transparent, so only the
        // row's background shows behind the title.
        titleView.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    public LineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public void setEndText(CharSequence text) {
        endText.setText(text);
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTextSize(float size) {
        // TextView.setTextSize(float) takes scaled sp units, while initView sets the size in
        // pixels.
        titleView.setTextSize(size);
    }

    public void setIcon(int id) {
        iconView.setImageResource(id);
    }

    public void showIndicator(){
        indicatorView.setVisibility(VISIBLE);
        // Picks the layout params from whether the end text is empty. The dot goes beside the
        // arrow when there is no text, and on the text's corner when there is.
        if(StringUtils.isEmpty(endText.getText())){
            indicatorView.setLayoutParams(indicatorWithTextParams);
        }else{
            indicatorView.setLayoutParams(indicatorAloneParams);
        }
    }

    public void hideIndicator(){
        indicatorView.setVisibility(GONE);
    }

    public void startActivityWithAnimation(Activity activity, Class<?> cls){
        activity.startActivity(new Intent(activity, cls));
        // Runs right after startActivity so the given push animations replace the default
        // transition for this launch.
        activity.overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
    }
}
