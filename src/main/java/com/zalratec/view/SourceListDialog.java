/*
 * Shows a bottom-anchored dialog with paged tabs for switching a book's source or jumping to a
 * matching chapter on another site. The outer loadSources compares the requested book and chapter
 * with the cached fields to pick a load mode, fetches through CacheLoader, trims the result with
 * SourceResult.filter and hands it to the page views: page 0 lists sources, used hosts and web
 * search results, and page 1 lists chapters. A static SearchSession, shared by every instance,
 * posts progress to DialogHandler, which refreshes page 0. Choices reach the caller through
 * SourceSelectListener, and the dialog then dismisses itself.
 */
package com.zalratec.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.TabIndicator.TabTitle;
import com.zalratec.widget.UpdateV2ListView;
import com.shuqi.contq4.R;

import app.selmerex.BookSourceRouter;
import app.selmerex.CallbackTypes;
import app.selmerex.SearchHelper.SearchResult;
import app.selmerex.SearchHelper.SearchSession;
import app.common.DeviceInfo;
import app.common2.AppUtil;
import app.common2.TimeUtil;
import app.dialog.LoadingDialog;
import app.download.CacheLoader;
import app.photo.MessageDialog;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The last loaded book, chapter and lists stay in fields, so a later loadSources call for the same
 * book and chapter can show the dialog again without fetching.
 */
public class SourceListDialog extends Dialog {

    /**
     * Holds both lists from one fetch; filter decides whether anything in them is worth showing
     * for the requested load mode.
     */
    public static class SourceResult {
        public ArrayList<ChapterItem> chapterItems;
        public ArrayList<SourceItem> sourceItems;

        /**
         * Returns null when the lists for the mode hold nothing new: empty, null, or a single
         * entry equal to the current one. Example: mode 8 with one SourceItem whose id equals
         * currSiteId gives null, and the caller treats that as error 2. Other modes return this
         * unchanged.
         */
        public SourceResult filter(int loadFlag, String currSiteId, String currCId) {
            if (loadFlag == 7) {
                if (chapterItems == null || chapterItems.size() == 0 || (chapterItems.size() == 1 && currCId != null && currCId.equals(chapterItems.get(0).getCid()))) {
                    return null;
                }
            } else if (loadFlag == 8) {
                if (sourceItems == null || sourceItems.size() == 0 || (sourceItems.size() == 1 && currSiteId != null && currSiteId.equals(sourceItems.get(0).getSourceId()))) {
                    return null;
                }
            } else if (loadFlag == 9) {
                // Mode 9 clears each list on its own, so the object can come back with one list
                // null; the caller checks each list before using it. This mutates the object in
                // place.
                if (chapterItems == null || chapterItems.size() == 0 || (chapterItems.size() == 1 && currCId != null && currCId.equals(chapterItems.get(0).getCid()))) {
                    chapterItems = null;
                }
                if (sourceItems == null || sourceItems.size() == 0 || (sourceItems.size() == 1 && currSiteId != null && currSiteId.equals(sourceItems.get(0).getSourceId()))) {
                    sourceItems = null;
                }
                if (chapterItems == null && sourceItems == null) {
                    return null;
                }
            }
            return this;
        }
    }

    /**
     * One candidate source row: id, display name, newest chapter title, chapter count, and a type
     * that selects its time label.
     */
    public static class SourceItem {
        public String sourceId;
        public String siteName;
        public String latestChapter;
        public int type;
        public int chapterCount;
        public SourceItem(String id, String name, String latChapter, int cc, int tp) {
            sourceId = id;
            siteName = name;
            latestChapter = latChapter;
            chapterCount = cc;
            type = tp;
        }

        public int getChapterCount() {
            return chapterCount ;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getSiteName()
        {
            // An empty or null site name falls back to a fixed label, so the row never shows
            // blank.
            return StringUtils.isEmpty(siteName) ? "云端最优" : siteName;
        }

        public String getLatestChapter() {
            return latestChapter;
        }

        public boolean hasChapters()
        {
            return chapterCount > 0;
        }

        /**
         * The label text comes from TimeUtil, keyed on the type value, not on any stored time.
         */
        public String getSourceLabel(Context con) {
            return TimeUtil.getRelativeTimeLabel(type, con);
        }
    }

    /**
     * One chapter found on another site; the listener receives it when the user picks it on page
     * 1.
     */
    public static class ChapterItem {
        public String mCid;
        public String mCidx;
        public String mSiteName;
        public String mTitle;
        public String mUrl;

        public ChapterItem(String cid, String cidx, String siteName, String title, String url){
            mCid = cid;
            mCidx = cidx;
            mSiteName = siteName;
            mTitle = title;
            mUrl = url;
        }

