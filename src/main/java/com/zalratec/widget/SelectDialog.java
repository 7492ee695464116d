/*
 * Adds a grey, centred title row to the inherited bottom select dialog and holds a caller-defined
 * tag. The constructor builds the title and inserts it into the same parent as the inherited item
 * container, just above it. The title text and visibility then go through setTitle. The tag is
 * only stored and returned; the dialog never reads it.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ad.feed.BottomSelectDialog;
import app.common2.AppUtil;

/**
 * BottomSelectDialog with a title row above the items (a null title hides it) and a tag for the
 * caller to remember what the dialog was opened for.
 */
public class SelectDialog extends BottomSelectDialog {

    public TextView titleView;
    /**
     * Stored for the caller, for example which item a menu was opened for.
     */
    public Object tag = null;

    public SelectDialog(Context context, String title, String[] items) {
        super(context, items);
        titleView = new TextView(context);
        titleView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        // Uses the inherited item text size, in pixels, so the title matches the items.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleView.setGravity(Gravity.CENTER);
        titleView.setBackgroundColor(Color.WHITE);
        // 15dp converted to pixels for this screen, applied on all four sides.
        int padding = AppUtil.dpToPx(15f, context);
        titleView.setPadding(padding, padding, padding, padding);
        // The title goes above the item container, inside the same sheet.
        ViewGroup sheet = (ViewGroup) itemContainer.getParent();
        // Inserting at the item container's index places the title just before it and moves the
        // container down one slot.
        sheet.addView(titleView, sheet.indexOfChild(itemContainer), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView is null until the constructor assigns it, so any earlier call is ignored.
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        // Null and empty titles both hide the row, so no blank band is left above the items.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
