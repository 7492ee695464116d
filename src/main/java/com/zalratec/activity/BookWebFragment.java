/*
 * Shows configured web tags as a list of title rows and four-button grid rows, topped by a bar of
 * up to six recent-history buttons, with native express ads mixed into the same list. onCreate
 * snapshots the config version and tags. onCreateView builds the view hierarchy once and reuses it
 * afterwards. A click on a grid button or a history button is resolved to a ReaderConfig.Item,
 * recorded in WebHistory, and opened either as a web page or as a tag list. The ad loader inserts
 * and removes ad views in the shared items list through the adapter's AdListHost callbacks, and
 * onResume reloads the items when the config version rises. skipRefresh lets setUserVisibleHint
 * and onResume share ad loading so a single visibility change does not load ads twice.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.zalratec.widget.CustomTextView;
import com.shuqi.contq4.R;

import app.ad.feed.NativeAdLoader;
import app.common2.AppUtil;
import app.config.WebConfigManager;
import app.download.WebHistory;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import proto.ReaderConfig;

public class BookWebFragment extends Fragment implements View.OnClickListener {

    public static final int colorWhite = Color.parseColor("#ffffffff");
    /**
     * Fallback colour for title dividers and the fill of the corner "HOT" triangle.
     */
    public static final int colorHot = Color.parseColor("#fff86442");

    /**
     * X coordinate of the vertical divider line drawn in title rows.
     */
    public static final int dividerOffset = AppUtil.dpToPx(10.0F);
    /**
     * Left paddings for grid buttons that carry an icon; expanded rows use the shorter one.
     * hotTagPainter places the icon at iconSize only when the padding exceeds 2 * iconSize (36dp),
     * so 41dp puts the icon at 18dp and 28dp puts it at iconMargin (6dp).
     */
    public static final int indentLong = AppUtil.dpToPx(41.0F);
    public static final int indentShort = AppUtil.dpToPx(28.0F);
    public static final int iconSize = AppUtil.dpToPx(18.0F);
    public static final int iconMargin = AppUtil.dpToPx(6.0F);
    /**
     * Leg length of the right-angled "HOT" triangle in a button's top-right corner.
     */
    public static final int hotSize = AppUtil.dpToPx(22.0F);

    public Activity activity;
    /**
     * Shared by both draw callbacks; each callback sets the colour before it draws. rect is reused
     * for icon bounds on every draw.
     */
    public TextPaint paint = new TextPaint();
    public Rect rect = new Rect();

    public View rootView;

    public ListView listView;
    /**
     * Holds BookWebRow entries and inserted ad Views; grid buttons store their index into this
     * list as their tag.
     */
    public List<Object> items;
    public BookWebAdapter adapter;

    public View historyBar;
    /**
     * Assigned in onCreateView, so refreshHistory can only run after the view is inflated.
     */
    public TextView[] historyButtons = new TextView[6];

    /**
     * Config version that items was taken from; onResume compares it against the manager's current
     * version.
     */
    public int version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        version = WebConfigManager.getInstance().getVersion();
        // Copied into a new list because ads are inserted into and removed from items in place.
        items = new ArrayList<>(WebConfigManager.getInstance().getTags());

        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtil.dpToPx(3.0F));
    }

    /**
     * Fills history buttons from the highest usable slot downwards. With 3 entries and 6 buttons,
     * index starts at 2, buttons 3 to 5 are hidden, and the entries go to buttons 2, 1 and 0 in
     * iteration order. With 10 entries, only the first six are shown.
     */
    public final void refreshHistory() {
        LinkedHashMap<String, String> map = WebHistory.getInstance().getHistory();
        if(map == null || map.size() == 0) {
            historyBar.setVisibility(View.GONE);
            return;
        }

        if(historyBar.getVisibility() == View.GONE)
            historyBar.setVisibility(View.VISIBLE);

        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        int max = historyButtons.length;
        // index is the last slot that will be filled, so every slot above it is hidden first.
        int index = Math.min(max, map.size());
        --index;

        for(int i = index + 1; i < max; ++i)
            historyButtons[i].setVisibility(View.GONE);

        while(iterator.hasNext() && index >= 0) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String name = entry.getValue();

            // An entry with an empty key still uses up its slot, which stays hidden, so fewer
            // entries are shown.
            if(key.length() == 0) {
                historyButtons[index].setVisibility(View.GONE);
                --index;
                continue;
            }

            // An empty name is replaced by the key if the key is shorter than 8 characters, and by
            // a fixed label otherwise.
            if(name.length() == 0)
                name = key.length() < 8 ? key : "未知";

            historyButtons[index].setVisibility(View.VISIBLE);
            historyButtons[index].setText(name);
            // onClick rebuilds a ReaderConfig.Item from this entry.
            historyButtons[index].setTag(entry);
            --index;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned on later calls, so lists and adapters
        // are created only once.
        View fragment = rootView;
        if(fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_book_web, container, false);
            rootView = fragment;

            listView = (ListView) fragment.findViewById(R.id.list_view);

            // The history line is added as a ListView header, which shifts ListView positions, but
            // the adapter positions used as button tags still index items directly.
            View historyView = inflater.inflate(R.layout.web_history_line, null);
            historyBar = historyView.findViewById(R.id.base);
            historyButtons[0] = (TextView) historyView.findViewById(R.id.web_history_btn1);
            historyButtons[1] = (TextView) historyView.findViewById(R.id.web_history_btn2);
            historyButtons[2] = (TextView) historyView.findViewById(R.id.web_history_btn3);
            historyButtons[3] = (TextView) historyView.findViewById(R.id.web_history_btn4);
            historyButtons[4] = (TextView) historyView.findViewById(R.id.web_history_btn5);
            historyButtons[5] = (TextView) historyView.findViewById(R.id.web_history_btn6);

            for(TextView textView : historyButtons)
                textView.setOnClickListener(this);

            // Needs historyBar and every historyButtons slot assigned above.
            refreshHistory();
            listView.addHeaderView(historyView);

            // Ads are loaded only when hosted by MainActivity; any other host gets an adapter with
            // no ad loader.
            if(activity instanceof MainActivity)
                adapter = new BookWebAdapter(activity,
                        ((MainActivity) activity).getPrimaryLoader());
            else
                adapter = new BookWebAdapter(activity, null);

            listView.setAdapter(adapter);
        }
        else if(fragment.getParent() != null) {
            ((ViewGroup) fragment.getParent()).removeView(rootView);
        }

        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Empty grid slots have their tag cleared, so clicks on them end here.
        if(v.getTag() == null)
            return;

        ReaderConfig.Item item = null;

        // An Integer tag is an adapter position set in getView. A Map.Entry tag comes from a
        // history button.
        if(v.getTag() instanceof Integer) {
            int index = (Integer) v.getTag();
            // items can change after the tag was set because ads are inserted or removed, so the
            // index is rechecked and the row may turn out to be an ad View.
            if(index >= 0 && index < items.size()) {
                Object row = items.get(index);
                if(row instanceof BookWebRow) {
                    BookWebRow webRow = (BookWebRow) row;
                    if(!webRow.header) {
                        // The button id selects which of the row's four tag slots was tapped.
                        switch(v.getId()) {
                            case R.id.web_grid_view_button1:
                                if(webRow.tagItems[0] != null)
                                    item = webRow.tagItems[0].getItem();
                                break;
                            case R.id.web_grid_view_button2:
                                if(webRow.tagItems[1] != null)
                                    item = webRow.tagItems[1].getItem();
                                break;
                            case R.id.web_grid_view_button3:
                                if(webRow.tagItems[2] != null)
                                    item = webRow.tagItems[2].getItem();
                                break;
                            case R.id.web_grid_view_button4:
                                if(webRow.tagItems[3] != null)
                                    item = webRow.tagItems[3].getItem();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        else if(v.getTag() instanceof Map.Entry) {
            // Any failure while building the item leaves item null, and the click is ignored.
            try {
                Map.Entry entry = (Map.Entry) v.getTag();
                ReaderConfig.Item.Builder builder = ReaderConfig.Item.newBuilder();
                builder.setQuery((String) entry.getKey());
                builder.setName((String) entry.getValue());
                item = builder.build();
            }
            catch(Exception e) { }
        }

        // Every opened item is written to history first, so the bar reflects it immediately.
        if(item != null) {
            WebHistory.getInstance().addHistory(item.getQuery(), item.getName());
            refreshHistory();

            String query = item.getQuery();
            // Queries starting with "http" open in a web view; any other query opens the tag list
            // screen.
            if(query.startsWith("http"))
                DiscoverWebViewActivity.openUrlDefault(activity, query);
            else
                BookTagsListActivity.launch(activity, item);
        }
    }

    /**
     * Set when setUserVisibleHint already loaded ads for a visible, built fragment, so the
     * following onResume does not load them again.
     */
    public boolean skipRefresh = false;

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so a later resume loads ads again.
        skipRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(version < WebConfigManager.getInstance().getVersion()) {
            // data updated, reload data
            version = WebConfigManager.getInstance().getVersion();
            items = new ArrayList<>(WebConfigManager.getInstance().getTags());
            adapter.notifyDataSetChanged();

            // Ads held by the loader are cleared because the replaced items list no longer
            // contains them.
            if(activity instanceof MainActivity)
                ((MainActivity) activity).getPrimaryLoader().clearAds();
        }

        // load ads unless setUserVisibleHint already did
        if(getUserVisibleHint()) {
            if(skipRefresh)
                skipRefresh = false;
            else
                loadAds();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getUserVisibleHint()) {
            // Before the view exists there is no adapter to feed, so onResume is left to load the
            // ads.
            if(rootView == null)
                skipRefresh = false;
            else {
                skipRefresh = true;
                loadAds();
            }
        }
    }

    /**
     * Passes the adapter as the list host, so the loader places ads through addADViewToPosition
     * and the other AdListHost methods.
     */
    public final void loadAds() {
        if(activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.getPrimaryLoader().loadAdThrottled(
                    mainActivity, 11, adapter);
        }
    }

    /**
     * A title row uses title and titleArgs; a grid row uses up to four tag items, where a null
     * slot is drawn blank. expanded selects the shorter icon indent and keeps an empty fourth slot
     * visible.
     */
    public static class BookWebRow {
        public ReaderConfig.WebTagItem[] tagItems = new ReaderConfig.WebTagItem[4];

        public boolean header;
        public boolean expanded;

        public String title;
        public String titleArgs;

        public BookWebRow(boolean header, boolean expanded, String title, String titleArgs,
                           ReaderConfig.WebTagItem tag0, ReaderConfig.WebTagItem tag1,
                           ReaderConfig.WebTagItem tag2, ReaderConfig.WebTagItem tag3) {
            this.header = header;
            this.expanded = expanded;
            this.title = title;
            this.titleArgs = titleArgs;
            tagItems[0] = tag0;
            tagItems[1] = tag1;
            tagItems[2] = tag2;
            tagItems[3] = tag3;
        }
    }

    /**
     * Renders three view types from items: 0 for title rows, 1 for grid rows and 2 for ad Views.
     */
    public class BookWebAdapter extends BaseAdapter implements NativeAdLoader.AdListHost {

        public Context mContext;
        public LayoutInflater mInflater;
        public CustomTextView.DrawCallback dividerPainter;
        public CustomTextView.DrawCallback hotTagPainter;
        public NativeAdLoader adManager;

        public class HeadHolder {
            public CustomTextView titleView;
            public View emptyView;
        }

        public class GridHolder {
            public CustomTextView[] buttons = new CustomTextView[4];
        }

        public class AdHolder {
            public ViewGroup adContainer;
        }

        public BookWebAdapter(Context context, NativeAdLoader adManager) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            this.adManager = adManager;

            // Draws a vertical divider at dividerOffset, as tall as the text size and centred
            // vertically. Draw argument 0 may carry a colour string; an empty, unparsable or
            // non-string argument falls back to colorHot. Example: height 100, paddings 10 and 10,
            // text size 40 gives y = 20, so the line runs from 30 to 70.
            dividerPainter = new CustomTextView.DrawCallback() {
                @Override
                public void onDraw(CustomTextView view, Canvas canvas) {
                    Object arg = view.getDrawArg(0);
                    if(arg != null && arg instanceof String) {
                        String colorString = (String) arg;
                        if(colorString.length() != 0) {
                            try {
                                paint.setColor(Color.parseColor(colorString));
                            }
                            catch(Exception e) {
                                paint.setColor(colorHot);
                            }
                        }
                        else {
                            paint.setColor(colorHot);
                        }

                        int x = dividerOffset;
                        int y = (view.getMeasuredHeight() - view.getPaddingTop() -
                                view.getPaddingBottom() - (int) view.getTextSize()) / 2;
                        canvas.drawLine(x, view.getPaddingTop() + y,
                                x, view.getMeasuredHeight() - view.getPaddingBottom() - y, paint);
                    }
                    else {
                        paint.setColor(colorHot);
                        int x = dividerOffset;
                        int y = (view.getMeasuredHeight() - view.getPaddingTop() -
                                view.getPaddingBottom() - (int) view.getTextSize()) / 2;
                        canvas.drawLine(x, view.getPaddingTop() + y,
                                x, view.getMeasuredHeight() - view.getPaddingBottom() - y, paint);
                    }
                }
            };

            // Draws only when draw argument 0 is a Boolean; otherwise neither the "HOT" mark nor
            // the icon is drawn.
            hotTagPainter = new CustomTextView.DrawCallback() {
                @Override
                public void onDraw(CustomTextView view, Canvas canvas) {
                    Object isHot = view.getDrawArg(0);
                    if(isHot != null && isHot instanceof Boolean) {
                        if((Boolean) isHot) {
                            paint.setColor(colorHot);
                            Path path = new Path();
                            // The triangle covers the top-right corner, with both legs hotSize
                            // long.
                            path.moveTo(view.getMeasuredWidth() - hotSize, 0);
                            path.lineTo(view.getMeasuredWidth(), 0);
                            path.lineTo(view.getMeasuredWidth(), hotSize);
                            path.close();
                            canvas.drawPath(path, paint);

                            paint.setColor(colorWhite);
                            // hotSize / 2 uses integer division before scaling, so a hotSize of 66
                            // px gives a text size of 33 * 0.72 = 23.76.
                            paint.setTextSize(hotSize / 2 * 0.72f);
                            // The rotation happens inside save/restore, so the diagonal text does
                            // not affect later drawing on this canvas.
                            canvas.save();
                            canvas.rotate(45f, view.getMeasuredWidth() - hotSize * 0.72f,
                                    hotSize * 0.22f);
                            canvas.drawText("HOT", view.getMeasuredWidth() - hotSize * 0.72f,
                                    hotSize * 0.22f, paint);
                            canvas.rotate(-45f);
                            canvas.restore();
                        }

                        Object arg = view.getDrawArg(1);
                        if (arg != null && arg instanceof String) {
                            // Argument 1 is a Base64 image that is decoded on every draw call; if
                            // decoding yields null, no icon is drawn.
                            Bitmap icon = AppUtil.decodeBase64Bitmap((String) arg);
                            if (icon != null) {
                                int size = iconSize;
                                int height = view.getMeasuredHeight();
                                rect.left = view.getPaddingLeft() > size * 2 ? size : iconMargin;
                                rect.right = rect.left + size;
                                // Centres the icon vertically. Example: height 120 and size 54
                                // give top 33 and bottom 87.
                                rect.top = (height - size) / 2;
                                rect.bottom = height - rect.top;
                                canvas.drawBitmap(icon, null, rect, paint);
                            }
                        }
                    }
                }
            };
        }

        @Override
        public int getCount() {
            // Returns 0 while items is null.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object object = items.get(position);
            // Any View in items counts as an ad row.
            if(object instanceof View)
                return 2;

            return ((BookWebRow) object).header ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            // Ad rows reuse a holder whose container hosts the ad view itself.
            if(item instanceof NativeExpressADView) {
                NativeExpressADView adItem = (NativeExpressADView) item;
                AdHolder holder;

                if (null == convertView) {
                    holder = new AdHolder();
                    convertView = mInflater.inflate(R.layout.ad_feed_item_express, null);
                    holder.adContainer = (ViewGroup) convertView.findViewById(R.id.express_ad_container);
                    convertView.setTag(holder);
                } else {
                    holder = (AdHolder) convertView.getTag();
                }

                // Reports the ad's current list position to the loader on every bind.
                adManager.addViewPosition(adItem, position);

                // Already attached to this recycled container, so the ad is not re-added or
                // re-rendered.
                if (holder.adContainer.getChildCount() > 0 && holder.adContainer.getChildAt(0) == adItem) {
                    return convertView;
                }

                if (holder.adContainer.getChildCount() > 0) {
                    holder.adContainer.removeAllViews();
                }

                if (adItem.getParent() != null) {
                    // 防止listview回收重复使用到同一位置的广告
                    ((ViewGroup) adItem.getParent()).removeView(adItem);
                }

                holder.adContainer.addView(adItem);
                // Rendered after it is attached to the container.
                adItem.render();
                return convertView;
            }

            BookWebRow row = (BookWebRow) item;
            if(!row.header) {
                GridHolder holder;

                if(convertView == null) {
                    holder = new GridHolder();
                    convertView = mInflater.inflate(R.layout.listview_item_book_web_line,
                            parent, false);
                    holder.buttons[0] = (CustomTextView) convertView.findViewById(R.id.web_grid_view_button1);
                    holder.buttons[1] = (CustomTextView) convertView.findViewById(R.id.web_grid_view_button2);
                    holder.buttons[2] = (CustomTextView) convertView.findViewById(R.id.web_grid_view_button3);
                    holder.buttons[3] = (CustomTextView) convertView.findViewById(R.id.web_grid_view_button4);
                    convertView.setTag(holder);
                }
                else {
                    holder = (GridHolder) convertView.getTag();
                }

                for(int i = 0; i < holder.buttons.length; ++i) {
                    if (row.tagItems[i] != null) {
                        ReaderConfig.Item webTag = row.tagItems[i].getItem();
                        // The tag is the adapter position, which onClick uses to find this row and
                        // slot.
                        holder.buttons[i].setTag(position);
                        holder.buttons[i].setOnClickListener(BookWebFragment.this);
                        holder.buttons[i].setVisibility(View.VISIBLE);
                        holder.buttons[i].setBackgroundResource(R.drawable.clickable_white);
                        // Shows the query when the tag has no name.
                        holder.buttons[i].setText(StringUtils.isEmpty(webTag.getName()) ?
                                webTag.getQuery() : webTag.getName());
                        // Supplies the hot flag and the icon string as draw arguments 0 and 1 for
                        // hotTagPainter.
                        holder.buttons[i].setDrawCallback(hotTagPainter, row.tagItems[i].getIshot(),
                                row.tagItems[i].getIco());

                        // Without an icon the text is centred with no padding. With an icon, the
                        // left padding leaves room for the icon that hotTagPainter draws.
                        if(StringUtils.isEmpty(row.tagItems[i].getIco())) {
                            holder.buttons[i].setPadding(0, 0, 0, 0);
                            holder.buttons[i].setGravity(Gravity.CENTER);
                        }
                        else {
                            int padding = row.expanded ? indentShort : indentLong;
                            holder.buttons[i].setPadding(padding, 0, 0, 0);
                            holder.buttons[i].setGravity(Gravity.CENTER_VERTICAL);
                        }
                    }
                    else {
                        // Recycled views keep old state, so empty slots are fully reset. An empty
                        // fourth slot is hidden unless the row is expanded, and other empty slots
                        // stay as blank placeholders.
                        holder.buttons[i].setTag(null);
                        holder.buttons[i].setOnClickListener(null);
                        holder.buttons[i].setVisibility(i == 3 && !row.expanded ?
                                View.GONE : View.VISIBLE);
                        holder.buttons[i].setBackgroundResource(R.color.white);
                        holder.buttons[i].setText(null);
                        holder.buttons[i].setDrawCallback(null, new Object[0]);
                    }
                }
            }
            else {
                HeadHolder holder;

                if(convertView == null) {
                    holder = new HeadHolder();
                    convertView = mInflater.inflate(R.layout.listview_item_book_web_head,
                            parent, false);
                    holder.titleView = (CustomTextView) convertView.findViewById(
                            R.id.web_list_text_list_type);
                    holder.emptyView = convertView.findViewById(R.id.web_list_text_empty);
                    convertView.setTag(holder);
                }
                else {
                    holder = (HeadHolder) convertView.getTag();
                }

                // A title row with an empty title shows the spacer view instead of the title.
                if (StringUtils.isEmpty(row.title)) {
                    holder.titleView.setText(null);
                    holder.titleView.setDrawCallback(null, new Object[0]);
                    holder.titleView.setVisibility(View.GONE);
                    holder.emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.titleView.setText(row.title);
                    // titleArgs becomes the divider colour string read by dividerPainter.
                    holder.titleView.setDrawCallback(dividerPainter, row.titleArgs);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.emptyView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public void addADViewToPosition(int position, View nativeExpressADView) {
            // Inserts only at an existing index, so an ad is never appended after the last row;
            // redrawing is left to notifyUpdate.
            if(position >= 0 && position < items.size() && nativeExpressADView != null) {
                items.add(position, nativeExpressADView);
            }
        }

        @Override
        public void removeADView(int position, View nativeExpressADView) {
            // Removes by position only; the view argument is not checked.
            items.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public void notifyUpdate() {
            notifyDataSetChanged();
        }

        @Override
        public void clearADView() {
            // Rebuilds items from the config, which drops every inserted ad view, and records the
            // version so onResume does not reload. The list is not notified here.
            WebConfigManager manager = WebConfigManager.getInstance();
            version = manager.getVersion();
            items = new ArrayList<>(manager.getTags());
        }

        @Override
        public int getDataCount() {
            // The count includes inserted ads.
            return items.size();
        }
    }
}
