/*
 * Lists the user's reading history, with each row pairing a DBReadRecord with the cached
 * DBBookMeta of its book. Rows are loaded in pages by LoadRecordsTask, started from the list's
 * refresh callback and from onResume; loadOffset and loadFinished carry the paging state between
 * runs. The records list is shared by reference with RecordAdapter, so every add, remove or clear
 * is followed by notifyDataSetChanged. A tap opens the book's intro page, a long press offers to
 * delete one entry, and the action bar button clears the list after a confirm dialog.
 */
package com.zalratec.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.SelectDialog;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.photo.MessageDialog;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.SettingsStore;
import app.util.DisplayOptions;
import app.util.StatusBarUtil;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 阅读记录
 */
public class ReadRecordActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        UpdateListView.OnRefreshListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    @AutoFind(id = R.id.view_status)
    public View statusView;

    @AutoFind(id = R.id.actionbar_head)
    public SimpleActionBar actionBar;
    public UpdateListView listView;
    public BaseAdapter adapter;

    public AsyncTask loadTask;
    /**
     * The same list object the adapter reads; change it only on the main thread and notify the
     * adapter afterwards.
     */
    public List<BookshelfManager.ShelfEntry> records;

    /** 长按item弹出的菜单 */
    public static final String[] menuItems = new String[] {"删除"};
    /**
     * Built once in onCreate; its tag carries the list position of the entry that was
     * long-pressed.
     */
    public SelectDialog optionsDialog = null;

    /** 加载偏移,从0开始 */
    public int loadOffset = 0;
    /** 是否已经加载所有 */
    public boolean loadFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);

        setContentLayout(R.layout.activity_readrecord, false);
        FitSystemWindowsLinearLayout myLayout = findViewById(R.id.main_layout);
        myLayout.setFitsListener(this);

        records = new ArrayList<>();
        adapter = new RecordAdapter(this, records);
        listView = (UpdateListView) findViewById(R.id.listView_book);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        actionBar.addRightAction(R.drawable.ic_delete_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on an empty list, so no dialog appears when there is nothing to
                // clear.
                if (records == null || records.size() == 0) {
                    return;
                }
                MessageDialog dialog = new MessageDialog(ReadRecordActivity.this);
                dialog.setTitle(getString(R.string.alert_title));
                dialog.setMessage(getString(R.string.readrecord_clear_tips));
                dialog.setConfirmButtonText(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On confirm the shared list is emptied, the adapter notified and the
                        // load-more footer hidden.
                        BookshelfManager.getInstance().refresh();
                        records.clear();
                        adapter.notifyDataSetChanged();
                        listView.hideMoreView();
                    }
                });
                dialog.setCancelButtonText(getString(R.string.cancel), null);
                dialog.show();
            }
        });

        optionsDialog = new SelectDialog(this, null, menuItems);
        optionsDialog.setItemListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // The position comes from the tag set in onItemLongClick; menu index 0 is the only
                // item, the delete entry.
                int recordPos = (int)optionsDialog.getTag();
                BookshelfManager.ShelfEntry entry = records.get(recordPos);
                if (position == 0) {
                    // 删除
                    entry.record.updateIsHideReadRecord(true);
                    records.remove(recordPos);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checked against the adapter's bounds; an entry without a record or a record id opens
        // nothing.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }

        BookshelfManager.ShelfEntry entry = (BookshelfManager.ShelfEntry) adapter.getItem(position);
        DBReadRecord record = entry.record;
        if (record == null || StringUtils.isEmpty(record.getId())) {
            return;
        }
        BookIntroPage.launch(this, record.getId(), record.getSrcInfo());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Always returns true, so the long press is consumed and no item click follows, even for
        // an out-of-range position.
        if (records == null || position < 0 || position >= records.size()) {
            return true;
        }
        String name = records.get(position).meta.getName();

        if (optionsDialog != null) {
            optionsDialog.setTitle(name);
            optionsDialog.setTag(position);
            optionsDialog.show();
        }

        return true;
    }

    @Override
    public void onRefresh() {
        // Once everything is loaded, a refresh only hides the footer.
        if (loadFinished) {
            listView.hideMoreView();
            return;
        }

        // While a load is still running this call does nothing, so at most one LoadRecordsTask
        // appends at a time.
        if (!AppUtil.isTaskFinished(loadTask)) {
            return;
        }

        loadTask = new LoadRecordsTask(this);
        AppUtil.executeParallel(loadTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume asks for the next page, subject to the same checks as a pull from the list.
        onRefresh();
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }

        return true;
    }

    /** 阅读记录加载任务 */
    public class LoadRecordsTask extends AsyncTask<Object, Object, List<BookshelfManager.ShelfEntry>> {
        public ReadRecordActivity host;

        public LoadRecordsTask(ReadRecordActivity host) {
            this.host = host;
        }

        @Override
        public void onPostExecute(List<BookshelfManager.ShelfEntry> bookSource) {
            // Results that arrive after the activity is finishing or destroyed are dropped.
            if (host.isFinishing() || host.destroyed) {
                return;
            }

            // loadFinished is written by doInBackground, so by the time this runs it already tells
            // whether the last page was empty.
            if (host.listView != null && host.loadFinished) {
                // 已经没有书籍数据了
                host.listView.hideMoreView();
            }

            if (host.records != null && bookSource != null) {
                // Appends rather than replaces, since each run returns only the entries found from
                // the offset it started at.
                host.records.addAll(bookSource);
            }

            host.adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled() {
            // On cancel nothing is appended; the footer is hidden and the list redrawn.
            if (host.isFinishing() || host.destroyed) {
                return;
            }

            if (host.listView != null) {
                host.listView.hideMoreView();
            }
            host.adapter.notifyDataSetChanged();
        }

        @Override
        public List<BookshelfManager.ShelfEntry> doInBackground(Object... params) {
            List<BookshelfManager.ShelfEntry> result = new ArrayList<>();

            while (true) {
                // 每页30条，至少凑够10条有书籍信息的记录
                List<DBReadRecord> recordList = BookshelfManager.getInstance().listRecords(host.loadOffset, 30, SettingsStore.isSecretHidden());
                // A null or empty page ends paging for good; entries already gathered in this run
                // are still returned.
                if (recordList == null || recordList.size() == 0) {
                    host.loadFinished = true;
                    return result;
                }

                for (DBReadRecord record : recordList) {
                    // Records without an id, or whose book has no cached metadata, are skipped and
                    // never shown.
                    if (record.getId() != null) {
                        DBBookMeta meta = BookCacheManager.getInstance().getBookMeta(record.getId());
                        if (meta != null) {
                            BookshelfManager.ShelfEntry entry = new BookshelfManager.ShelfEntry();
                            entry.meta = meta;
                            entry.record = record;
                            result.add(entry);
                        }
                    }
                }
                // Worked example: from offset 0, a first page with 4 usable entries moves the
                // offset to 30 and loops again; a second page that adds 7 gives 11 entries and
                // offset 60, which ends the loop.
                host.loadOffset += 30;
                if (result.size() >= 10) {
                    break;
                }
            }

            return result;
        }
    }

    public class RecordAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Context context;

        public List<BookshelfManager.ShelfEntry> records;

        public RecordAdapter(Context context, List<BookshelfManager.ShelfEntry> records) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.records = records;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return records == null ? 0 : records.size();
        }

        @Override
        public BookshelfManager.ShelfEntry getItem(int position) {
            // Out-of-range positions give null, which getView treats as nothing to bind.
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Child views are looked up once per inflated row and kept in the holder, so recycled
            // rows reuse them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_readrecord, parent, false);

                holder = new ViewHolder();
                holder.coverView = (ImageView) convertView.findViewById(R.id.imageView_book_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView) convertView.findViewById(R.id.textView_info);
                holder.readToView = (TextView) convertView.findViewById(R.id.textView_readto);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookshelfManager.ShelfEntry entry = getItem(position);
            if (entry != null) {
                holder.nameView.setText(entry.meta.getName());
                // A meta status of 1 picks the completed label, followed by the chapter count; any
                // other status shows the serializing label.
                String complete = (entry.meta.getStatus() == 1) ? "完本共" : "连载中";
                holder.infoView.setText(String.format(Locale.CHINA, "%s | %s%d章", entry.meta.getAuthor(), complete, entry.meta.getSiteChn()));
                // The chapter index is zero-based, so a cidx of 4 shows chapter 5, while a cidx of
                // -1 gives 0 and means reading has not started.
                int readCidx = entry.record.getCidx() + 1;
                if (readCidx == 0) {
                    holder.readToView.setText(String.format(Locale.CHINA, "还没开始阅读"));
                } else {
                    holder.readToView.setText(String.format(Locale.CHINA, "阅读至 | 第%d章 %s", readCidx, entry.record.getCname()));
                }

                // Without a cover URL a local drawable is used, and web-sourced books get their
                // own placeholder; otherwise Universal Image Loader loads the URL with the shared
                // cover options.
                if (StringUtils.isEmpty(entry.meta.getCover())) {
                    holder.coverView.setImageResource(entry.meta.isFromWeb() ? R.drawable.bookcover_web : R.drawable.no_cover);
                } else {
                    ImageLoader.getInstance().displayImage(entry.meta.getCover(), holder.coverView, DisplayOptions.coverOptions);
                }
            }

            return convertView;
        }

        public class ViewHolder {
            /** 封面 */
            public ImageView coverView;

            /** 书名 */
            public TextView nameView;
            /** 信息 */
            public TextView infoView;

            /** 阅读至 */
            public TextView readToView;
        }
    }
}
