/*
 * Builds a bottom-anchored list of tappable text rows from a string array, with optional
 * highlighting of one row and a cancel button. The constructor runs initViews, which styles the
 * window and reads colors and sizes into fields, then setItems fills the container with rows
 * interleaved with thin divider views. That interleaving is why setSelection maps item n to child
 * 2n. A row tap highlights the row, reports its index to itemListener and dismisses; the cancel
 * view reports its own view id to cancelListener and dismisses.
 */
package app.ad.feed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common2.AppUtil;

public class BottomSelectDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public int itemPadding;
    public int normalColor;
    public int highlightColor;

    public View cancelView;
    public LinearLayout itemContainer;
    public int textSize;
    public int dividerHeight;

    /**
     * Both listeners may stay null; each click handler checks before calling.
     */
    public OnItemSelectListener cancelListener = null;
    public OnItemSelectListener itemListener = null;
    /**
     * Read only in show(), so it must be set before showing for the cancel view to be hidden.
     */
    public boolean hideCancel = false;


    public interface OnItemSelectListener{
        void onItemSelected(int position);
    }

    public BottomSelectDialog(Context context, String[] items) {
        super(context);
        initViews(context);
        setItems(items, -1);
    }

    /**
     * Called from the constructor, before onCreate, so the no-title request precedes
     * setContentView as Android requires.
     */
    public final void initViews(Context context) {
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_bottom);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        window.setBackgroundDrawableResource(R.color.transparent);

        cancelView = findViewById(R.id.textview_cancle);
        itemContainer = (LinearLayout) findViewById(R.id.layout_items);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelListener != null){
                    cancelListener.onItemSelected(v.getId());
                }
                dismiss();
            }
        });
        Resources res = this.context.getResources();
        itemPadding = AppUtil.dpToPx(20f);
        normalColor = ContextCompat.getColor(context, R.color.text_dark_gray_color);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the attribute resolves to a color resource id; the theme must
        // define dialog_btn_highlight_textColor, otherwise resourceId stays 0 and getColor throws.
        getContext().getTheme().resolveAttribute(R.attr.dialog_btn_highlight_textColor, typedValue, true);
        highlightColor = ContextCompat.getColor(context, typedValue.resourceId);
        textSize = res.getDimensionPixelSize(R.dimen.small_text_size);
        dividerHeight = AppUtil.dpToPx(0.5f);


        View rootView = getWindow().getDecorView();
        if (null != rootView) {
            rootView.setPadding(0, 0, 0, 0);
        }
    }

    public void setCancelListener(OnItemSelectListener listener){
        cancelListener = listener;
    }

    public void setItemListener(OnItemSelectListener listener){
        itemListener = listener;
    }

    public void showWithSelection(int item){
        setSelection(item);
        show();
    }

    /**
     * A null or empty array returns early and keeps the current rows; selected is compared against
     * each i, so -1, as the constructor passes, highlights nothing.
     */
    public void setItems(String[] items, int selected){
        if(items == null || items.length == 0){
            return;
        }
        itemContainer.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            TextView itemView = new TextView(context);
            itemView.setText(items[i]);
            if(i == selected){
                itemView.setTextColor(highlightColor);
            }else{
                itemView.setTextColor(normalColor);
            }
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            itemView.setBackgroundResource(R.drawable.clickable_white);
            // Captured per row so each click listener reports its own index.
            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v instanceof TextView){
                        ((TextView) v).setTextColor(highlightColor);
                    }
                    if(itemListener != null){
                        itemListener.onItemSelected(position);
                    }
                    dismiss();
                }
            });

            itemContainer.addView(itemView);

            // Dividers go only between rows: three items give five children, item, divider, item,
            // divider, item.
            if(i + 1 != items.length){
                View divider = new View(context);
                divider.setBackgroundColor(Color.argb(0,238,238,238));
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
                itemContainer.addView(divider);
            }

        }
    }

    @Override
    public void show() {
        if(hideCancel){
            cancelView.setVisibility(View.GONE);
        }
        super.show();
    }

    /**
     * Rows sit at even child indexes. With three items (five children), item 2 maps to child 4 and
     * is highlighted; item 3 maps to 6, which is not below the count, so it returns with colors
     * unchanged; a negative item never matches, so every row turns normal.
     */
    public void setSelection(int item){
        int position = item * 2;
        int childCount = itemContainer.getChildCount();
        if(position >= childCount){
            return;
        }
        for (int i = 0; i < childCount; i+=2) {
            View child = itemContainer.getChildAt(i);
            if(child instanceof TextView){
                if(i == position){
                    ((TextView)child).setTextColor(highlightColor);
                }else {
                    ((TextView)child).setTextColor(normalColor);
                }
            }
        }
    }

    /**
     * Reports the clicked view's id, not a row index, to itemListener and then dismisses.
     */
    @Override
    public void onClick(View v) {
        if(this.itemListener != null){
            itemListener.onItemSelected(v.getId());
        }
        dismiss();
    }
}
