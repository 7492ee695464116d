/*
 * Shows a titled list of checkable text rows with a select-all toggle and a confirm button that
 * hands the chosen indexes to a listener. setItems loads the rows into the shared items list,
 * SelectAdapter renders each one from its SelectableItem, and taps on rows or the toggle change
 * the selected flags while keeping selectedCount equal to the number of flagged items. Confirming
 * collects the flagged indexes in ascending order, passes them on and dismisses on every path.
 */
package app.ad.feed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.shuqi.contq4.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    public TextView titleView;
    public TextView selectAllView;
    public TextView confirmView;
    public ListView listView;
    public BaseAdapter adapter;
    public ArrayList<SelectableItem> items;
    /**
     * Number of items whose selected flag is true; compared with items.size() to tell whether
     * everything is selected.
     */
    public int selectedCount;

    public OnSelectConfirmListener confirmListener;

    public MultiSelectDialog(Context context){
        super(context, R.style.CustomDialog);
        initViews();
    }

    /**
     * Runs from the constructor, so the no-title request precedes setContentView; the adapter
     * reads items lazily, so rows can be supplied later.
     */
    public final void initViews(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mutil_select);
        titleView = (TextView) findViewById(R.id.title);
        selectAllView = (TextView) findViewById(R.id.textview_select_all);
        selectAllView.setOnClickListener(this);
        confirmView = (TextView) findViewById(R.id.textview_confirm);
        confirmView.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview_select);
        adapter = new SelectAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
        View rootView = getWindow().getDecorView();
        if (null != rootView) {
            rootView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The window has no title bar, so both setTitle overloads write to the layout's own title
     * view.
     */
    @Override
    public void setTitle(CharSequence charSequence){
        titleView.setText(charSequence);
    }

    @Override
    public void setTitle(int resId){
        titleView.setText(resId);
    }

    public void setConfirmText(int resId){
        confirmView.setText(resId);
    }

    /**
     * Reuses the existing list object after clearing it and resets selectedCount so it matches the
     * new, all-unselected items; the adapter is then told to redraw.
     */
    public void setItems(String[] texts){
        if(items != null){
            items.clear();
        }else{
            items = new ArrayList<>();
        }
        selectedCount = 0;
        for (int i = 0; i < texts.length; i++) {
            SelectableItem item = new SelectableItem();
            item.text = texts[i];
            items.add(item);
        }

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    public void setConfirmListener(OnSelectConfirmListener listener){
        confirmListener = listener;
    }

    @Override
    public void show() {

        super.show();
    }

    public class SelectableItem{
        public boolean selected = false;
        public String text = "";
    }

    public class SelectAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            if(items == null){
                return 0;
            }
            return items.size();
        }

        @Override
        public SelectableItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(position < 0 || position >= getCount()){
                return null;
            }
            ItemViewHolder holder;
            SelectableItem item = getItem(position);
            // Rows are recycled: a new row stores its ItemViewHolder as the tag and a reused row
            // takes it back, which also lets updateCheckState find the checkbox from a clicked
            // view.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_mutil_select, parent, false);
                holder = new ItemViewHolder();
                holder.checkView = (ImageView) convertView.findViewById(R.id.imageview_select);
                holder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
                convertView.setTag(holder);
            }else{
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.nameView.setText(item.text);
            if(item.selected){
                holder.checkView.setImageResource(R.drawable.ic_checkbox_checked);
            }else{
                holder.checkView.setImageResource(R.drawable.ic_checkbox_uncheck);
            }

            return convertView;
        }
    }

    public class ItemViewHolder{
        public ImageView checkView;
        public TextView nameView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId returns the position, so id indexes items directly; ids outside the list are
        // ignored.
        if(items == null
                || id < 0 || id >= items.size()){
            return;
        }
        SelectableItem item = items.get((int)id);
        if(item.selected){
            item.selected = false;
            selectedCount--;
        }else{
            item.selected = true;
            selectedCount++;
        }
        // Only the tapped row's checkbox is redrawn through its holder, rather than refreshing the
        // whole list.
        updateCheckState(view, item.selected);
        updateSelectAllText();
    }

    /**
     * Shows 反选 when every item is selected and 全选 otherwise; an empty or unset list leaves the
     * label unchanged.
     */
    public final void updateSelectAllText(){
        if(this.items == null || this.items.size() == 0){
            return;
        }
        if(selectedCount == items.size()){
            selectAllView.setText("反选");
        }else{
            selectAllView.setText("全选");
        }
    }

    public final void updateCheckState(View view, boolean checked){
        if(view != null && view.getTag() != null && view.getTag() instanceof ItemViewHolder){
            if(checked){
                ((ItemViewHolder) view.getTag()).checkView.setImageResource(R.drawable.ic_checkbox_checked);
            }else{
                ((ItemViewHolder) view.getTag()).checkView.setImageResource(R.drawable.ic_checkbox_uncheck);
            }
        }
    }

    /**
     * If all items are selected, all are cleared and the count becomes 0; otherwise all are
     * selected. For example, 2 of 3 selected gives 3 of 3, and a second call gives 0.
     */
    public final void toggleSelectAll(){
        if(this.items == null || this.items.size() == 0){
            return;
        }
        boolean selectAll;
        if(selectedCount == items.size()){
            selectAll = false;
            selectedCount = 0;
        }else{
            selectAll = true;
            selectedCount = items.size();
        }
        for (SelectableItem item : items){
            item.selected = selectAll;
        }
        updateSelectAllText();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.textview_select_all){
            toggleSelectAll();
        }else if(id== R.id.textview_confirm){
            confirmSelection();
        }
    }

    /**
     * The finally block dismisses the dialog on every exit, including the early returns for no
     * items or no listener and an exception from onConfirm. Selected flags at indexes 0 and 2 of
     * three items produce the list [0, 2].
     */
    public final void confirmSelection(){
        try{
            if(items == null || items.size() ==0){
                return;
            }
            if(confirmListener == null){
                return;
            }
            ArrayList<Integer> selectedIndex  = new ArrayList<>();
            int size = items.size();
            for (int i = 0; i < size; i++){
                if(items.get(i).selected){
                    selectedIndex.add(i);
                }
            }
            confirmListener.onConfirm(selectedIndex);
        }finally {
            dismiss();
        }
    }

    /**
     * Receives the indexes of the selected rows in ascending order, possibly an empty list.
     */
    public interface OnSelectConfirmListener{
        void onConfirm(List<Integer> selectedIndex);
    }
}
