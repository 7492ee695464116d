package app.reader.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.widget.IndicatorTextView;
import com.shuqi.contq4.R;

/**
 * <p>角标列表弹出框: 列表中显示角标</p>
 */
public class IndicatorDialog extends Dialog implements View.OnClickListener {

    // 事件监听
    public ItemClickListener listener = null;
    /**
     * Index is the position in the items array given to the constructor, taken from the view id.
     */
    public interface ItemClickListener { void onItemClick(int index); }
    public void setListener(ItemClickListener listener) { this.listener = listener; }

    // 基本控件
    public Context context;
    public LinearLayout itemContainer;

    // 角标资源
    public Drawable indicatorDrawable = null;

    public IndicatorDialog(Context context, int[] items, int layoutId){
        super(context, R.style.CustomDialog);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        itemContainer = (LinearLayout) findViewById(R.id.layout_items);
        itemContainer.removeAllViews(); // 清空已有的项目
        LayoutInflater lf = LayoutInflater.from(context);
        for (int i = 0; i < items.length; i++) {
            TextView view = (TextView) lf.inflate(R.layout.textview_indicator_item, itemContainer, false);
            // The id is set to the item index so onClick can report it without a lookup.
            view.setId(i);
            view.setText(items[i]);
            view.setOnClickListener(this);
            itemContainer.addView(view);

            // Items and dividers alternate, so item i sits at child 2*i; the index << 1 lookups
            // below rely on this layout.
            if (i != items.length - 1) { // 最后一项不需要分隔行
                View divider = new DividerView(context);
                itemContainer.addView(divider);
            }
        }

        getWindow().setBackgroundDrawableResource(R.color.transparent);

        View view = getWindow().getDecorView();
        if (view != null) view.setPadding(0, 0, 0, 0);
    }

    // 子视图点击事件: 调用监听
    @Override public void onClick(View view) {
        // Only IndicatorTextView items report a click; the dialog is dismissed on any click either
        // way.
        if ((view instanceof IndicatorTextView)) {
            if (listener != null) listener.onItemClick(view.getId());
        }
        super.dismiss();
    }

    // 获取指定项目的角标显示状态
    public boolean isIndicatorOn(int index) {
        // index << 1 skips the divider views; item 2 is child 4. An index past the end yields null
        // and returns false.
        View view = itemContainer.getChildAt(index << 1);
        if ((view != null) && (view instanceof IndicatorTextView))
            return ((IndicatorTextView) view).getIndicator();
        return false;
    }

    // 设置指定项目的角标显示状态
    public void setIndicator(int index, boolean on) {
        // The indicator drawable is loaded once on first use and shared by all items.
        if (on && (indicatorDrawable == null))
            indicatorDrawable = ContextCompat.getDrawable(context, R.drawable.point_indicator);

        View view = itemContainer.getChildAt(index << 1);
        if ((view != null) && (view instanceof IndicatorTextView))
            ((IndicatorTextView) view).setIndicator(on, indicatorDrawable);
    }

    // 设置项目文本
    public void setItemText(int index, int resId) {
        View view = itemContainer.getChildAt(index << 1);
        if ((view != null) && (view instanceof TextView))
            ((TextView)view).setText(resId);
    }

    // 分隔行
    public class DividerView extends View {
        public DividerView(Context context) {
            super(context);
            // One pixel high, full width; colour comes from the current theme attribute.
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.theme_dialog_divider_bg, typedValue, true);
            setBackgroundResource(typedValue.resourceId);
        }
    }
}
