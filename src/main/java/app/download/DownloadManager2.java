/*
 * Downloads a list of URLs on one background thread per named job and reports progress, per-item
 * results and completion to a listener through a shared static Handler. enqueue stores a
 * DownloadHandle under the job name in tasks and starts a DownloadTask. The task's run loop
 * fetches each item and posts TaskMessage objects with what codes 0 to 3, and handleMessage
 * unpacks them into listener calls. The finished message also removes the name from tasks, so a
 * name can be reused only after that message, cancel or removeTask.
 */
package app.download;

import android.os.Handler;
import android.os.Message;

import app.log.LogHelper;
import app.network.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

public class DownloadManager2 {
    /**
     * One unit of work: an item with a non-empty url and a non-null path is streamed to that path,
     * one with a null path is fetched as text, and one with a null or empty url is skipped.
     */
    public static class DownloadItem {
        public String url;
        public String path;

        public DownloadItem(String url, String path) {
            this.url = url;
            this.path = path;
        }

        public static String getUrl(DownloadItem item) {
            return item.url;
        }

        public static String getPath(DownloadItem item) {
            return item.path;
        }
    }
    /**
     * These callbacks are made from handleMessage, so they run on the handler's thread rather than
     * the download thread; kind is 1 when an item ended because of cancel and 2 for any other
     * failure.
     */
    public interface DownloadListener2 {
        void onProgress(int progress);
        void onError(int index, int kind);
        void onItemDone(int index, String path);
        void onFinished(boolean success);
        void start();
    }
    public static final String TAG = "d.c.d.k";
    public static String getTag() {
        return TAG;
    }
    /**
     * Creates the shared instance on first call; the handler goes through it to find and remove
     * finished tasks.
     */
    public static DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2();
        }
        return instance;
    }

    /**
     * Returned by enqueue and stored in tasks; the handler compares its task field with the
     * finishing task before removing the entry.
     */
    public static class DownloadHandle {
        public DownloadTask task = null;
        public DownloadHandle(DownloadTask task) {
            this.task = task;
        }
        public int getProgress() {
            return this.task.getProgress();
        }
        public void cancel() {
            this.task.cancel();
        }
    }

    /**
     * Each task is its own thread: run advances index, progress and failCount, while getProgress
     * and cancel are called from other threads.
     */
    public class DownloadTask extends Thread {
        /**
         * Percentage of the whole list from 0 to 100, with each item owning an equal share.
         */
        public int progress = 0;
        public int index = 0;
        public int failCount = 0;
        /**
         * Last value sent to the listener, used by postProgress to throttle messages.
         */
        public int lastProgress = 0;
        /**
         * When set, run stops before the next item and posts no finished message.
         */
        public boolean stopped = false;
        /**
         * Set by cancel and checked before each item and after each chunk is written.
         */
        public boolean cancelled = false;
        public String name = null;
        public List<DownloadItem> items = null;
        public DownloadListener2 listener = null;

        public DownloadTask(String name, List<DownloadItem> items, DownloadListener2 listener) {
            this.name = name;
            this.items = items;
            this.listener = listener;
        }

        public int getProgress() {
            return progress;
        }

        /**
         * Sends only when progress has risen by at least 2 points since the last send: with
         * lastProgress 25, a value of 27 is sent but 26 is not. lastProgress moves only when a
         * message goes out, and nothing is sent without a listener.
         */
        public final void postProgress() {
            if (listener != null && (progress - lastProgress) > 1) {
                Message msg = getHandler().obtainMessage(0 /* progress */, new TaskMessage(this, progress));
                getHandler().sendMessage(msg);
                lastProgress = progress;
            }
        }

        /**
         * failCount grows even with no listener, so the final success flag reflects every failed
         * item.
         */
        public final void postError(int index, int code) {
            if (this.listener != null) {
                Message msg = getHandler().obtainMessage(1 /* error */, new TaskMessage(this, index, code));
                getHandler().sendMessage(msg);
            }
            ++this.failCount;
        }

        public final void postItemDone(int index, String path) {
            if (this.listener != null) {
                Message msg = getHandler().obtainMessage(2 /* item_done */, new TaskMessage(this, index, path));
                getHandler().sendMessage(msg);
            }
        }

        /**
         * args[0] is the task name and args[1] the flag. The handler reads both and removes the
         * task from the map while it is still the one registered under that name.
         */
        public final void postFinished(boolean finished) {
            // Posted even without a listener, because the handler also uses this message to drop
            // the task from tasks.
            Message msg = getHandler().obtainMessage(3 /* finished */, new TaskMessage(this, name, finished));
            getHandler().sendMessage(msg);
        }

        /**
         * Only sets the flag and does not wait; the thread notices it after the current chunk or
         * before the next item.
         */
        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            // count is read once, so the list is expected to keep its size while the task runs.
            int count = items.size();
            while (this.index < count && !this.cancelled && !this.stopped) {
                // Start-of-item value: with 4 items, the item at index 2 begins at 50.
                this.progress = (int)(((float)this.index / (float)count) * 100);
                this.postProgress();

                final DownloadItem item = items.get(this.index);
                if (DownloadItem.getUrl(item) != null && DownloadItem.getUrl(item).length() > 0) {
                    if (DownloadItem.getPath(item) != null) {
                        InputStream in = null;
                        try {
                            // A null response or any exception from this block is reported as code
                            // 2 by the catch below.
                            Response res = HttpUtils.execute2(DownloadItem.getUrl(item), 20000, false, null, null, null);
                            if (res == null) {
                                throw new Exception();
                            }
                            else {
                                // OkHttp returns -1 when the length is unknown; then length never
                                // equals total and the item is reported as failed.
                                final long total = res.body().contentLength();
                                int length = 0;
                                in = res.body().byteStream();
                                // Bytes go to path plus _temp, and the final path is touched only
                                // after a complete read; a temp file left from an earlier attempt
                                // is deleted first.
                                File tempFile = new File(DownloadItem.getPath(item) + "_temp");
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                FileOutputStream out = new FileOutputStream(tempFile);
                                byte[] buf = new byte[512];
                                while (true) {
                                    int len = in.read(buf);
                                    if (len <= 0) {
                                        break;
                                    }
                                    length += len;
                                    // Adds this item's fraction of its share: with 4 items, index
                                    // 1 and half the bytes read, 25 plus 0.5 / 4 * 100 = 12.5
                                    // truncated to 12 gives 37.
                                    this.progress = (int)(((float)index / (float)count) * 100)
                                            + (int)((((float)length / (float)total) / (float)count) * 100);
                                    postProgress();
                                    out.write(buf, 0, len);
                                    // Checked after the write, so a cancelled item keeps the chunk
                                    // just read and usually ends with length short of total.
                                    if (this.cancelled) {
                                        break;
                                    }
                                }
                                out.close();
                                // Complete only when the byte count matches the reported length;
                                // in every other case the partial _temp file stays on disk.
                                if (length == total) {
                                    File cacheFile = new File(DownloadItem.getPath(item));
                                    // The rename result is not checked, and the path reported
                                    // below is the final path.
                                    tempFile.renameTo(cacheFile);
                                    // Set to the end of this item's share; 100 after the last item.
                                    this.progress = (int)(((float)(this.index + 1) / (float)count) * 100);
                                    this.postProgress();
                                    this.postItemDone(this.index, cacheFile.getPath());
                                }
                                else {
                                    LogHelper.debug(getTag(), "read fail:" + length + " vs " + total);
                                    // 1 = cancelled, 2 = failed
                                    this.postError(this.index, (this.cancelled ? 1 : 2));
                                }
                            }
                        }
                        catch (Exception e) {
                            // Also reached for a null response, so that case has no separate code.
                            this.postError(this.index, 2);
                            LogHelper.error(getTag(), e.getMessage());
                        }
                        finally {
                            HttpUtils.closeStream(in);
                        }
                    }
                    else {
                        try {
                            // With no path, the fetched text itself is passed as the path argument
                            // of onItemDone.
                            String content = HttpUtils.fetchText(DownloadItem.getUrl(item));
                            this.postItemDone(this.index, content);
                        }
                        catch (Exception e) {
                            this.postError(this.index, 2);
                            LogHelper.error(getTag(), e.getMessage());
                        }
                    }
                }
                // Advanced for every item, including skipped and failed ones, so one bad item does
                // not stop the rest of the list.
                ++this.index;
            }
            // Finished is posted after a full pass or a cancel; the flag is true only if no item
            // reported an error, so skipped items count as success.
            if (this.cancelled || this.index == count) {
                this.postFinished(this.failCount == 0);
            }
        }

        /**
         * Overrides Thread.start to do nothing for a null or empty list; enqueue has already
         * registered the name, and since run never executes, no finished message removes it.
         */
        public void start() {
            if (this.items == null || this.items.size() == 0) {
                return;
            }
            super.start();
        }

        /**
         * The notify methods run on the handler's thread via handleMessage, and each drops the
         * event when no listener was given.
         */
        public void notifyProgress(int progress) {
            if (this.listener != null) {
                this.listener.onProgress(progress);
            }
        }

        public void notifyError(int index, int kind) {
            if (this.listener != null) {
                this.listener.onError(index, kind);
            }
        }

        public void notifyItemDone(int index, String path) {
            if (this.listener != null) {
                this.listener.onItemDone(index, path);
            }
        }

        public void notifyFinished(boolean finished) {
            if (this.listener != null) {
                this.listener.onFinished(finished);
            }
        }
    }

    /**
     * Payload carried in Message.obj; args holds progress for code 0, index and code for 1, index
     * and path for 2, and name and flag for 3.
     */
    public class TaskMessage {
        public DownloadTask task;
        public Object[] args;
        public TaskMessage(DownloadTask task, Object... args) {
            this.task = task;
            this.args = args;
        }
        public Object getArg(int index) {
            return this.args[index];
        }

        public DownloadTask getTask() {
            return this.task;
        }
    }

    /**
     * Job name to handle; a name stays here from enqueue until its finished message is handled or
     * until cancel or removeTask removes it.
     */
    public HashMap<String, DownloadHandle> tasks = new HashMap<String, DownloadHandle>();
    /**
     * Returns null and starts nothing when the name is already registered; the handle is stored
     * before start, so the finished message can always find it.
     */
    public DownloadHandle enqueue(String name, List<DownloadItem> items, DownloadListener2 listener) {
        if (this.tasks.get(name) == null) {
            DownloadTask task = new DownloadTask(name, items, listener);
            DownloadHandle handle = new DownloadHandle(task);
            this.tasks.put(name, handle);
            task.start();
            return handle;
        }
        else {
            return null;
        }
    }
    /**
     * Wraps a single item in a one-element list and goes through the list overload.
     */
    public DownloadHandle enqueue(String name, DownloadItem item, DownloadListener2 listener) {
        ArrayList<DownloadItem> items = new ArrayList<DownloadItem>(1);
        items.add(item);
        return this.enqueue(name, items, listener);
    }

    /**
     * Removes the name at once instead of waiting for the thread, so the name can be enqueued
     * again while the old thread is still finishing.
     */
    public void cancel(String name) {
        DownloadHandle handle = this.tasks.get(name);
        if (handle != null) {
            handle.cancel();
            this.removeTask(name);
        }
    }

    /**
     * Returns -1 for an unknown name, including one already finished or cancelled.
     */
    public int getProgress(String name) {
        DownloadHandle handle = this.tasks.get(name);
        return handle != null ? handle.getProgress() : -1;
    }

    public void removeTask(String name) {
        this.tasks.remove(name);
    }

    public static DownloadManager2 instance = null;
    public static Handler handler = null;
    static {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what selects how the TaskMessage args are unpacked; the casts rely on the
                // post methods boxing int as Integer and boolean as Boolean.
                TaskMessage message = (TaskMessage)msg.obj;
                switch (msg.what /* command */) {
                case 0:
                    message.getTask().notifyProgress(((Integer)message.getArg(0)).intValue());
                    break;

                case 1:
                    message.getTask().notifyError(((Integer)message.getArg(0)).intValue(), ((Integer)message.getArg(1)).intValue());
                    break;

                case 2:
                    message.getTask().notifyItemDone(((Integer)message.getArg(0)).intValue(), (String)message.getArg(1));
                    break;

                case 3:
                    message.getTask().notifyFinished(((Boolean)message.getArg(1)).booleanValue());
                    // The identity check keeps a late finished message from a cancelled task from
                    // removing a newer task that reused the same name.
                    DownloadHandle handle = DownloadManager2.getInstance().tasks.get((String)message.getArg(0));
                    if (handle != null && handle.task == message.getTask()) {
                        DownloadManager2.getInstance().removeTask((String)message.getArg(0));
                    }
                    break;
                }
            }
        };
    }
    public static Handler getHandler() {
        return handler;
    }
}
