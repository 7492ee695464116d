/*
 * Runs named download jobs on background threads and relays their progress, per-item results and
 * completion to a listener through a static Handler. enqueue puts a DownloadHandleCompat under the
 * job name in tasks and starts a DownloadTaskCompat, whose run loop streams each item to a file or
 * fetches it as text. Each event is wrapped in a TaskMessageCompat with what codes 0 to 3 and
 * unpacked by handleMessage into listener calls. The finished message removes the name from tasks,
 * which is what lets the same name be enqueued again.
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

public class DownloadManagerCompat {
    /**
     * An item with a non-empty url and a non-null path is saved to that path, one with a null path
     * is fetched as text, and one with a null or empty url is skipped without any callback.
     */
    public static class DownloadItemCompat {
        public String url = null;
        public String path = null;

        public DownloadItemCompat(String url, String path) {
            super();
            this.url = url;
            this.path = path;
        }

        public static String getUrl(DownloadItemCompat item) {
            return item.url;
        }

        public static String getPath(DownloadItemCompat item) {
            return item.path;
        }
    }

    public static Handler handler = null;
    public static DownloadManagerCompat instance = null;
    public static final String TAG = "d.c.d.l";
    static {
        // Worker threads only post messages here; the listener calls in handleMessage run on this
        // Handler's thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what picks how args are read; the casts depend on the post methods boxing
                // int as Integer and boolean as Boolean.
                TaskMessageCompat message = (TaskMessageCompat)msg.obj;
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
                    // Removes whatever handle is registered under the name, with no check that it
                    // belongs to this task.
                    DownloadManagerCompat.getInstance().removeTask((String)message.getArg(0));
                    break;
                }
            }
        };
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Lazily creates the shared instance that handleMessage uses to remove finished names.
     */
    public static DownloadManagerCompat getInstance() {
        if (instance == null) {
            instance = new DownloadManagerCompat();
        }
        return instance;
    }

    public static class DownloadHandleCompat {
        /**
         * The constructor ignores its argument, so the handle carries no state; it only marks the
         * name as taken in tasks.
         */
        public DownloadHandleCompat(DownloadTaskCompat task) {

        }
    }

    public interface DownloadListenerCompat {
        void onProgress(int progress);
        /**
         * kind is 1 when an item ended because of a cancel and 2 for any other failure.
         */
        void onError(int index, int kind);
        void onItemDone(int index, String path);
        void onFinished(boolean success);
    }

    /**
     * One thread per job; run advances index, progress and failCount as it walks items.
     */
    public class DownloadTaskCompat extends Thread {
        public String name = null;
        public List<DownloadItemCompat> items = null;
        public DownloadListenerCompat listener = null;
        /**
         * Percentage of the whole list from 0 to 100, with each item taking an equal share.
         */
        public int progress = 0;
        public int index = 0;
        public int failCount = 0;
        /**
         * Last value sent, used by postProgress to throttle messages.
         */
        public int lastProgress = 0;
        /**
         * Either flag ends the loop before the next item, but only cancelled leads to a finished
         * message.
         */
        public boolean stopped = false;
        public boolean cancelled = false;

        public DownloadTaskCompat(String name, List<DownloadItemCompat> items, DownloadListenerCompat listener) {
            this.name = name;
            this.items = items;
            this.listener = listener;
        }

        /**
         * Sends only when progress is at least 2 points above the last sent value: from 40, 42 is
         * sent and 41 is not. Nothing is sent without a listener.
         */
        public final void postProgress() {
            int progress = this.progress;
            if (this.listener != null && (progress - this.lastProgress) > 1) {
                Message msg = handler.obtainMessage(0 /* progress */, new TaskMessageCompat(this, progress));
                handler.sendMessage(msg);
                this.lastProgress = this.progress;
            }
        }

        /**
         * failCount rises even without a listener, so the success flag passed to onFinished counts
         * every failure.
         */
        public final void postError(int index, int code) {
            if (this.listener != null) {
                Message msg = handler.obtainMessage(1 /* error */, new TaskMessageCompat(this, index, code));
                handler.sendMessage(msg);
            }
            ++this.failCount;
        }

        @Override
        public void run() {
            // count is read once, so the list is expected to keep its size during the run.
            int count = this.items.size();
            while (this.index < count && !this.cancelled && !this.stopped) {
                // Base value for the current item: with 5 items, index 3 starts at 60.
                this.progress = (int)(((float)this.index / (float)count) * 100);
                this.postProgress();

                final DownloadItemCompat item = this.items.get(this.index);
                if (DownloadItemCompat.getUrl(item) != null && DownloadItemCompat.getUrl(item).length() > 0) {
                    if (DownloadItemCompat.getPath(item) != null) {
                        InputStream in = null;
                        try {
                            // A null response or any exception in this block ends up as code 2 in
                            // the catch below.
                            Response res = HttpUtils.execute2(DownloadItemCompat.getUrl(item), 20000, false, null, null, null);
                            if (res == null) {
                                throw new Exception();
                            }
                            else {
                                // OkHttp reports -1 for an unknown length, in which case length
                                // never matches and the item is reported as failed.
                                final long total = res.body().contentLength();
                                int length = 0;
                                in = res.body().byteStream();
                                // Data goes to path plus _temp and is renamed only after a
                                // complete read; a leftover temp file is deleted first.
                                File tempFile = new File(DownloadItemCompat.getPath(item) + "_temp");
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
                                    // Adds this item's part of its share: with 5 items, index 3
                                    // and a quarter of the bytes, 60 plus 0.25 / 5 * 100 = 5 gives
                                    // 65.
                                    this.progress = (int)(((float)this.index / (float)count) * 100)
                                            + (int)((((float)length / (float)total) / (float)count) * 100);
                                    this.postProgress();
                                    out.write(buf, 0, len);
                                    // Checked after each write, so a cancel leaves the last chunk
                                    // in the temp file and usually a short length.
                                    if (this.cancelled) {
                                        break;
                                    }
                                }
                                out.close();
                                // Success needs the byte count to equal the reported length; on
                                // any mismatch the partial _temp file is left on disk.
                                if (length == total) {
                                    File cacheFile = new File(DownloadItemCompat.getPath(item));
                                    // The rename result is not checked, and onItemDone still
                                    // receives the final path.
                                    tempFile.renameTo(cacheFile);
                                    // Jumps to the end of this item's share, reaching 100 after
                                    // the last item.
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
                            this.postError(this.index, 2);
                            LogHelper.error(getTag(), e.getMessage());
                        }
                        finally {
                            HttpUtils.closeStream(in);
                        }
                    }
                    else {
                        try {
                            // With no path, the fetched text is passed as the path argument of
                            // onItemDone.
                            String content = HttpUtils.fetchText(DownloadItemCompat.getUrl(item));
                            this.postItemDone(this.index, content);
                        }
                        catch (Exception e) {
                            this.postError(this.index, 2);
                            LogHelper.error(getTag(), e.getMessage());
                        }
                    }
                }
                // Every item advances index, skipped or failed, so the loop always moves on.
                ++this.index;
            }
            // Posts finished after a full pass or a cancel; the flag is true only with no reported
            // errors, so skipped items count as success.
            if (this.cancelled || this.index == count) {
                this.postFinished(this.failCount == 0);
            }
        }

        /**
         * Overrides Thread.start to skip a null or empty list; enqueue has already registered the
         * name, and no finished message will ever remove it.
         */
        public void start() {
            if (this.items == null || this.items.size() == 0) {
                return;
            }
            super.start();
        }

        /**
         * The notify methods run on the handler's thread and ignore the event when the listener is
         * null.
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

        /**
         * For code 2, args hold the item index and either the saved path or the fetched text.
         */
        public final void postItemDone(int index, String path) {
            if (this.listener != null) {
                Message msg = handler.obtainMessage(2 /* item_done */, new TaskMessageCompat(this, index, path));
                handler.sendMessage(msg);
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

        /**
         * Sent even without a listener, because handleMessage also relies on it to remove the name
         * from tasks.
         */
        public final void postFinished(boolean finished) {
            Message msg = handler.obtainMessage(3 /* finished */, new TaskMessageCompat(this, name, finished));
            handler.sendMessage(msg);
        }
    }

    /**
     * Wrapper for Message.obj: args are progress for code 0, index and code for 1, index and path
     * for 2, and name and flag for 3.
     */
    public class TaskMessageCompat {
        public DownloadTaskCompat task;
        public Object[] args;

        public TaskMessageCompat(DownloadTaskCompat task, Object... args) {
            this.task = task;
            this.args = args;
        }

        public Object getArg(int index) {
            return this.args[index];
        }

        public DownloadTaskCompat getTask() {
            return this.task;
        }
    }

    /**
     * Job name to handle; an entry lasts from enqueue until the finished message is handled or
     * removeTask is called.
     */
    public HashMap<String, DownloadHandleCompat> tasks = new HashMap<String, DownloadHandleCompat>();

    /**
     * Wraps one item in a one-element list and delegates to the list overload.
     */
    public DownloadHandleCompat enqueue(String name, DownloadItemCompat item, DownloadListenerCompat listener) {
        ArrayList<DownloadItemCompat> items = new ArrayList<DownloadItemCompat>(1);
        items.add(item);
        return this.enqueue(name, items, listener);
    }

    /**
     * Returns null without starting anything when the name is already taken; the handle is stored
     * before start so the finished message can find the name.
     */
    public DownloadHandleCompat enqueue(String name, List<DownloadItemCompat> items, DownloadListenerCompat listener) {
        if (this.tasks.get(name) == null) {
            DownloadTaskCompat task = new DownloadTaskCompat(name, items, listener);
            DownloadHandleCompat handle = new DownloadHandleCompat(task);
            this.tasks.put(name, handle);
            task.start();
            return handle;
        }
        else {
            return null;
        }
    }

    public void removeTask(String name) {
        this.tasks.remove(name);
    }
}
