/*
 * Shows a drop-down menu dialog built from an array of title resources. The constructor fills the
 * layout's item container with one TextView per title, separated by 1-pixel dividers, and gives
 * each item its array position as its view id. A click dismisses the dialog and passes that
 * position to the listener from setItemClickListener, while setItemText retitles an item by
 * finding it among the alternating children.
 */
package app.reader.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

/**
 * 阅读页右上角的下拉菜单: 书签、简介页、来源网页.
 */
public class ContentMenuDialog extends Dialog implements View.OnClickListener {

    /**
     * index 为构造时传入的标题数组中的位置.
     */
    public interface MenuItemListener {
        void onMenuItemClick(int index);
    }

    public MenuItemListener itemClickListener = null;
    public LinearLayout itemContainer;

    public ContentMenuDialog(Context context, int[] titleResIds, int layoutId) {
        super(context, R.style.CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        itemContainer = (LinearLayout) findViewById(R.id.layout_items);
        // Any children the layout already holds are removed, so only the built items and dividers
        // remain.
        itemContainer.removeAllViews();
        LayoutInflater lf = LayoutInflater.from(context);
        for (int i = 0; i < titleResIds.length; i++) {
            TextView view = (TextView) lf.inflate(R.layout.textview_indicator_item, itemContainer, false);
            // 项目的 id 即其序号
            view.setId(i);
            view.setText(titleResIds[i]);
            view.setOnClickListener(this);
            itemContainer.addView(view);
            if (i != titleResIds.length - 1) {
                View divider = new View(context);
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundResource(R.color.divider8_color);
                itemContainer.addView(divider);
            }
        }

        // The transparent background and zero decor padding remove the window's default backdrop
        // and inset around the layout.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        View decor = getWindow().getDecorView();
        if (decor != null) {
            decor.setPadding(0, 0, 0, 0);
        }
    }

    public void setItemClickListener(MenuItemListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 项目与分隔线交替排列, 第 index 项位于第 2*index 个子视图.
     */
    public void setItemText(int index, int resId) {
        // Dividers sit at odd positions, so index 2 reads child 4, skipping the dividers at 1 and
        // 3.
        View view = itemContainer.getChildAt(index << 1);
        if (view instanceof TextView) {
            ((TextView) view).setText(resId);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog closes before the listener runs; without a listener a click only closes it.
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onMenuItemClick(view.getId());
        }
    }
}
