/*
 * Shows a paged list of bookshelf entries that match a query taken from the launching intent,
 * fetching pages from BookshelfManager and drawing them through the inner adapter. The first page
 * loads in onResume while nothing has been loaded yet, and each refresh callback from the list
 * appends another page. results, offset and endReached are shared by the loader and the adapter,
 * which reads results directly. Tapping a row opens the book's intro page, while tapping its
 * button area opens the book itself.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.UpdateListView;
import com.shuqi.contq4.R;

import app.common2.ImageDisplayHelper;
import app.download.BookshelfManager;
import app.download.SettingsStore;
import app.util.DisplayOptions;
import app.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class BookshelfSearchResultActivity extends BaseActivity implements UpdateListView.OnRefreshListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    @AutoFind(id = R.id.listview)
    public UpdateListView listView;
    @AutoFind(id = R.id.view_status)
    public View mStatusBarView;
    public BaseAdapter adapter;

    public String query;
    public List<BookshelfManager.ShelfEntry> results = new ArrayList<>();
    /**
     * Start index passed to searchRecords; it grows by pageSize after every non-null page, however
     * many entries that page held.
     */
    public int offset = 0;
    public int pageSize = 10;
    /**
     * Set once a page comes back null or shorter than pageSize; onResume is the only place that
     * reads it.
     */
    public boolean endReached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_bookshelf_search,false);
        FitSystemWindowsLinearLayout rootLayout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        // Lets onFitSystemWindows receive the window insets so the status bar placeholder can be
        // sized.
        rootLayout.setFitsListener(this);
        Intent intent = getIntent();
        query = intent.getStringExtra("query");
        adapter = new SearchResultAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Object object = parent.getItemAtPosition(position);
                if(object instanceof BookshelfManager.ShelfEntry) {
                    DBReadRecord record = ((BookshelfManager.ShelfEntry)object).record;
                    // Entries without a record id are ignored on click; a null record would
                    // throw here, unlike the null check in the button handler.
                    if(record.getId()!= null){
                        BookIntroPage.launch(BookshelfSearchResultActivity.this,record.getId(),record.getSrcInfo());
                    }
                }
            }
        });
        // With no query, the empty message is shown and loadNextPage returns at once, so the list
        // stays empty.
        if (TextUtils.isEmpty(query)){
            showMessage(R.string.empty_book_list);
        }
    }

    @Override
    public void onRefresh() {
        // Appends the next page, then hides the list's loading-more indicator.
        loadNextPage();
        listView.hideMoreView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Loads only while the list is still empty, so returning to a list that already holds 10
        // entries does not load them again.
        if (!endReached && (results == null || results.size() == 0)) {
            loadNextPage();
        }
    }
    
    // Appends the next page of shelf entries matching the query
    public final void loadNextPage() {
        if (TextUtils.isEmpty(query)){
            return;
        }
        // The flag from SettingsStore.isSecretHidden() is read on each call and passed through
        // unchanged.
        List<BookshelfManager.ShelfEntry> newResults = BookshelfManager.getInstance().searchRecords(query, offset, pageSize, SettingsStore.isSecretHidden());
        // Example: with pageSize 10 and 7 entries returned, endReached becomes true, the 7 are
        // appended, and offset moves from 10 to 20.
        if (newResults == null || newResults.size() < pageSize) {
            endReached = true;
        }
        if (newResults != null) {
            results.addAll(newResults);
            offset += pageSize;
            // The adapter reads results directly, so this call is what makes the new rows appear.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (null != mStatusBarView) {
            ViewGroup.LayoutParams lp = mStatusBarView.getLayoutParams();
            if (null != lp) {
                // The placeholder view's height is set to the top inset so content sits below the
                // status bar.
                lp.height = insets.top;
                mStatusBarView.setLayoutParams(lp);
            }
        }
        return true;
    }

    public class SearchResultAdapter extends BaseAdapter {
        
        public class ViewHolder {
            public View buttonLayout;
            public TextView chapterText;
            public ImageView coverImage;
            public TextView infoText;
            public TextView nameText;
        }

        @Override
        public int getCount() {
            return results == null ? 0 : results.size();
        }

        @Override
        public BookshelfManager.ShelfEntry getItem(int position) {
            // Positions outside results, such as a header or footer row, give null, and getView
            // returns null for them.
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable if results change order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BookshelfManager.ShelfEntry entry = getItem(position);
            if (entry == null) {
                return null;
            }
            ViewHolder holder = null;
            // A new row is inflated and its child views are cached in a ViewHolder tag; a recycled
            // row reuses that holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_bookshelf_search_view, parent, false);
                holder = new ViewHolder();
                holder.buttonLayout = convertView.findViewById(R.id.layout_btn);
                holder.nameText = (TextView) convertView.findViewById(R.id.textView_bookname);
                holder.infoText = (TextView) convertView.findViewById(R.id.textView_info);
                holder.chapterText = (TextView) convertView.findViewById(R.id.textView_chapter);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.imageView_book_cover);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // The listener is rebuilt on every bind so a recycled row opens the entry it now
            // shows, not an earlier one.
            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(entry!=null && entry.record!=null) {
                        MainActivity.openBook(BookshelfSearchResultActivity.this,entry.record.getId());
                    }
                }
            });
            DBBookMeta meta = entry.meta;
            // Text and cover are filled only when the entry carries meta.
            if(meta != null){
                holder.nameText.setText(meta.getName());
                holder.infoText.setText(entry.meta.getAuthor() + "/" + entry.meta.getClassify());
                StringBuilder builder = new StringBuilder();
                // A nonzero status picks the finished label and the chapter-count label, and zero
                // picks the not-finished and new-chapter labels; both labels are formatted with
                // getSiteChn().
                builder.append(meta.getStatus() != 0 ? getString(R.string.book_status_finished) : getString(R.string.book_status_not_finished))
                        .append(" ").append(meta.getStatus() != 0 ? getString(R.string.chapter_list_count_label, meta.getSiteChn()) : getString(R.string.chapter_list_new_label, meta.getSiteChn()));
                holder.chapterText.setText(builder.toString());
                ImageDisplayHelper.getInstance().displayImage2(meta.getCover(), holder.coverImage, DisplayOptions.coverOptions);
            }
            return convertView;
        }

    }
}
