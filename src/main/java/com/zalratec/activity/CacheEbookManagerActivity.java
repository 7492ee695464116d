/*
 * onCreate fills the views, marks the download indicator seen and sets the static visited flag;
 * every onResume rebuilds the shared files list from the download folder and tells the adapter.
 * FileAdapter draws from that same list, and the click and long-press handlers index into it by
 * position, so the list is cleared and refilled in place rather than replaced. A confirmed delete
 * reloads the list from disk whatever the delete returned.
 */
package com.zalratec.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.SimpleActionBar;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.common2.TimeUtil;
import app.download.DisposableRes;
import app.storage2.ReaderStorage;
import app.util.StatusBarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 电子书下载管理: lists the files that DiscoverWebViewActivity downloaded into the reader's
 * download folder. A .txt file opens in the local reader; a long press deletes a file.
 */
public class CacheEbookManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    /** Download indicator id in DisposableRes (DiscoverWebViewActivity.updateIndicator). */
    public static final int RES_DOWNLOAD_INDICATOR = 5;
    /** Set once this screen has been opened; the browser then stops showing its download dot. */
    public static boolean visited = false;

    @AutoFind(id = R.id.view_status)
    public View statusView;
    @AutoFind(id = R.id.actionbar_head)
    public SimpleActionBar actionBar;
    @AutoFind(id = R.id.listview)
    public ListView listView;
    @AutoFind(id = R.id.textview_empty)
    public View emptyView;

    public List<File> files = new ArrayList<File>();
    public FileAdapter adapter;

    public static boolean isVisited() {
        return visited;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        // Fills the @AutoFind fields used below; listView and emptyView must exist before
        // reloadFiles runs.
        setContentLayout(R.layout.activity_cache_ebook_manager, false);
        ((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);
        actionBar.setText("下载管理");

        visited = true;
        DisposableRes.getInstance().markSeen(RES_DOWNLOAD_INDICATOR);

        // The adapter is set here, before the first onResume, because reloadFiles calls
        // notifyDataSetChanged on it.
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Downloads may have finished while another screen was showing.
        reloadFiles();
    }

    /**
     * Newest file first; folders and unfinished system-download temp files are left out.
     */
    public final void reloadFiles() {
        files.clear();
        // listFiles returns null when the folder is missing or can't be read; the list then stays
        // empty and the empty view shows.
        File[] list = new File(ReaderStorage.getInstance().getHsreaderDownloadDir()).listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Reversed arguments sort newest first: a at 100 ms and b at 200 ms gives
                // Long.compare(200, 100) = 1, so b comes before a.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        adapter.notifyDataSetChanged();
        // Exactly one of the empty text and the list is visible.
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static boolean isTextFile(File file) {
        // Locale.US keeps the lower-casing independent of the device language; Book.TXT counts as
        // text.
        return file.getName().toLowerCase(Locale.US).endsWith(".txt");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the current list is ignored.
        if (position < 0 || position >= files.size()) {
            return;
        }
        File file = files.get(position);
        if (isTextFile(file)) {
            LocalBookReaderActivity.openBookByFile(this, file);
        } else {
            showToast("暂不支持打开该类型的文件");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= files.size()) {
            // Returning true even here consumes the long press, so no item click follows.
            return true;
        }
        final File file = files.get(position);
        showConfirmDialog("确定删除“" + file.getName() + "”吗？", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure the toast shows, but the list is reloaded either way so it matches
                // the folder.
                if (!file.delete()) {
                    showToast("删除失败");
                }
                reloadFiles();
            }
        });
        return true;
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                // The spacer takes the top inset, as on the about screen.
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }
        return true;
    }

    public class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_cache_ebook, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.file_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.textview_size);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File file = getItem(position);
            // Every file gets the text-file icon, whatever its type.
            holder.iconView.setImageResource(R.drawable.ic_file_txt);
            holder.nameView.setText(file.getName());
            holder.sizeView.setText(AppUtil.formatFileSize(file.length()) + "    "
                    + TimeUtil.formatDate((int) (file.lastModified() / 1000)));
            return convertView;
        }
    }

    /**
     * Kept in each row's tag by FileAdapter.getView.
     */
    public static class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;
    }
}
