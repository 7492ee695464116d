/*
 * Shows a screen that manages offline book caching: it lists active cache jobs and then the shelf
 * books eligible for caching, with a storage usage bar on top. reloadJobs rebuilds both lists from
 * the cache, book-meta and shelf managers, and JobListAdapter lays them out as one list, each
 * section led by a header row. A DownloadReceiver registered in onCreate updates visible job rows
 * in place as progress and status events arrive, and does a full reload when a job succeeds or is
 * deleted. Row buttons and header buttons pause, resume, start or delete caching, each first
 * checking the network type through CacheManager.
 */
package com.zalratec.activity;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBCacheJob;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.dialog.LoadingDialog;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheManager;
import app.download.SettingsStore;
import app.storage2.DownloadStorage;
import app.util.DisplayOptions;
import app.util.ScreenUtils;
import app.util.StatusBarUtil;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own fit-system-windows listener so the status bar spacer can be sized from the
 * window inset.
 */
public class CacheManagerActivity extends BaseActivity implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    /**
     * Spacer view whose height onFitSystemWindows sets to the top inset.
     */
    @AutoFind(id = R.id.view_status)
    public View statusView;
    /**
     * Label showing used and total storage, filled by updateStorageInfo.
     */
    public TextView fileSizeText;
    /**
     * Bar whose width is set to the used share of the screen width.
     */
    public View fileSizeBar;
    /**
     * One row per cache job, rebuilt by reloadJobs; list positions of these rows are index plus
     * one because of the section header.
     */
    public List<JobItem> jobItems;
    /**
     * Shelf entries shown in the second section; also the source for caching all books at once.
     */
    public List<BookshelfManager.ShelfEntry> pendingBooks;
    public JobListAdapter adapter;
    public ListView listView;
    /**
     * Held so it is registered only once and can be unregistered in onDestroy.
     */
    public DownloadReceiver downloadReceiver;
    public View emptyView;
    /**
     * Used and total storage in megabytes, computed by updateStorageInfo.
     */
    public int usedSize = 0;
    public int totalSize = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent status bar, so the spacer view sized in onFitSystemWindows fills the area
        // behind it.
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_cache_manager, false);
        FitSystemWindowsLinearLayout rootView = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        rootView.setFitsListener(this);
        emptyView = findViewById(R.id.textview_empty);
        adapter = new JobListAdapter();
        listView = (ListView) findViewById(R.id.listview_cache_jobs);
        listView.setAdapter(adapter);
        fileSizeText = (TextView) findViewById(R.id.textview_file_size);
        fileSizeBar = findViewById(R.id.view_file_size_percent);
        // The receiver is registered before the first load, so events arriving afterwards update
        // rows that reloadJobs has just built.
        this.registerDownloadReceiver();
        this.reloadJobs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guard in case onCreate did not reach registration.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every row so that job states changed while the screen was hidden are shown
            // again.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the list and shows the empty message; called when both sections have no rows.
     */
    public final void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds jobItems and pendingBooks, then refreshes the storage display; callers must call
     * adapter.notifyDataSetChanged afterwards to redraw the list.
     */
    public final void reloadJobs() {
        if (jobItems == null) {
            jobItems = new ArrayList<JobItem>();
        }
        // The same list object is reused, so the receiver callbacks and adapter keep referring to
        // it.
        jobItems.clear();
        List<DBCacheJob> jobs = CacheManager.getInstance().getCacheJobs();
        if (jobs != null && jobs.size() != 0) {
            for (DBCacheJob job : jobs) {
                JobItem item = new JobItem();
                item.job = job;
                // Meta is looked up by the job key and may be null; JobItem getters fall back to
                // empty strings in that case.
                item.meta = BookCacheManager.getInstance().getBookMeta(job.getKey());
                this.jobItems.add(item);
            }
        }
        // The shelf manager filters the listing by the isSecretHidden setting.
        pendingBooks = BookshelfManager.getInstance().listShelfItems(SettingsStore.isSecretHidden());
        updateStorageInfo();
        if (jobItems.size() == 0 && pendingBooks.size() == 0) {
            showEmptyState();
        }
    }

    /**
     * Reads filesystem stats for the download storage and converts block counts to whole
     * megabytes.
     */
    public final void updateStorageInfo() {
        StatFs statFs = DownloadStorage.getInstance().getStatFs();
        totalSize = (int) ((long) statFs.getBlockSize() * statFs.getBlockCount() / (1024f * 1024f));
        usedSize = totalSize - (int) ((long) statFs.getBlockSize() * statFs.getAvailableBlocks() / (1024f * 1024f));
        // Above 1024 MB the value is shown in gigabytes with two decimals: 1536 MB gives
        // round(1536*100/1024)=150, then 150/100 = "1.5GB"; exactly 1024 stays "1024MB" because
        // the test is strict.
        String sizeStr = usedSize > 1024 ? (float) Math.round((usedSize * 100f)/ 1024) / 100 + "GB"  : usedSize + "MB";
        // Total is shown as whole gigabytes by integer division, e.g. 30000 MB becomes 29.
        fileSizeText.setText(AppUtil.format(getString(R.string.cache_manager_file_size), sizeStr, totalSize / 1024));
        // If the total is zero the width stays -1, which equals MATCH_PARENT in Android layout
        // params.
        int fileSizeBarWidth = -1;
        if (totalSize != 0) {
            // Scales screen width by the used ratio; multiplying before dividing keeps integer
            // precision, e.g. 1080 * 1536 / 6144 = 270 px.
            fileSizeBarWidth = ScreenUtils.getScreenWidth() * usedSize / totalSize;
        }
        ViewGroup.LayoutParams lp = fileSizeBar.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(fileSizeBarWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lp.width = fileSizeBarWidth;
        }
        fileSizeBar.setLayoutParams(lp);
    }

    /**
     * Handler for the cached section's header button: gates on network type, then queues caching
     * for every shelf book that needs it.
     */
    public void refreshAllCachedBooks() {
        CacheJob.NetType type = CacheManager.getInstance().getNetTypeValue();
        if (type == CacheJob.NetType.NONE) {
            showToast(R.string.network_error_and_refresh);
            return;
        }
        // On mobile data the user must confirm first, and the confirmed path passes true so the
        // jobs run despite not being on Wi-Fi.
        if (type == CacheJob.NetType.MOBILE) {
            showConfirmDialog(R.string.cache_manager_wifi_notify, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cacheAllPendingBooks(true);
                }
            });
        } else {
            cacheAllPendingBooks(false);
        }
    }

    /**
     * Registers once; a second call returns early because the field is already set.
     */
    public final void registerDownloadReceiver() {
        if (downloadReceiver != null) {
            return;
        }
        downloadReceiver = new DownloadReceiver() {
            @Override
            public void onDownloadProgress(String bookId, int percentage) {
                // Only visible rows are updated; list positions are shifted by one for the header row.
                for (int i = 0; i < jobItems.size(); i++) {
                    if (i < listView.getFirstVisiblePosition() - 1 || i > listView.getLastVisiblePosition() - 1
                            || !jobItems.get(i).job.getKey().equals(bookId)) {
                        continue;
                    }
                    // Re-reads the job from CacheManager so the row shows current chapter counts,
                    // keeping the old object if the lookup fails.
                    DBCacheJob job = (DBCacheJob) CacheManager.getInstance().findJob(bookId);
                    if (job != null) {
                        jobItems.get(i).job = job;
                    }
                    // Child index is the list position (i + 1) minus the first visible position.
                    View view = listView.getChildAt(i - listView.getFirstVisiblePosition() + 1);
                    // The tag check makes sure the child at that index really is a job row before
                    // casting.
                    if (view != null && view.getTag() instanceof CachingJobHolder) {
                        CachingJobHolder holder = (CachingJobHolder) view.getTag();
                        if (job != null && job.getStatus() == CacheJob.Status.RUNNING) {
                            showDownloadingJob(holder, job);
                        }
                        holder.progressBar.setProgress(percentage);
                    }
                    // Stops after the first row whose key matches the book id.
                    break;
                }
            }

            @Override
            public void onDownloadFinish(String bookId, boolean isSuccess, CacheJob.Status statu) {
                if (isSuccess || statu == CacheJob.Status.DELETED) {
                    reloadJobs();
                    adapter.notifyDataSetChanged();
                    return;
                }
                for (int i = 0; i < jobItems.size(); i++) {
                    if (i < listView.getFirstVisiblePosition() - 1 || i > listView.getLastVisiblePosition() - 1
                            || !jobItems.get(i).job.getKey().equals(bookId)) {
                        continue;
                    }
                    DBCacheJob job = (DBCacheJob) CacheManager.getInstance().findJob(bookId);
                    if (job != null) {
                        jobItems.get(i).job = job;
                    } else {
                        jobItems.get(i).job.setStatus(statu);
                    }
                    View view = listView.getChildAt(i - listView.getFirstVisiblePosition() + 1);
                    if (view != null && view.getTag() instanceof CachingJobHolder) {
                        CachingJobHolder holder = (CachingJobHolder) view.getTag();
                        // Statuses other than the four handled here leave the row's view
                        // unchanged.
                        if (statu == CacheJob.Status.PAUSE) {
                            showPausedJob(holder, jobItems.get(i).job);
                        } else if (statu == CacheJob.Status.RUNNING) {
                            showDownloadingJob(holder, jobItems.get(i).job);
                        } else if (statu == CacheJob.Status.WAITING) {
                            showWaitingJob(holder, jobItems.get(i).job);
                        } else if (statu == CacheJob.Status.REFRESH) {
                            showPausedRefreshJob(holder, jobItems.get(i).job);
                        }
                    }
                    break;
                }
            }
        };
        DownloadReceiver.register(this, downloadReceiver);
    }

    /**
     * Handler for the caching section's header button: restarts paused or refresh-pending jobs
     * after the same network checks as refreshAllCachedBooks.
     */
    public void resumeAllDownloads() {
        CacheJob.NetType type = CacheManager.getInstance().getNetTypeValue();
        if (type == CacheJob.NetType.NONE) {
            Toast.makeText(this, getString(R.string.network_error_and_refresh), Toast.LENGTH_SHORT).show();
            return;
        }
        if (type == CacheJob.NetType.MOBILE) {
            showConfirmDialog(R.string.cache_manager_wifi_notify, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumePausedJobs(true);
                }
            });
        } else {
            resumePausedJobs(false);
        }
    }

    /**
     * Starts one job from its row button; the row switches to waiting only if CacheManager's
     * network check allows the run, otherwise it stays unchanged.
     */
    public void startCacheJob(final CachingJobHolder holder, final DBCacheJob job) {
        if (CacheManager.getInstance().getNetTypeValue() == CacheJob.NetType.NONE) {
            Toast.makeText(this, getString(R.string.network_error_and_refresh), Toast.LENGTH_SHORT).show();
            return;
        }
        CacheManager.getInstance().checkNetAndRun(this, job, new CacheManager.BooleanCallback() {
            @Override
            public void onResult(boolean allow) {
                if (allow) {
                    showWaitingJob(holder, job);
                }
            }
        });
    }

    /**
     * Each show method writes the chapter progress and status label and rebinds the operation
     * button, because rows are recycled and an old listener would act on another job.
     */
    public final void showDownloadingJob(final CachingJobHolder holder, final DBCacheJob job) {
        holder.progressText.setText(job.getDownloaded() + " / " + job.getTotal() + "章");
        holder.statusView.setText("下载中");
        holder.opButton.setImageResource(R.drawable.ic_cache_pause);
        holder.opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing updates the row at once rather than waiting for a receiver event.
                CacheManager.getInstance().pauseJob(job);
                showPausedJob(holder, job);
            }
        });
    }

    /**
     * Waiting rows share the pause action with downloading rows.
     */
    public final void showWaitingJob(final CachingJobHolder holder, final DBCacheJob job) {
        holder.progressText.setText(job.getDownloaded() + " / " + job.getTotal() + "章");
        // On mobile data, a job that does not pass the mobile network check gets the non-Wi-Fi
        // waiting label.
        if (CacheManager.getInstance().getNetTypeValue() == CacheJob.NetType.MOBILE && !job.checkValidAndSetNetType(CacheJob.NetType.MOBILE)) {
            holder.statusView.setText("等待中(非wifi)");
        } else {
            holder.statusView.setText("等待中");
        }
        holder.opButton.setImageResource(R.drawable.ic_cache_wait);
        holder.opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheManager.getInstance().pauseJob(job);
                showPausedJob(holder, job);
            }
        });
    }

    /**
     * A paused row's button restarts the job through startCacheJob, which applies the network
     * gate.
     */
    public final void showPausedJob(final CachingJobHolder holder, final DBCacheJob job) {
        holder.progressText.setText(job.getDownloaded() + " / " + job.getTotal() + "章");
        holder.statusView.setText("暂停中");
        holder.opButton.setImageResource(R.drawable.ic_cache_start);
        holder.opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCacheJob(holder, job);
            }
        });
    }

    /**
     * Same as a paused row except for the refresh icon; both restart through startCacheJob.
     */
    public final void showPausedRefreshJob(final CachingJobHolder holder, final DBCacheJob job) {
        holder.progressText.setText(job.getDownloaded() + " / " + job.getTotal() + "章");
        holder.statusView.setText("暂停中");
        holder.opButton.setImageResource(R.drawable.ic_cache_refresh);
        holder.opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCacheJob(holder, job);
            }
        });
    }

    /**
     * Restarts every job in PAUSE or REFRESH state and redraws the list only if at least one job
     * was restarted.
     */
    public final void resumePausedJobs(boolean isIgnoreNet) {
        if (jobItems == null || jobItems.size() == 0) {
            return;
        }
        boolean hasChanged = false;
        for (JobItem item : jobItems) {
            if (item.job.getStatus() == CacheJob.Status.PAUSE || item.job.getStatus() == CacheJob.Status.REFRESH) {
                // The ignore-net flag is set on the job before restartJob is called.
                if (isIgnoreNet) {
                    item.job.setIsIgnoreNet(true);
                }
                CacheManager.getInstance().restartJob(item.job);
                hasChanged = true;
            }
        }
        if (hasChanged) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a cache job for each shelf book whose last chapter is not cached, then reloads so
     * those books show up as jobs; shows a toast when nothing needed caching.
     */
    public final void cacheAllPendingBooks(boolean isIgnoreNet) {
        if (pendingBooks == null || pendingBooks.size() == 0) {
            return;
        }
        boolean hasChanged = false;
        for (BookshelfManager.ShelfEntry entry : pendingBooks) {
            if (!entry.isLastChapterCached()) {
                // Without unread chapters caching starts at chapter 1; otherwise it starts that
                // many chapters before the site's latest, e.g. 120 site chapters and 5 unread give
                // 115.
                int startChnId = 1;
                if (entry.getUnreadCount() > 0) {
                    startChnId = entry.meta.getSiteChn() - entry.getUnreadCount();
                }
                CacheManager.getInstance().restoreJob(
                        entry.record.getId(),
                        entry.meta.getSrcInfo(),
                        0,
                        entry.meta.getSiteChn(),
                        startChnId,
                        isIgnoreNet);
                hasChanged = true;
            }
        }
        if (hasChanged) {
            // Reload is needed because the new jobs exist only in CacheManager until jobItems is
            // rebuilt.
            this.reloadJobs();
            adapter.notifyDataSetChanged();
        } else {
            showToast(R.string.cache_manager_no_need_refresh);
        }
    }

    /**
     * Asks for confirmation, resets the book's local record on a background thread, then removes
     * the row on the UI thread and refreshes the storage figures.
     */
    public void removeCachedBook(final int position, final String bookId) {
        showConfirmDialog(R.string.cache_manager_clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog stays up until onPostExecute hides it.
                showDeleteDialog();
                AppUtil.executeParallel(new AsyncTask<Object, Object, Object>() {
                    @Override
                    public Object doInBackground(Object... params) {
                        BookCacheManager.getInstance().resetLocalRecord(bookId, "");
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object aVoid) {
                        hideLoading();
                        // Removes by book id, since pendingBooks may have been reloaded between
                        // binding the row and this callback.
                        for (int i = 0; i < pendingBooks.size(); i++) {
                            if (bookId.equals(pendingBooks.get(i).record.getId())) {
                                pendingBooks.remove(i);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Storage is re-read because removing the record changes the space in use.
                        updateStorageInfo();
                        // Shows the empty state when this removal emptied both sections.
                        if (pendingBooks.size() == 0 && jobItems.size() == 0) {
                            showEmptyState();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void showDeleteDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCloseVisible(false);
            loadingDialog.setMessage(getString(R.string.cache_manager_delete));
        }
        loadingDialog.show();
    }

    /**
     * Flattens both sections into one list: a caching header, the job rows, a cached header, then
     * the shelf rows, where each header appears only when its section has items.
     */
    public class JobListAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            // Must match the four values returned by getItemViewType, or view recycling mixes
            // layouts.
            return 4;
        }

        @Override
        public int getCount() {
            // Each count includes its section header, so two jobs and three books give 3 + 4 = 7
            // rows.
            return getJobCount() + getPendingCount();
        }

        @Override
        public Object getItem(int position) {
            // Headers, including position 0, map to no data and return null.
            if (position > 0 && position < getCount()) {
                int viewType = getItemViewType(position);
                if (viewType == 3) {
                    // Book index skips the whole job section and the cached header: with 2 jobs,
                    // position 4 maps to index 4 - 3 - 1 = 0.
                    return pendingBooks.get(position - getJobCount() - 1);
                }
                if (viewType == 2) {
                    return jobItems.get(position - 1);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 0: caching header, 1: cached header, 2: caching job, 3: cached book
        @Override
        public int getItemViewType(int position) {
            int jobCount = getJobCount();
            if (position < jobCount) {
                if (position == 0) {
                    return 0;
                } else {
                    return 2;
                }
            } else if (position == jobCount) {
                return 1;
            } else {
                return 3;
            }
        }

        public final int getPendingCount() {
            // An empty section contributes nothing, not even its header.
            if (pendingBooks == null || pendingBooks.size() == 0) {
                return 0;
            }
            return pendingBooks.size() + 1;
        }

        public final int getJobCount() {
            if (jobItems == null || jobItems.size() == 0) {
                return 0;
            }
            return jobItems.size() + 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                case 1:
                    HeaderHolder holder;
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.listview_item_cache_manager_header, parent, false);
                        holder = new HeaderHolder();
                        holder.headerText = (TextView) convertView.findViewById(R.id.textview_cache_manager_header);
                        holder.cacheAllButton = (TextView) convertView.findViewById(R.id.textview_cache_manager_cache_all);
                        convertView.setTag(holder);
                    }
                    holder = (HeaderHolder) convertView.getTag();
                    // Both header types share one layout, so the text and click target are set on
                    // every bind.
                    if (type == 0) {
                        holder.headerText.setText(R.string.cache_manager_caching);
                        holder.cacheAllButton.setText(R.string.cache_manager_cache_all);
                        holder.cacheAllButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resumeAllDownloads();
                            }
                        });
                    } else {
                        holder.headerText.setText(R.string.cache_manager_cached);
                        holder.cacheAllButton.setText(R.string.cache_manager_update_all);
                        holder.cacheAllButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshAllCachedBooks();
                            }
                        });
                    }
                    break;
                case 2:
                    CachingJobHolder cachingJobHolder;
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.listview_item_cache_manager_caching_job, parent, false);
                        cachingJobHolder = new CachingJobHolder();
                        cachingJobHolder.nameView = (TextView) convertView.findViewById(R.id.text_view_book_name);
                        cachingJobHolder.statusView = (TextView) convertView.findViewById(R.id.text_view_status);
                        cachingJobHolder.progressText = (TextView) convertView.findViewById(R.id.text_view_chapter_progress);
                        cachingJobHolder.coverView = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
                        cachingJobHolder.opButton = (ImageView) convertView.findViewById(R.id.image_view_cache_op);
                        cachingJobHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                        cachingJobHolder.dividerView = convertView.findViewById(R.id.divier);
                        convertView.setTag(cachingJobHolder);
                    }
                    cachingJobHolder = (CachingJobHolder) convertView.getTag();
                    if (position == this.getCount()) {
                        cachingJobHolder.dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        cachingJobHolder.dividerView.setVisibility(View.VISIBLE);
                    }
                    // Position maps to jobItems index position - 1, as in getItem.
                    final JobItem item = (JobItem) getItem(position);
                    cachingJobHolder.nameView.setText(item.getName());
                    // The status decides the label and the button action; other statuses leave
                    // whatever a recycled row last showed.
                    switch (item.job.getStatus()) {
                        case RUNNING:
                            showDownloadingJob(cachingJobHolder, item.job);
                            break;
                        case WAITING:
                            showWaitingJob(cachingJobHolder, item.job);
                            break;
                        case PAUSE:
                            showPausedJob(cachingJobHolder, item.job);
                            break;
                        case REFRESH:
                            showPausedRefreshJob(cachingJobHolder, item.job);
                            break;
                        default:
                            break;
                    }
                    // The progress bar is set from the stored job on every bind; receiver events
                    // then update it live.
                    cachingJobHolder.progressBar.setProgress(item.job.getProgress());
                    // Cover loading goes through Universal Image Loader with shared cover options;
                    // an empty URL comes from JobItem when meta is missing.
                    ImageLoader.getInstance().displayImage(item.getCover(), cachingJobHolder.coverView, DisplayOptions.coverOptions);
                    break;
                case 3:
                    CachedJobHolder cachedJobHolder;
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.listview_item_cache_manager_cached_job, parent, false);
                        cachedJobHolder = new CachedJobHolder();
                        cachedJobHolder.nameView = (TextView) convertView.findViewById(R.id.text_view_book_name);
                        cachedJobHolder.authorView = (TextView) convertView.findViewById(R.id.text_view_book_author);
                        cachedJobHolder.coverView = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
                        cachedJobHolder.deleteButton = (ImageView) convertView.findViewById(R.id.image_view_cache_delete);
                        cachedJobHolder.dividerView = convertView.findViewById(R.id.divier);
                        convertView.setTag(cachedJobHolder);
                    }
                    cachedJobHolder = (CachedJobHolder) convertView.getTag();
                    if (position == this.getCount()) {
                        cachedJobHolder.dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        cachedJobHolder.dividerView.setVisibility(View.VISIBLE);
                    }
                    BookshelfManager.ShelfEntry entry = (BookshelfManager.ShelfEntry) getItem(position);
                    cachedJobHolder.nameView.setText(entry.meta.getName());
                    // Author and category are joined with a slash on one line.
                    cachedJobHolder.authorView.setText(entry.meta.getAuthor() + " / " + entry.meta.getClassify());
                    ImageLoader.getInstance().displayImage(entry.meta.getCover(), cachedJobHolder.coverView, DisplayOptions.coverOptions);
                    final String bookId = entry.record.getId();
                    // The index is captured when the row is bound; the list entry is removed by
                    // bookId, since pendingBooks may change before the click is handled.
                    final int index = position - getJobCount() - 1;
                    cachedJobHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeCachedBook(index, bookId);
                        }
                    });
                    break;
            }
            return convertView;
        }
    }

    /**
     * Widget references for a header row.
     */
    public class HeaderHolder {
        public TextView headerText;
        public TextView cacheAllButton;
    }

    /**
     * Widget references for a job row; the receiver finds it through the row's view tag.
     */
    public class CachingJobHolder {
        public TextView nameView;
        public ImageView opButton;
        public TextView statusView;
        public TextView progressText;
        public ImageView coverView;
        public ProgressBar progressBar;
        public View dividerView;
    }

    /**
     * Widget references for a shelf book row.
     */
    public class CachedJobHolder {
        public TextView nameView;
        public TextView authorView;
        public ImageView coverView;
        public ImageView deleteButton;
        public View dividerView;
    }

    /**
     * Pairs a cache job with its book meta, which may be null.
     */
    public class JobItem {
        public DBBookMeta meta;
        public DBCacheJob job;

        /**
         * Returns an empty string when meta or its name is missing, so binding never sets null
         * text.
         */
        public String getName() {
            if (meta == null || StringUtils.isEmpty((CharSequence) meta.getName())) {
                return "";
            }
            return meta.getName();
        }

        /**
         * Same fallback as getName, used for the cover URL.
         */
        public String getCover() {
            if (meta == null || StringUtils.isEmpty((CharSequence) meta.getCover())) {
                return "";
            }
            return meta.getCover();
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect frameRect) {
        if (this.statusView != null) {
            ViewGroup.LayoutParams params = this.statusView.getLayoutParams();
            if (params != null) {
                params.height = frameRect.top;
                statusView.setLayoutParams(params);
            }
        }
        return true;
    }
}
