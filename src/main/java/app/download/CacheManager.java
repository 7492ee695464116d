/*
 * Runs a background download-job queue backed by CacheJobStore and offers entry points to add,
 * pause, restart and cancel jobs. A single looper thread polls the store with message 10. It runs
 * the next job when that job is already running or is allowed on the current network, and
 * otherwise polls again every 500 ms. A finished job calls notifyJobFinish to queue the next poll
 * at once. The current network type is kept in netType and checked again against the running job
 * whenever it changes, while the UI-facing methods show toasts or a confirmation dialog before
 * queuing work on mobile data.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.CacheJob.NetType;
import com.zalratec.modal.CacheJob.Status;
import com.zalratec.modal.DBCacheJob;
import com.shuqi.contq4.R;

import app.common2.NetworkUtil;
import app.log.LogHelper;
import app.photo.MessageDialog;
import app.storage.CacheJobStore;

import java.util.List;

public class CacheManager implements Runnable, CacheJob.NotifyJobFinish {
    public static final String tag = CacheManager.class.getName();
    public static Thread thread = null;
    public static CacheManager instance = null;
    public CacheJobStore db = new CacheJobStore();
    public CacheJob job = null;
    public Handler handler = null;
    public CacheJob.NetType netType = CacheJob.NetType.NONE;

    /**
     * Creates the worker thread on the first call and returns it unstarted. Later calls instead
     * refresh the instance's network type from NetworkUtil.getNetType() and return the existing
     * thread.
     */
    public static Thread startThread() {
        if (thread == null) {
            thread = new Thread(CacheManager.getInstance(), "cache manager");
        } else {
            if (instance != null) {
                instance.onNetChanged(NetworkUtil.getNetType());
            }
        }
        return thread;
    }

    /**
     * Lazily creates the singleton and seeds netType from NetworkUtil.getNetworkType(); any value
     * other than 1 or -1, for example 0, counts as MOBILE.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
            NetType netType = NetType.NONE;
            int nettype = NetworkUtil.getNetworkType();
            // 1 is wifi, -1 means no network
            if (nettype == 1) {
                netType = NetType.WIFI;
            } else if (nettype != -1) {
                netType = NetType.MOBILE;
            }
            instance.onNetChanged(netType);
        }
        return instance;
    }

    /**
     * Called by a job when it finishes; polling at once picks up the next queued job.
     */
    @Override
    public void notifyJobFinish() {
        scheduleDelay(0);
    }

    @Override
    public void run() {
        // The Handler below binds to the current thread's Looper, so one must exist before it is
        // created; loop() then blocks this thread while it processes messages.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Message 10 is the only poll message. Each handled poll either runs a job or
                    // schedules another poll, which keeps the loop going.
                    if (msg.what == 10) {
                        try {
                            synchronized (this) {
                                // The fetched job is kept in the job field, which cancel, pause,
                                // restart and network changes inspect from other threads.
                                job = db.getNextJob();
                            }
                            //in case of it's null, just schedule the new delay message
                            if (job == null) {
                                scheduleDelay(500);
                                return;
                            }
                            // A job already marked RUNNING is resumed regardless of network;
                            // otherwise checkValidAndSetNetType decides whether the current
                            // network allows it.
                            if (job.getStatus() == CacheJob.Status.RUNNING ||
                                    job.checkValidAndSetNetType(netType)) {
                                LogHelper.debug(tag, "start a job");
                                job.setFinishNotify(CacheManager.this);
                                // Runs on this looper thread. No poll is queued here, so the next
                                // one comes from notifyJobFinish.
                                job.run();
                            } else {
                                job.waiting();
                                scheduleDelay(500);
                            }
                        } catch (Exception e) {
                            LogHelper.debug(tag, e.getMessage());
                            scheduleDelay(500);
                        }
                    }
                }
                
            };
        }
        scheduleDelay(0);
        Looper.loop();
    }
    
    /**
     * Queues a poll after delay milliseconds. Before run() creates the handler the call does
     * nothing, which is why run() schedules the first poll itself.
     */
    public final void scheduleDelay(long delay) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(10, delay);
        }
    }
    
    public List<DBCacheJob> getCacheJobs() {
        return db.getAllCacheJobs();
    }
    
    /**
     * Returns the store's result. startDownloadTask and restoreJob react to false by loading the
     * stored job with the same key and updating it.
     */
    public boolean addJob(CacheJob job) {
        return db.saveCacheJob(job);
    }
    
    public CacheJob findJob(String key) {
        return db.getCacheJob(key);
    }

    /**
     * Reports whether a job with the key exists.
     */
    public boolean hasCacheJob(String key) {
        return db.hasCacheJob(key);
    }

    /**
     * For the current job only the status is set to DELETED, while any other job is deleted from
     * the store directly; always returns true.
     */
    public boolean cancelByKey(String key) {
        if (job != null && job.getKey().equals(key)) {
            job.setStatus(Status.DELETED);
        } else {
            db.deleteCacheJob(key);
        }
        return true;
    }
    /**
     * Pauses the passed object and also flags the current job when the keys match, since the two
     * may be different instances of the same job; always returns true.
     */
    public boolean pauseJob(CacheJob job) {
        job.pause();
        synchronized (this) {
            if (this.job != null && this.job.getKey().equals(job.getKey())) {
                this.job.setStatus(Status.PAUSE);
            }
        }
        return true;
    }
    
    /**
     * Restarts the job unless it is the current job and already RUNNING, so a running download is
     * left alone; always returns true.
     */
    public boolean restartJob(CacheJob job) {
        synchronized (this) {
            if (this.job == null || !this.job.getKey().equals(job.getKey())
                    || this.job.getStatus() != Status.RUNNING) {
                job.restart();
            }
        }
        return true;
    }

    public NetType getNetTypeValue() { return netType; }
    
    /**
     * Stores the new type and then checks the current job against it again.
     */
    public void onNetChanged(NetType netType) {
        LogHelper.debug(tag, "net changed:" + netType.getValue());
        this.netType = netType;
        synchronized (this) {
            if (this.job != null) {
                this.job.checkValidAndSetNetType(this.netType);
            }
        }
    }

    public static interface ProgressListener {
        void onProgress(int progress, Status status);
    }

    public static interface BooleanCallback {
        void onResult(boolean v);
    }

    /**
     * Queues a download of key from start to end. The total is end - start, or 0 when end <=
     * start; for example, start 10 and end 50 give 40.
     */
    public final void startDownloadTask(
            Context context, String key, String path,
            int start, int end, boolean ignoreNet, ProgressListener listener) {
        DBCacheJob job = DBCacheJob.createCacheDownloadJob(
                key, path, start, ignoreNet);
        job.setTotal(end > start ? (end - start) : 0);

        // When the save fails, the stored job with this key is reloaded, given a total if it had
        // none, updated with ignoreNet and restarted, and it becomes the job reported to the
        // listener.
        if (!addJob(job)) {
            Toast.makeText(ReaderApplication.getAppContext(),
                    context.getString(R.string.download_book_waiting), Toast.LENGTH_SHORT).show();
            DBCacheJob old = (DBCacheJob) db.getCacheJob(key);
            if (old != null) {
                if (old.getTotal() == 0) {
                    old.setTotal(end - start);
                }
                old.setIsIgnoreNet(ignoreNet);
                restartJob(old);
                job = old;
            }
        } else {
            Toast.makeText(ReaderApplication.getAppContext(),
                    context.getString(R.string.download_book_added), Toast.LENGTH_SHORT).show();
        }

        // The listener is called once here with the chosen job's current progress and status.
        if (listener != null) {
            listener.onProgress(job.getProgress(), job.getStatus());
        }
    }

    /**
     * When the job is not allowed on the current network, a dialog asks first. Confirming sets
     * ignoreNet and restarts the job, and cancelling does nothing and never calls callback. The
     * return value is always true.
     */
    public boolean checkNetAndRun(final Context context,
            final DBCacheJob job, final BooleanCallback callback) {
        if (!job.checkValidAndSetNetType(
                CacheManager.getInstance().getNetTypeValue())) {
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setTitle(context.getString(R.string.alert_title));
            messageDialog.setMessage(
                    context.getString(R.string.cache_manager_wifi_notify));
            messageDialog.setConfirmButtonText(
                    context.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    job.setIsIgnoreNet(true);
                    callback.onResult(CacheManager.this.restartJob(job));
                }
            });
            messageDialog.setCancelButtonText(
                context.getString(R.string.cancel), null);
            messageDialog.show();
        } else {
            callback.onResult(restartJob(job));
        }
        return true;
    }

    public void downloadWithNetCheck(final Context context,
            final String key, final String name,
            final int start, final int end,
            final ProgressListener listener) {
        if (context == null) {
            return;
        }
        // Uses the cached netType. No network only shows a toast, mobile asks for confirmation and
        // then starts with ignoreNet true, and any other type starts directly with ignoreNet
        // false.
        if (netType == NetType.NONE) {
            Toast.makeText(ReaderApplication.getAppContext(),
                    context.getString(R.string.network_error_and_refresh), Toast.LENGTH_SHORT).show();
        } else if (netType == NetType.MOBILE) {
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setTitle(context.getString(R.string.alert_title));
            messageDialog.setMessage(
                    context.getString(R.string.cache_manager_wifi_notify));
            messageDialog.setConfirmButtonText(
                    context.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownloadTask(context, key, name, start, end, true, listener);
                }
            });
            messageDialog.setCancelButtonText(
                    context.getString(R.string.cancel), null);
            messageDialog.show();
            
        } else{
            startDownloadTask(context, key, name, start, end, false, listener);
        }
    }
    
    /**
     * Rebuilds a job from saved values, including its downloaded count. If saving fails, the
     * stored job is updated and restarted as in startDownloadTask, but without toasts and without
     * taking the finished count.
     */
    public void restoreJob(String key, String path, int start, int end, int finished, boolean ignoreNet) {
        DBCacheJob job = DBCacheJob.createCacheDownloadJob(
                key, path, start, ignoreNet, 1);
        job.setTotal(end > start ? (end - start) : 0);
        job.setDownloaded(finished);
        if (!addJob(job)) {
            DBCacheJob old = (DBCacheJob) db.getCacheJob(key);
            if (old != null) {
                if (old.getTotal() == 0) {
                    old.setTotal(end > start ? (end - start) : 0);
                }
                old.setIsIgnoreNet(ignoreNet);
                restartJob(old);
            }
        }
    }

}
