/*
 * Builds a horizontal title bar from three children added in a fixed order: a square back button,
 * a title that takes whatever width is left, and an inner LinearLayout that collects the action
 * buttons on the right. Both constructors run init, so every field is set before any add method
 * can be called. The add methods share buttonSize, so icon buttons match the back button's square.
 * The title comes either from the layout's android:text, read once during init, or later from
 * setText.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common2.AppUtil;

/**
 * Title bar of the secondary screens: a back button that finishes the activity, the title
 * (android:text in the layout, or setText) and a row of action buttons on the right.
 */
public class SimpleActionBar extends LinearLayout {

    public TextView backButton;
    public TextView titleView;
    public LinearLayout actionLayout;
    /**
     * Pixel value AppUtil.dpToPx gives for 48: the side of the back button and of every icon
     * button, and the height of text buttons, so the whole row lines up.
     */
    public int buttonSize;

    public SimpleActionBar(Context context) {
        super(context);
        init(context, null);
    }

    public SimpleActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * attrs is null when the code-only constructor is used; that skips the android:text lookup at
     * the end, and the title starts empty.
     */
    public final void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        buttonSize = AppUtil.dpToPx(48f, context);

        // Placeholder art: the arrow's colour as background, with a word on it.
        backButton = new TextView(context);
        backButton.setId(R.id.btn_back_actionbar);
        backButton.setText("返回");
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        backButton.setGravity(Gravity.CENTER);
        // The drawable is the button's background, with the label drawn on top of it; the view has
        // no separate icon.
        backButton.setBackgroundResource(R.drawable.ic_forward_black);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context may be a wrapper rather than the Activity itself; the tap then does
                // nothing, instead of failing on the cast.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        // Square of buttonSize on both sides, so its width is fixed and does not follow the length
        // of its label.
        addView(backButton, new LayoutParams(buttonSize, buttonSize));

        titleView = new TextView(context);
        titleView.setId(R.id.actionbar_title);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(AppUtil.dpToPx(8f, context), 0, 0, 0);
        // Width 0 with weight 1 gives the title only the space left after the back button and the
        // actions, so a long title is cut with an ellipsis instead of pushing the actions off the
        // bar.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        actionLayout = new LinearLayout(context);
        actionLayout.setOrientation(HORIZONTAL);
        actionLayout.setGravity(Gravity.CENTER_VERTICAL);
        // MATCH_PARENT height lets the action row fill the bar, and its vertical centring lines
        // the buttons up with the title.
        addView(actionLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (attrs != null) {
            // The one-entry attribute array makes index 0 mean android:text; the value is read
            // into text before recycle, since the TypedArray must not be used after it is
            // recycled.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            // Null when the layout gives no android:text, which leaves the title empty.
            if (text != null) {
                titleView.setText(text);
            }
        }
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    /**
     * Adds an icon button in front of the actions already on the right.
     */
    public View addLeftAction(int iconRes, OnClickListener listener) {
        View button = createIconButton(iconRes, listener);
        // Index 0 puts each new button first in the row. Example: row [A], then addLeftAction(B)
        // gives [B, A], and addLeftAction(C) gives [C, B, A].
        actionLayout.addView(button, 0, new LayoutParams(buttonSize, buttonSize));
        return button;
    }

    /**
     * Adds an icon button after the actions already on the right.
     */
    public View addRightAction(int iconRes, OnClickListener listener) {
        View button = createIconButton(iconRes, listener);
        // Appended at the end: row [A], then addRightAction(B) gives [A, B].
        actionLayout.addView(button, new LayoutParams(buttonSize, buttonSize));
        return button;
    }

    /**
     * Adds a text button after the actions already on the right.
     */
    public View addTextButton(int textRes, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(textRes);
        button.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.CENTER);
        int padding = AppUtil.dpToPx(12f, getContext());
        button.setPadding(padding, 0, padding, 0);
        button.setBackgroundResource(R.drawable.clickable);
        button.setOnClickListener(listener);
        // Width wraps the label plus 12dp of padding on each side; height is buttonSize, the same
        // as the icon buttons.
        actionLayout.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, buttonSize));
        return button;
    }

    /**
     * Placeholder art: the icon (a plain colour per state) as background, with a word saying what
     * the button does.
     */
    public final TextView createIconButton(int iconRes, OnClickListener listener) {
        // Only builds the button and does not add it; the two add methods choose where it goes and
        // give it its size.
        TextView button = new TextView(getContext());
        button.setText(iconWord(iconRes));
        button.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setGravity(Gravity.CENTER);
        // iconRes is used twice: as the background here and, through iconWord, to choose the
        // label.
        button.setBackgroundResource(iconRes);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Compares against three selector ids; any other resource yields an empty label, so the button
     * shows only its background.
     */
    public static String iconWord(int iconRes) {
        if (iconRes == R.drawable.ic_search_selector) {
            return "搜索";
        } else if (iconRes == R.drawable.ic_bookshelf_selector) {
            return "书架";
        } else if (iconRes == R.drawable.ic_delete_selector) {
            return "清空";
        }
        return "";
    }
}
