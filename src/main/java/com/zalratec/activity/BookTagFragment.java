/*
 * Shows the book category tags as a list of header rows and line rows of up to four buttons, with
 * native express ad views inserted into the same list. The fragment and adapter share the items
 * list. The fragment rebuilds it from BookCategoryManager when the manager's version is newer than
 * tagVersion, while the adapter, as the ad loader's list host, inserts and removes ad views in
 * place. Ads load on a visible resume and when the fragment becomes visible, and skipNextLoad
 * stops a visibility change followed by onResume from loading twice. A button click resolves its
 * row and slot, then opens either a web page or a tag list.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.shuqi.contq4.R;

import app.config.BookCategoryManager;
import app.ad.feed.NativeAdLoader;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import proto.ReaderConfig;

/**
 * 分类
 */
public class BookTagFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ListView listView;
    private BookTagAdapter adapter;
    private Activity activity;
    /**
     * Mixes TagRow entries and ad Views; adapter positions index into it directly, so inserting an
     * ad shifts every row after it.
     */
    private List<Object> items;
    /**
     * Version of the category data that items was built from; onResume rebuilds when the manager
     * reports a higher one.
     */
    private int tagVersion;
    private boolean skipNextLoad = false;

    private void loadTagAds() {
        // Requires the host to be MainActivity; the adapter is passed as the host that receives
        // the loaded ad views.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.getSecondaryLoader().loadAdThrottled(mainActivity, 10, adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        tagVersion = BookCategoryManager.getInstance().getVersion();
        // Copied into a fresh ArrayList, which the adapter later modifies by inserting ad views.
        items = new ArrayList<>(BookCategoryManager.getInstance().getTags());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, list and adapter are built once and reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_book_tag, container, false);

            listView = (ListView) rootView.findViewById(R.id.list_view);
            adapter = new BookTagAdapter(activity, ((MainActivity) activity).getSecondaryLoader());
            listView.setAdapter(adapter);
        } else {
            // Detaches the cached view from its previous container, since a view cannot be added
            // under a second parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a newer category version the list is rebuilt with tag rows only, redrawn, and the
        // loader's ads are cleared.
        if (tagVersion < BookCategoryManager.getInstance().getVersion()) {
            tagVersion = BookCategoryManager.getInstance().getVersion();
            items = new ArrayList<>(BookCategoryManager.getInstance().getTags());
            adapter.notifyDataSetChanged();
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.getSecondaryLoader().clearAds();
        }

        // Loads ads on a visible resume unless setUserVisibleHint already did so just before.
        if (getUserVisibleHint()) {
            if (skipNextLoad) {
                skipNextLoad = false;
            } else {
                loadTagAds();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag so a later resume is not skipped by a stale visibility change.
        skipNextLoad = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            if (rootView != null) {
                // Ads are loaded here, so the following onResume skips its load once
                skipNextLoad = true;
                loadTagAds();
            } else {
                skipNextLoad = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 处理分类按钮点击事件
        if (v.getTag() == null || !(v.getTag() instanceof Integer)) {
            return;
        }
        int index = (Integer)v.getTag();
        // Tags hold row positions set in getView; a tag outside the current list is ignored.
        if (index < 0 || index >= items.size()) {
            return;
        }
        Object obj = items.get(index);
        // Headers and ad views have no tag buttons, so only line rows go on.
        if (!(obj instanceof TagRow) || ((TagRow) obj).isHeader) {
            return;
        }
        TagRow item = (TagRow) obj;
        ReaderConfig.Item book = null;
        // The button id picks the slot: for example, button3 on the row at position 5 reads
        // items.get(5).items[2]; an empty slot leaves book null and nothing opens.
        switch (v.getId()) {
            case R.id.tag_grid_view_button1:
                book = item.items[0];
                break;
            case R.id.tag_grid_view_button2:
                book = item.items[1];
                break;
            case R.id.tag_grid_view_button3:
                book = item.items[2];
                break;
            case R.id.tag_grid_view_button4:
                book = item.items[3];
                break;
        }
        if (book != null) {
            // Queries beginning with "http" open in the web view; anything else opens the tag list
            // for that item.
            if (book.getQuery().startsWith("http")) {
                DiscoverWebViewActivity.openUrlDefault(activity, book.getQuery());
            } else {
                BookTagsListActivity.launch(activity, book);
            }
        }
    }

    /**
     * One list row: a header uses only title, a line uses items with up to four entries, where
     * null means an empty slot.
     */
    public static class TagRow {
        public boolean isHeader;
        public String title;
        public ReaderConfig.Item[] items = new ReaderConfig.Item[4];

        public TagRow(boolean isHeader, String title, ReaderConfig.Item book1, ReaderConfig.Item book2, ReaderConfig.Item book3, ReaderConfig.Item book4) {
            this.isHeader = isHeader;
            this.title = title;
            this.items[0] = book1;
            this.items[1] = book2;
            this.items[2] = book3;
            this.items[3] = book4;
        }
    }

    /**
     * Renders items and, as the ad loader's list host, lets the loader insert, remove and clear ad
     * views in the shared list.
     */
    private class BookTagAdapter extends BaseAdapter implements NativeAdLoader.AdListHost {
        private Context mContext;
        private NativeAdLoader ad;
        private LayoutInflater mInflater;

        public BookTagAdapter(Context ctx, NativeAdLoader ads) {
            mContext = ctx;
            mInflater = LayoutInflater.from(mContext);
            ad = ads;
        }

        @Override
        public int getCount() {
            // The count includes inserted ad views as well as tag rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getDataCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Three types: 0 header, 1 line and 2 ad view, matching getItemViewType so a recycled
            // view always carries the holder of its own type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = items.get(position);
            // Any View in the list counts as an ad; everything else must be a TagRow.
            if (obj instanceof View) {
                return 2;
            }
            TagRow row = (TagRow)obj;
            return row.isHeader ? 0 : 1;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Object obj = getItem(i);
            if (obj instanceof NativeExpressADView) {
                AdHolder holder;
                NativeExpressADView view = (NativeExpressADView)obj;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ad_feed_item_express, null);
                    holder = new AdHolder();
                    holder.container = (ViewGroup)convertView.findViewById(R.id.express_ad_container);
                    convertView.setTag(holder);
                } else {
                    holder = (AdHolder)convertView.getTag();
                }
                // Tells the loader the position this ad is now drawn at.
                ad.addViewPosition(view, i);
                // If this row already shows the same ad, it is neither re-added nor rendered
                // again.
                if (holder.container.getChildCount() > 0 && holder.container.getChildAt(0) == view) {
                    // already attached to this row
                } else {
                    if (holder.container.getChildCount() > 0) {
                        holder.container.removeAllViews();
                    }
                    // The ad may still sit in another recycled row, and a view can have only one
                    // parent, so it is detached before being added and rendered here.
                    if (view.getParent() != null) {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                    holder.container.addView(view);
                    view.render();
                }
                return convertView;
            }

            final TagRow row = (TagRow) obj;
            if (row.isHeader) {
                HeaderHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_item_book_tag_head, viewGroup, false);
                    holder = new HeaderHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tag_list_text_list_type);

                    convertView.setTag(holder);
                } else {
                    holder = (HeaderHolder) convertView.getTag();
                }

                holder.title.setText(row.title);

            } else {
                LineHolder holder;

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_item_book_tag_line, viewGroup, false);
                    holder = new LineHolder();
                    holder.buttons[0] = (TextView) convertView.findViewById(R.id.tag_grid_view_button1);
                    holder.buttons[1] = (TextView) convertView.findViewById(R.id.tag_grid_view_button2);
                    holder.buttons[2] = (TextView) convertView.findViewById(R.id.tag_grid_view_button3);
                    holder.buttons[3] = (TextView) convertView.findViewById(R.id.tag_grid_view_button4);

                    convertView.setTag(holder);

                } else {
                    holder = (LineHolder) convertView.getTag();
                }

                // Each button binds the matching slot: its text is the name, or the query when the
                // name is empty, and its tag is the row position read by onClick.
                for (int j = 0; j < holder.buttons.length; j++) {
                    ReaderConfig.Item b = row.items[j];
                    if (b != null) {
                        holder.buttons[j].setText(StringUtils.isEmpty((CharSequence) b.getName()) ? b.getQuery() : b.getName());
                        holder.buttons[j].setVisibility(View.VISIBLE);
                        holder.buttons[j].setTag(i);

                        holder.buttons[j].setOnClickListener(BookTagFragment.this);
                    } else {
                        // Empty slots become invisible but keep their space, and clearing their
                        // tag and listener stops a recycled button from acting for an old row.
                        holder.buttons[j].setText(null);
                        holder.buttons[j].setVisibility(View.INVISIBLE);
                        holder.buttons[j].setTag(null);
                        holder.buttons[j].setOnClickListener(null);
                    }
                }
            }

            return convertView;
        }

        @Override
        public void addADViewToPosition(int position, View view) {
            // Only positions inside the current list are accepted, so an ad cannot be appended
            // after the last row; this method does not redraw, notifyUpdate does.
            if (position >= 0 && position < items.size()) {
                if (view != null) {
                    items.add(position, view);
                }
            }
        }

        @Override
        public void removeADView(int position, View view) {
            // Removes whatever sits at that position, then redraws.
            items.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public void notifyUpdate() {
            notifyDataSetChanged();
        }

        @Override
        public void clearADView() {
            // 恢复为仅含分类项的列表
            BookCategoryManager manager = BookCategoryManager.getInstance();
            tagVersion = manager.getVersion();
            // Resets the list to tag rows only and syncs tagVersion with the manager; no redraw is
            // triggered here.
            items = new ArrayList<>(manager.getTags());
        }

        private class LineHolder {
            /**
             * The four buttons in slot order, matching the indexes of TagRow.items.
             */
            public TextView[] buttons = new TextView[4];
        }

        private class HeaderHolder {
            public TextView title;
        }

        private class AdHolder {
            public ViewGroup container;
        }
    }

}