        public static String getTitle(ChapterItem item) {
            return item.mTitle;
        }

        public static String getSiteName(ChapterItem item) {
            return item.mSiteName;
        }

        /**
         * Valid only when all five fields are non-null and non-empty.
         */
        public boolean isValid() {
            if(isNotEmpty(mCid) && isNotEmpty(mCidx) && isNotEmpty(mUrl) && isNotEmpty(mSiteName) && isNotEmpty(mTitle)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "mCid:" + mCid + ",mCidx:" + mCidx + ",mSiteName:" + mSiteName + ",mTitle:" + mTitle + ",mUrl:" + mUrl;
        }

        public String getCid() {
            return mCid;
        }

        public String getUrl() {
            return mUrl;
        }

        public final boolean isNotEmpty(String str) {
            return str != null && str.length() != 0;
        }
    }

    /**
     * Known sources for the current book, filled by a mode 8 or 9 fetch; null means not loaded,
     * and mode selection uses that to fetch again.
     */
    public ArrayList<SourceItem> sourceItems = null;
    public ArrayList<ChapterItem> chapterItems = null;
    /**
     * Hosts from the book's metadata, listed on page 0 under their own header; set by
     * UpdateResultView.loadSources and also fed into a new SearchSession.
     */
    public List<String> extraSources = null;
    public ViewPager viewPager;
    public TabIndicator tabIndicator;
    public String[] titles;
    /**
     * Index 0 is the source page and index 1 the chapter page; the init methods write adapters to
     * these fixed indexes.
     */
    public SourceResultview[] resultViews;
    public PagerAdapter pagerAdapter;
    public LayoutInflater inflater;
    public Context context;
    public SourceSelectListener listener = null;
    /**
     * These current* fields describe the last request; the next loadSources compares against them
     * to decide what to fetch, and the adapters use them to highlight the current row.
     */
    public String currentBookId = null;
    public String currentChapterId = null;
    public String currentChapterIdx = null;
    public String currentChapterTitle = null;
    public String currentHost = null;
    /**
     * Id or URL of the source in use; rows matching it are highlighted, and picking it again asks
     * for no confirmation.
     */
    public String selectedSource = null;
    /**
     * Static, so one search outlives a dialog instance and can be reused by the next one for the
     * same book; DialogHandler ignores messages when it is null.
     */
    public static SearchSession currentSearch = null;
    /**
     * Pending fetch, kept so dismiss can hand it to AppUtil.cancelTask.
     */
    public AsyncTask<Object, Object, Boolean> loadTask = null;
    public LoadingDialog loadingDialog = null;
    /**
     * Created per dialog; a reused search is pointed at it in UpdateResultView.loadSources.
     */
    public DialogHandler handler = new DialogHandler(this);
    /**
     * Holds a color resource id resolved from the theme, not a color value; it is passed to
     * ContextCompat.getColor at bind time.
     */
    public int highlightColor;

    public interface SourceSelectListener
    {
        void onSourceChanged(String sourceId);
        void onChapterSelected(String cidx, ChapterItem item);
    }

    /**
     * Builds the pages and adapters first, then makes the window full width, content height and
     * pinned to the bottom with a slide animation, and resolves the highlight color from the
     * theme.
     */
    public SourceListDialog(Context context)
    {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_source);
        loadingDialog = new LoadingDialog(context);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        tabIndicator = (TabIndicator)findViewById(R.id.tabindicator);
        initViews();
        Window window = getWindow();
        // Changes to the window attributes take effect only once they are handed back through
        // onWindowAttributesChanged.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        window.setBackgroundDrawableResource(R.color.transparent);
        setCanceledOnTouchOutside(true);
        // Passing true resolves references, so resourceId holds the final color resource the theme
        // points at.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.sourcelist_highlight_textColor, typedValue, true);
        highlightColor = typedValue.resourceId;

        // Clearing the decor padding lets the content reach the screen edges despite MATCH_PARENT
        // width.
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Cancels the fetch after closing, so a late callback from a dismissed dialog has no task to
     * finish.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        AppUtil.cancelTask(loadTask);
    }

    /**
     * Builds one page view and one tab title per string in change_source_title_name. The list
     * setup below writes to indexes 0 and 1, so the array needs at least two titles.
     */
    public final void initViews()
    {

        titles = context.getResources().getStringArray(R.array.change_source_title_name);
        resultViews = new SourceResultview[titles.length];
        ArrayList<TabTitle> tpsTitles = new ArrayList<TabTitle>();
        for(int i = 0 ; i < titles.length ; i ++)
        {
            tpsTitles.add(new TabTitle(titles[i]));
            // Only the first page gets the pull-to-refresh list that drives the web search; the
            // others use a plain ListView.
            if(i == 0) {
                resultViews[i] = new UpdateResultView(context);
            }
            else {
                resultViews[i] = new ListResultView(context);
            }
        }
        // Both adapters need resultViews already filled, so these calls follow the loop.
        initChapterList();
        initSourceList();
        // Every page view is created once and kept; the pager only attaches and detaches these
        // same instances, and isViewFromObject matches by identity.
        pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0==arg1;
            }

            @Override
            public int getCount() {
                return resultViews.length;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(resultViews[position]);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(resultViews[position], 0);
                return resultViews[position];
            }
        };
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(tpsTitles);
        // The indicator also listens to page changes, so swiping moves the tab highlight.
        viewPager.addOnPageChangeListener(tabIndicator);
        viewPager.setCurrentItem(0);
    }

    /**
     * Counts data rows only, without header rows; the handler and page 0 use zero to decide
     * whether to replace the list with a message.
     */
    public final int countItems() {
        int ret = 0;
        if (sourceItems != null) {
            ret += sourceItems.size();
        }
        if (extraSources != null) {
            ret += extraSources.size();
        }
        if (currentSearch != null) {
            ret += currentSearch.results.size();
        }
        return ret;
    }

    /**
     * Page 0 view: a refreshable list whose refresh callback starts or continues the shared web
     * search.
     */
    public class UpdateResultView extends SourceResultview implements UpdateV2ListView.OnRefreshListener {

        public UpdateV2ListView refreshList;
        public String currentBookName;
        public String fallbackSource;

        public UpdateResultView(Context context) {
            super(context);
            refreshList = new UpdateV2ListView(context);
            refreshList.setOnRefreshListener(this);
            refreshList.setDivider(null);
            addView(refreshList);
        }

        @Override
        public void showMessage(String msg) {
            messageView.setText(msg);
            refreshList.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void showList() {
            refreshList.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        /**
         * A new session is built only when none exists and a book name is known. It searches the
         * extra hosts, or the single fallback host when there are none.
         */
        @Override
        public void onRefresh() {
            if (currentSearch == null) {
                if (currentBookName == null) {
                    return;
                }
                currentSearch = new SearchSession(currentBookName, handler);
                // forceLoad is set on every session built here, before the first loadNext.
                currentSearch.forceLoad = true;
                if (extraSources != null) {
                    currentSearch.sources.addAll(extraSources);
                } else if (fallbackSource != null) {
                    currentSearch.sources.add(fallbackSource);
                }
            }
            // When the session has no more pages, the list's more-view is reset instead of
            // loading.
            if (currentSearch.hasMore()) {
                currentSearch.loadNext();
            } else {
                refreshList.resetMoreView();
            }
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            refreshList.setAdapter(adapter);
        }

        @Override
        public void setOnItemClickListener(AdapterView.OnItemClickListener oic) {
            refreshList.setOnItemClickListener(oic);
        }

        /**
         * Asks the session to reload, then notifies whichever adapter the list holds, unwrapping
         * it when the list has wrapped it with header views.
         */
        @Override
        public void refresh() {
            if (currentSearch != null) {
                currentSearch.reload();
            }
            ListAdapter adapter = refreshList.getAdapter();
            if (adapter instanceof BaseAdapter)
                ((BaseAdapter)adapter).notifyDataSetChanged();
            else if (adapter instanceof HeaderViewListAdapter)
                ((BaseAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter()).notifyDataSetChanged();
        }

        /**
         * Loading hides the list's more-view and finishing resets it; the handler calls this on
         * each search message.
         */
        @Override
        public void setLoading(boolean loading) {
            if (loading) {
                refreshList.hideMoreView();
            } else {
                refreshList.resetMoreView();
            }
        }

        /**
         * Decides whether the shared search can be reused for the current book. With no session it
         * sets up hosts and triggers a refresh; a running session, or one for another book, is
         * cancelled and dropped; an idle session for the same book is reused.
         */
        @Override
        public void loadSources(boolean auto, String id) {
            // Book name and host list come from the global book metadata, not from the arguments;
            // only the auto flag and current source id are passed in.
            DBBookMeta bookInfo = DeviceInfo.userInfo.getBookMeta();
            boolean noItems = false;
            if (bookInfo != null && !StringUtils.isEmpty(bookInfo.getName())) {
                currentBookName = bookInfo.getName();
                if (currentSearch == null) {
                    List<String> fullSources = bookInfo.getAllSource();
                    List<String> extraSrc = null;
                    // Example: hosts ["a"] with id "a" gives fallbackSource "a" and no host
                    // section; hosts ["a","b"] are all listed as extra sources; no hosts leaves
                    // both unset.
                    if (fullSources == null || fullSources.size() == 0) {
                        fallbackSource = null;
                    } else if (fullSources.size() == 1 && id != null && id.equals(fullSources.get(0))) {
                        fallbackSource = id;
                    } else {
                        fallbackSource = null;
                        extraSrc = fullSources;
                    }
                    refreshList.setAutoAndRefresh(auto);
                    extraSources = extraSrc;
                } else if (currentSearch.loading || !currentBookName.equals(currentSearch.bookName)) {
                    currentSearch.cancel();
                    List<String> fullSources = bookInfo.getAllSource();
                    List<String> extraSrc = null;
                    if (fullSources == null || fullSources.size() == 0) {
                        fallbackSource = null;
                    } else if (fullSources.size() == 1 && id != null && id.equals(fullSources.get(0))) {
                        fallbackSource = id;
                    } else {
                        fallbackSource = null;
                        extraSrc = fullSources;
                    }
                    refreshList.setAutoAndRefresh(auto);
                    extraSources = extraSrc;
                    currentSearch = null;
                } else {
                    // Only the reuse path checks for emptiness, so an empty reused result keeps
                    // whatever message the handler last showed.
                    noItems = countItems() == 0;
                    // The reused search posts to this dialog from now on.
                    currentSearch.handler = handler;
                    if (currentSearch.hasMore()) {
                        refreshList.startAutoRefresh();
                    } else {
                        refreshList.resetMoreView();
                    }
                }
            }
            // Refresh runs on every path, so the adapter count picks up the new sourceItems and
            // extraSources.
            refresh();
            if (!noItems) {
                showList();
            }
        }
    }

    /**
     * Plain list page used for every tab after the first; it starts no loading of its own.
     */
    public class ListResultView extends SourceResultview {
        public ListView listView;
        public ListResultView(Context context) {
            super(context);
            listView = new ListView(context);
            listView.setDivider(null);
            addView(listView);
        }

        @Override
        public void showMessage(String msg) {
            messageView.setText(msg);
            listView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void showList() {
            listView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            listView.setAdapter(adapter);
        }

        @Override
        public void setOnItemClickListener(AdapterView.OnItemClickListener oic) {
            listView.setOnItemClickListener(oic);
        }

        @Override
        public void refresh() {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof BaseAdapter)
                ((BaseAdapter)adapter).notifyDataSetChanged();
            else if (adapter instanceof HeaderViewListAdapter)
                ((BaseAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter()).notifyDataSetChanged();
        }

        @Override
        public void setLoading(boolean on) {

        }

        @Override
        public void loadSources(boolean auto, String id) {

        }
    }

    /**
     * Base page: a centered message view added first, with the subclass list added on top;
     * showMessage and showList switch which of the two is visible.
     */
    public static abstract class SourceResultview extends FrameLayout {
        public TextView messageView;

        public SourceResultview(Context context) {
            super(context);
            // Fills the page and starts hidden, so a page shows its list until showMessage is
            // called.
            messageView = new TextView(context);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            messageView.setLayoutParams(lp);
            messageView.setGravity(Gravity.CENTER);
            messageView.setVisibility(View.GONE);
            messageView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
            addView(messageView);
        }
        abstract public void showMessage(String msg);
        abstract public void showList();
        abstract public void setLoading(boolean on);
        abstract public void loadSources(boolean auto, String id);
        abstract public void setAdapter(ListAdapter adapter);
        abstract public void setOnItemClickListener(AdapterView.OnItemClickListener oic);
        abstract public void refresh();
    }

    public final void initSourceList()
    {
        // Page 0 adapter lays rows out in three sections: sources, a header plus used hosts, then
        // a header plus web results. Each header appears only when its section has rows.
        resultViews[0].setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Example: 3 sources, 2 hosts and 4 results give 3 + (2+1) + (4+1) = 11 rows.
                int ret = 0;
                if (sourceItems != null) {
                    ret += sourceItems.size();
                }
                if (extraSources != null) {
                    int sz = extraSources.size();
                    ret += sz;
                    if (sz > 0) {
                        ret++;
                    }
                }
                if (currentSearch != null) {
                    int sz = currentSearch.results.size();
                    ret += sz;
                    if (sz > 0) {
                        ret++;
                    }
                }

                return ret;
            }

            @Override
            public Object getItem(int position) {
                return getRawItem(position, getItemViewType(position));
            }

            // Maps a row position to its data by subtracting the rows before it. With the 3/2/4
            // example, host rows 4–5 map to indexes 0–1 and web rows 7–10 to indexes 0–3.
            public Object getRawItem(int position, int viewType) {
                switch (viewType) {
                    case 0:
                        return sourceItems.get(position);
                    case 1:
                        int left = sourceItems != null ? sourceItems.size() : 0;
                        return extraSources.get(position - left - 1);
                    case 2:
                        int base = sourceItems != null ? sourceItems.size() : 0;
                        if (extraSources != null) {
                            int extraCount = extraSources.size();
                            base += extraCount;
                            if (extraCount > 0) {
                                base++;
                            }
                        }
                        // Skips the web section's own header row.
                        base++;
                        return currentSearch.results.get(position - base);
                    // Header rows return an Integer flag instead of data; the click listener
                    // relies on that type to ignore them.
                    case 3:
                        // 1 marks the header of the used sources, 0 the header of the web results
                        int extraCount = extraSources == null ? 0 : extraSources.size();
                        if (extraCount == 0) {
                            return 0;
                        }
                        // The used-hosts header sits right after the last source row, at position
                        // 3 in the example; any other header is the web header.
                        int start = sourceItems == null ? 0 : sourceItems.size();
                        return position == start ? 1 : 0;
                }
                return 0;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 4;
            }


            // Walks the sections in order, counting each header row where it exists. With the
            // 3/2/4 example: 0–2 give type 0, 3 type 3, 4–5 type 1, 6 type 3, 7–10 type 2.
            @Override
            public int getItemViewType(int position) {
                int sourceEnd = 0;
                if (sourceItems != null) {
                    sourceEnd = sourceItems.size();
                    if (position < sourceEnd) {
                        return 0;
                    }
                }
                int hostEnd = sourceEnd;
                if (extraSources != null) {
                    hostEnd += extraSources.size();
                    // An empty host list adds no header, so the web section follows the sources
                    // directly.
                    if (hostEnd > sourceEnd) {
                        if (position == sourceEnd) {
                            return 3;
                        }
                        // account for the header row
                        hostEnd++;
                        if (position < hostEnd) {
                            return 1;
                        }
                    }

                }
                int webEnd = hostEnd;
                if (currentSearch != null) {
                    webEnd +=  currentSearch.results.size();
                    if (webEnd > hostEnd) {
                        if (position == hostEnd) {
                            return 3;
                        }
                        // The extra 1 covers the web header already counted at hostEnd.
                        if (position < webEnd + 1) {
                            return 2;
                        }
                    }
                }

                // Any position past the sections also reports a header.
                return 3;
            }

            // Binds each row by type, reusing convertView when given; the four view types keep
            // recycled rows matched to their layouts.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int type = getItemViewType(position);
                if (type == 0) {
                    SourceItem item = (SourceItem) getRawItem(position, 0);
                    if(convertView == null) {
                        convertView = inflater.inflate(R.layout.listview_item_changesource_list, parent, false);
                        SourceHolder holder = new SourceHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
                        holder.siteView = (TextView) convertView.findViewById(R.id.textview_site);
                        holder.infoView = (TextView) convertView.findViewById(R.id.textview_info);
                        convertView.setTag(holder);
                    }
                    SourceHolder holder = (SourceHolder) convertView.getTag();
                    holder.siteView.setText(item.getSiteName());
                    holder.titleView.setText("新：" + item.getLatestChapter());
                    holder.infoView.setText("共" + item.getChapterCount() + "章 / " + item.getSourceLabel(context));
                    // The highlight is set or reset on every bind, because a recycled row may
                    // carry the other state.
                    if(selectedSource !=null && selectedSource.equals(item.getSourceId())) {
                        holder.titleView.setTextColor(ContextCompat.getColor(context, highlightColor));
                        holder.siteView.setTextColor(ContextCompat.getColor(context, highlightColor));
                        holder.infoView.setTextColor(ContextCompat.getColor(context, highlightColor));
                    } else {
                        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                        holder.siteView.setTextColor(ContextCompat.getColor(context, R.color.gray));
                        holder.infoView.setTextColor(ContextCompat.getColor(context, R.color.gray));
                    }
                } else if (type == 2) {
                    SearchResult item = (SearchResult)getRawItem(position, 2);
                    if(convertView == null) {
                        convertView = inflater.inflate(R.layout.listview_item_changesource_list_web, parent, false);
                        SourceHolder holder = new SourceHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
                        holder.infoView = (TextView) convertView.findViewById(R.id.textview_info);
                        holder.siteView = (TextView) convertView.findViewById(R.id.textView_jumpurl);
                        convertView.setTag(holder);
                    }
                    SourceHolder holder = (SourceHolder)convertView.getTag();
                    holder.titleView.setText(item.title);
                    holder.infoView.setText(item.info);
                    holder.siteView.setText(item.jumpUrl);
                    // A web result is highlighted only when it has a match whose URL equals the
                    // selected source.
                    if (selectedSource != null && item.match != null  && selectedSource.equals(item.match.url)) {
                        holder.titleView.setTextColor(ContextCompat.getColor(context, highlightColor));
                        holder.infoView.setTextColor(ContextCompat.getColor(context, highlightColor));
                        holder.siteView.setTextColor(ContextCompat.getColor(context, highlightColor));
                    } else {
                        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                        holder.infoView.setTextColor(ContextCompat.getColor(context, R.color.gray));
                        holder.siteView.setTextColor(ContextCompat.getColor(context, R.color.gray));
                    }
                } else if (type == 3) {
                    if (convertView == null) {
                        TextView tv = new TextView(context);
                        convertView = tv;
                        int pHeight = AppUtil.dpToPx(15.0f);
                        tv.setPadding(AppUtil.dpToPx(10.0f), pHeight, 0, pHeight);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.micro_text_size));
                        tv.setTextColor(ContextCompat.getColor(context, R.color.gray));
                        tv.setClickable(false);
                    }

                    // The flag from getRawItem picks the header text: 0 for the web results
                    // header, 1 for the used hosts header.
                    if ((Integer)getRawItem(position, 3) == 0) {
                        ((TextView)convertView).setText("以下为全网搜索结果");
                    } else {
                        ((TextView)convertView).setText("以下曾经用过的来源");
                    }
                } else if (type == 1) {
                    if (convertView == null) {
                        TextView tv = new TextView(context);
                        convertView = tv;
                        int pSmall = AppUtil.dpToPx(5.0f);
                        int pBigger = AppUtil.dpToPx(15.0f);
                        tv.setPadding(pBigger, pSmall, pBigger, pSmall);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_text_size));
                        tv.setBackgroundResource(R.drawable.clickable);
                        tv.setMaxLines(1);
                    }
                    TextView tv = (TextView)convertView;
                    // Host rows hold plain strings, shown and compared through String.valueOf.
                    Object o = getRawItem(position, 1);
                    tv.setText(String.valueOf(o));
                    if (selectedSource != null && selectedSource.equals(String.valueOf(o))) {
                        tv.setTextColor(ContextCompat.getColor(context, highlightColor));
                    } else {
                        tv.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                    }
                }

                // Each row's id is set to its position.
                convertView.setId(position);
                return convertView;
            }

            public class SourceHolder {
                public TextView titleView;
                public TextView siteView;
                public TextView infoView;
            }
        });

        // Turns the clicked row into a source string: id for a SourceItem, match URL for a web
        // result, the text for a host. Header rows and rows with nothing to match are ignored.
        resultViews[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getItemAtPosition(position);
                if (obj == null || obj instanceof Integer) {
                    return;
                }
                String source = null;
                if (obj instanceof SourceItem) {
                    source = ((SourceItem)obj).getSourceId();
                } else if (obj instanceof SearchResult) {
                    SearchResult res = (SearchResult) obj;
                    if (res.match != null) {
                        source = res.match.url;
                    }
                } else if (obj instanceof String) {
                    source = String.valueOf(obj);
                }
                // Picking the source already in use asks nothing; a different one asks for
                // confirmation first, and only confirming updates selectedSource, notifies the
                // listener and dismisses.
                if (source != null && !source.equals(selectedSource)) {
                    final String selectedId = source;
                    showConfirm(R.string.change_source_notice, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedSource = selectedId;
                            if (listener != null) {
                                listener.onSourceChanged(selectedSource);
                            }
                            dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Page 1 adapter lists chapterItems; a tap reports the chapter and closes the dialog.
     */
    public final void initChapterList()
    {
        resultViews[1].setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A null list counts as empty, so the page can be refreshed before any fetch.
                return chapterItems == null ? 0 : chapterItems.size() ;
            }

            @Override
            public ChapterItem getItem(int position) {
                return chapterItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ChapterItem item = getItem(position);
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_item_changesource_chapter, parent, false);
                    ChapterHolder holder = new ChapterHolder();
                    holder.leftView = (TextView)convertView.findViewById(R.id.textview_left);
                    holder.rightView = (TextView)convertView.findViewById(R.id.textview_right);
                    convertView.setTag(holder);
                }
                ChapterHolder holder = (ChapterHolder)convertView.getTag();
                holder.leftView.setText(ChapterItem.getSiteName(item));
                holder.rightView.setText(ChapterItem.getTitle(item));
                // The current chapter is highlighted by cid, and the color is reset on recycled
                // rows.
                if(currentChapterId != null && currentChapterId.equals(item.getCid())) {
                    holder.leftView.setTextColor(ContextCompat.getColor(context, highlightColor));
                    holder.rightView.setTextColor(ContextCompat.getColor(context, highlightColor));
                } else {
                    holder.leftView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                    holder.rightView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                }
                convertView.setId(position);
                return convertView;
            }

            public class ChapterHolder {
                public TextView leftView;
                public TextView rightView;
            }
        });
        resultViews[1].setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id equals its position, so it indexes chapterItems directly;
                // out-of-range ids are ignored.
                if (id >= chapterItems.size() || id < 0) {
                    return;
                }
                ChapterItem item = chapterItems.get((int)id);
                currentChapterId = item.getCid();
                if (listener != null) {
                    // The listener gets the reader's current chapter index together with the
                    // chosen chapter from another site.
                    listener.onChapterSelected(currentChapterIdx, item);
                }
                dismiss();
            }
        });
    }

    /**
     * Opens a message dialog whose confirm button runs onConfirm; cancel only closes it.
     */
    public final void showConfirm(int msgId, View.OnClickListener onConfirm)
    {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(getContext().getString(R.string.alert_title));
        dialog.setMessage(getContext().getString(msgId));
        dialog.setConfirmButton(R.string.confirm, onConfirm);
        dialog.setCancelButtonText(getContext().getString(R.string.cancel),null);
        dialog.show();
    }

    public void setListener(SourceSelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Shows the dialog on page idx, or on the current page when idx is negative. Nothing is shown
     * when the context is gone or its activity is finishing.
     */
    public void showAtPage(int idx)
    {
        if(context == null || ((context instanceof Activity && ((Activity)context).isFinishing())))
        {
            return;
        }
        if(idx >= 0 && viewPager != null)
        {
            viewPager.setCurrentItem(idx);
        }
        super.show();
    }

    /**
     * Entry point. Null bookId or meta returns without showing anything. The call stores the
     * request in the current* fields, picks a load mode from what is already cached, and shows the
     * dialog once loading ends.
     */
    public void loadSources(String bookId, String bookName, String srcId, Book.ChapterMeta meta, final int idx)
    {
        if(bookId == null || meta == null)
        {
            return ;
        }
        // Chapters load only when the chapter has a title and the book, the chapter index or the
        // cached chapter list differ. Example: same book, new cidx, sources cached gives mode 7.
        boolean loadChapters = !StringUtils.isEmpty(meta.title) &&
                (StringUtils.isEmpty(currentBookId) || !currentBookId.equals(bookId) ||
                StringUtils.isEmpty(currentChapterIdx)|| !currentChapterIdx.equals(meta.cidx)
                || chapterItems == null);
        // Sources reload only for a new book or when none are cached.
        boolean loadSources = StringUtils.isEmpty(currentBookId) ||
                !currentBookId.equals(bookId) || sourceItems == null;
        // 9: chapters and sources, 7: chapters only, 8: sources only, 0: nothing to load
        int loadMode = 0;
        if(!loadChapters && !loadSources){
            loadMode = 0;
        }else if(loadChapters && loadSources){
            loadMode = 9;
        }else if(loadChapters){
            loadMode = 7;
        }else{
            loadMode = 8;
        }
        // State is updated before fetching, so filter and the adapters compare against the new
        // source and chapter.
        selectedSource = srcId;
        currentBookId = bookId;
        currentChapterId = meta.id;
        currentChapterIdx = meta.cidx;
        currentChapterTitle = meta.title;
        currentHost = meta.getHost();
        // Nothing to fetch: the dialog shows the cached lists as they are.
        if(loadMode == 0){
            show();
            return ;
        }
        String url = BookSourceRouter.getChangeSourceUrl(currentBookId, bookName, loadMode, currentChapterIdx,
                currentChapterTitle, currentHost);
        // No URL means nothing can be fetched: both lists are cleared, page 0 falls back to the
        // web search and page 1 shows the no-more message.
        if (StringUtils.isEmpty(url)) {
            sourceItems = null;
            resultViews[0].loadSources(true, selectedSource);
            chapterItems = null;
            resultViews[1].refresh();
            resultViews[1].showMessage(getContext().getResources().getString(R.string.change_source_no_more));
            showAtPage(idx);
            return;
        }

        // The callback needs a final copy of the mode.
        final int fLoadMode =loadMode;
        CallbackTypes.ResultCallback<SourceResult> callback = new CallbackTypes.ResultCallback<SourceResult>() {
            @Override
            public void onError(int error) {
                loadingDialog.hide();
                if(fLoadMode == 8 || fLoadMode == 9 ) {
                    sourceItems = null;
                    resultViews[0].loadSources(true, selectedSource);
                }
                if((fLoadMode == 7 || fLoadMode == 9)) {
                    chapterItems = null;
                    resultViews[1].refresh();
                    if(error == 1) {
                        resultViews[1].showMessage(getContext().getResources().getString(R.string.network_error_and_refresh));
                    } else {
                        resultViews[1].showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }
                CacheLoader.getInstance().removeCache(url);
                showAtPage(idx);
            }

            // An empty filter result becomes error 2, so the user sees the no-more message instead
            // of an empty list.
            @Override
            public void onSuccess(SourceResult result) {
                int err = 2;
                result = result.filter(fLoadMode, selectedSource, currentChapterId);
                if (result != null) {
                    err = 0;
                }

                if (err != 0) {
                    onError(err);
                    return;
                }
                if(fLoadMode == 8) {
                    sourceItems = result.sourceItems;
                    // With fewer than 5 sources, page 0 also starts the web search automatically.
                    resultViews[0].loadSources(sourceItems.size() < 5 , selectedSource);
                } else if(fLoadMode == 7) {
                    chapterItems = result.chapterItems;
                    resultViews[1].refresh();
                    resultViews[1].showList();
                } else if(fLoadMode == 9) {
                    sourceItems = result.sourceItems;
                    // In mode 9 either list may have been nulled by filter, so each is checked
                    // apart.
                    if(sourceItems == null) {
                        resultViews[0].loadSources(true, selectedSource);
                    } else {
                        resultViews[0].loadSources(sourceItems.size() < 5, selectedSource);
                    }
                    chapterItems = result.chapterItems;
                    if(chapterItems == null) {
                        resultViews[1].refresh();
                        resultViews[1].showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    } else {
                        resultViews[1].refresh();
                        resultViews[1].showList();
                    }
                }
                // The loading dialog is hidden before the dialog is shown, on both the success and
                // the error path.
                loadingDialog.hide();
                showAtPage(idx);
            }
        };
        // The loading dialog covers the fetch and is hidden in both callbacks.
        loadingDialog.show();
        loadTask = CacheLoader.getInstance().loadAsyncTyped(url, callback, BookSourceRouter.loadSourceList(bookName, fLoadMode), 300);
    }

    /**
     * Receives search progress and updates page 0.
     */
    public static class DialogHandler extends Handler {
        /**
         * Held weakly, so the handler kept by a search session does not keep the dialog reachable.
         */
        public WeakReference<SourceListDialog> dialogRef;

        public DialogHandler(SourceListDialog dialog) {
            this.dialogRef = new WeakReference<SourceListDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            SourceListDialog dialog = dialogRef.get();
            // Messages arriving after the dialog is collected or the shared search is released are
            // dropped.
            if (dialog == null || dialog.getContext() == null || currentSearch == null) {
                return;
            }

            switch(msg.what) {
                // Ends loading with a toast; the list is replaced by a message only when no rows
                // at all exist.
                case 101: {
                    Toast.makeText(dialog.getContext().getApplicationContext(), dialog.getContext().getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
                    dialog.resultViews[0].setLoading(false);
                    if (dialog.countItems() == 0) {
                        dialog.resultViews[0].showMessage(dialog.getContext().getString(R.string.change_source_no_more));
                    }
                    break;
                }
                // Same as the previous case but with network error texts, so the user can pull
                // again.
                case 102: {
                    Toast.makeText(dialog.getContext().getApplicationContext(), dialog.getContext().getString(R.string.err_net),Toast.LENGTH_SHORT).show();
                    dialog.resultViews[0].setLoading(false);
                    if (dialog.countItems() == 0) {
                        dialog.resultViews[0].showMessage(dialog.getContext().getString(R.string.network_error_and_refresh));
                    }
                    break;
                }
                // Shows the newly loaded rows and hides the list's more-view.
                case 103: {
                    dialog.resultViews[0].refresh();
                    dialog.resultViews[0].setLoading(true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Drops the shared search only when it has finished or found nothing; a search still loading
     * with results is kept for reuse by the next dialog.
     */
    public void releaseSearch() {
        if (currentSearch != null && (currentSearch.isDone() || currentSearch.results.size() == 0)) {
            currentSearch.cancel();
            currentSearch = null;
        }
    }
}
