/*
 * Manages downloadable reader fonts: a fixed catalogue of FontInfo entries, downloads through the
 * Android DownloadManager into the ReaderStorage font directory, and MD5 checks that decide
 * whether a file on disk is usable. Each font's download id is kept in the "font-manager"
 * SharedPreferences under a key built from its file name; startDownload writes it, and the query
 * methods read it back. A DownloadCallback snapshots the ids of active downloads, then listens to
 * the downloads content provider and the completion broadcast, turning both into onProgress calls.
 * ensureDownloaded is the usual entry: it skips complete files, restarts finished or vanished
 * downloads and registers the callback.
 */
package app.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.config.UrlManager;
import app.log.LogHelper;
import app.storage2.IoUtils;
import app.storage2.ReaderStorage;
import app.util.PrefsUtils;
import app.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

/**
 * 字体管理器
 */
public class FontManager
{
    /**
     * 错误上下文
     */
    public static final String TAG = "d.c.d.n";

    /**
     * 实例
     */
    public static FontManager instance = null;

    /**
     * 返回实例
     */
    public static FontManager getInstance()
    {
        // The instance is created on the first call. That call also runs the field initializers,
        // which fetch the system DownloadManager and the preferences from ReaderApplication, so
        // the application object must already exist.
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /**
     * 系统下载管理器
     */
    public DownloadManager downloadManager = (DownloadManager) ReaderApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * 字体存储
     */
    public ReaderStorage storage = ReaderStorage.getInstance();

    /**
     * 共享数据
     */
    public SharedPreferences preferences = ReaderApplication.getInstance().getSharedPreferences("font-manager", Context.MODE_PRIVATE);

    /**
     * 记录字体的列表
     */
    public LinkedList<FontInfo> fontList;

    /**
     * 构造方法
     */
    public FontManager()
    {
        // The resource base URL is read once here. Each downloadable entry's url is this base plus
        // "/fonts/" plus its file name, so a later change of APP_RESOURCE_PATH does not reach an
        // instance that already exists.
        UrlManager urlManager = UrlManager.getInstance(); // 获取Url管理器实例
        String ADDR = urlManager.getUrl("APP_RESOURCE_PATH"); // 应用资源路径
        this.fontList = new LinkedList<FontInfo>(); // 构建记录字体的List对象
        // Entry 0 uses the file name "default", the string "0" for its url and both checksums, and
        // size 0, which the FontInfo constructor turns into 1.
        this.fontList.add(new FontInfo("系统字体", R.drawable.font_file_default, "default", "0", "0", "0", 0)); // 0
        // Each downloadable entry lists a display name, an icon, a file name in the fonts
        // directory, a url, the full MD5, the partial MD5 and the expected byte count.
        // isPartiallyValid compares that byte count with the file length, and getDownloadProgress
        // uses it as totalBytes.
        this.fontList.add(new FontInfo("新楷体", R.drawable.font_file_fzxkt, "fzxkt.ttf", ADDR + "/fonts/fzxkt.ttf", "6566f93a5cc72f3753c07d20cec72935", "587141a6c2d1329d908966c2a051b712", 2002564)); // 1
        this.fontList.add(new FontInfo("宋简体", R.drawable.font_file_fzsjt, "fzsjt.ttf", ADDR + "/fonts/fzsjt.ttf", "6447add079b7166a3ce4ad4b47aecc1b", "1007fbe92369d5c5f49ad965f290a5a2", 3502876)); // 2
        this.fontList.add(new FontInfo("宋繁体", R.drawable.font_file_fzsft, "fzsft.ttf", ADDR + "/fonts/fzsft.ttf", "e52ba9534a245707458da626ed146438", "e2c06467a017d38de69a1467f092751c", 4024096)); // 3
        this.fontList.add(new FontInfo("仿宋体", R.drawable.font_file_fzfst, "fzfst.ttf", ADDR + "/fonts/fzfst.ttf", "5bc460d9b7dae0ca7046fced5c767ca8", "e3d81ae5c64f7778b0a6ce84bf88f55f", 3722866)); // 4
        this.fontList.add(new FontInfo("细圆简体", R.drawable.font_file_fzxyjt, "fzxyjt.ttf", ADDR + "/fonts/fzxyjt.ttf", "9d0258aed22c170504592405bb41d1a5", "ad8c7a74f980098c5633442f49644e58", 3002476)); // 5
        this.fontList.add(new FontInfo("卡通简体", R.drawable.font_file_fzktjt, "fzktjt.ttf", ADDR + "/fonts/fzktjt.ttf", "8d65f94f91038868d1e4fdeae8b361fc", "cc2832e5720113c437c0e30b55cdb022", 2862532)); // 6
        this.fontList.add(new FontInfo("俊黑简体", R.drawable.font_file_fzjhjt, "fzjhjt.ttf", ADDR + "/fonts/fzjhjt.ttf", "d2f32d3a923c2af54992281aef8c4a6a", "279c89024bf88a70f6a93cfae9d2e677", 2017244)); // 7
        this.fontList.add(new FontInfo("华康翩翩", R.drawable.font_file_hkpp, "hkpp.otf", ADDR + "/fonts/hkpp.otf", "f650d3fc644a6f3adcd489c35e4ad727", "e15bd133be3d94851f8ac023007de026", 6096824)); // 8
        this.fontList.add(new FontInfo("华康娃娃体", R.drawable.font_file_hkwwt, "hkwwt.otf", ADDR + "/fonts/hkwwt.otf", "4d2c2017153787714f6b9b703449d729", "688740ad29ab54544e93f7f9beb34deb", 3257280)); // 9
        this.fontList.add(new FontInfo("方正宋刻本秀楷体", R.drawable.font_file_fzskbxkt, "fzskbxkt.ttf", ADDR + "/fonts/fzskbxkt.ttf", "3cc8b9d1e7dc290ee1ee42c719e44eac", "4358f781bf862ae5fa439b898deec5ad", 7692344)); // 10
        this.fontList.add(new FontInfo("方正苏新诗柳楷", R.drawable.font_file_fzsxslk, "fzsxslk.ttf", ADDR + "/fonts/fzsxslk.ttf", "d772656676926fa4ecdea7f04d78a7b5", "b1070c14764da104ab8062823bb79a08", 6987404)); // 11
        this.fontList.add(new FontInfo("方正魏碑", R.drawable.font_file_fzwb, "fzwb.ttf", ADDR + "/fonts/fzwb.ttf", "3b868f8a38d10c3765c3b90cdf739363", "e3292fde86c5bc92ce33df217166b222", 16361084)); // 12
        this.fontList.add(new FontInfo("方正雅艺", R.drawable.font_file_fzyy, "fzyy.ttf", ADDR + "/fonts/fzyy.ttf", "59a15402b1226bf0adb617029bdf68a5", "7cdad0be09bfafc3f3d42bb36fd39ff6", 4489020)); // 13
        this.fontList.add(new FontInfo("方正准圆", R.drawable.font_file_fzzy, "fzzy.ttf", ADDR + "/fonts/fzzy.ttf", "03bce02a08ffef0f4383ae737f526301", "40a4c141c7b1bfc26c13c13abad5cb16", 2056268)); // 14
        this.fontList.add(new FontInfo("华康手札", R.drawable.font_file_hksz, "hksz.ttf", ADDR + "/fonts/hksz.ttf", "bcc167ac82f38fd7ca08b85ec8cff6f2", "9e2d9083cdf7d3657554092246ef7d90", 5988897)); // 15
        this.fontList.add(new FontInfo("华康宋体", R.drawable.font_file_hkst, "hkst.otf", ADDR + "/fonts/hkst.otf", "78e070c198e9c9d0c2ce707947fa63db", "8fbb4e7c51b99c62f93662640421b0d1", 3309140)); // 16
        this.fontList.add(new FontInfo("思源黑体", R.drawable.font_file_syht, "syht.ttf", ADDR + "/fonts/syht.ttf", "1335002f1b5b62480d865fb91ccfdfa8", "dac27411afac4e2b9fbe0d4aa8b3bfba", 8164040)); // 17
        this.fontList.add(new FontInfo("方正喵呜体", R.drawable.font_file_fzmwt, "fzmwt.ttf", ADDR + "/fonts/fzmwt.ttf", "f9ef408c4dad263c4f4eb2f692d27094", "0619651ab0538dac993079908d58d4c0", 19377884)); // 18
        this.fontList.add(new FontInfo("方正宋三", R.drawable.font_file_fzss, "fzss.ttf", ADDR + "/fonts/fzss.ttf", "4c1445c021b11129d5dd746eac64eb67", "ca3161d8d9512016ab518da436b04a84", 10629508)); // 19
        this.fontList.add(new FontInfo("方正韵动中黑", R.drawable.font_file_fzydzh, "fzydzh.ttf", ADDR + "/fonts/fzydzh.ttf", "49260c78a3650f6b82b6467578a5acfd", "cde3b151f3cd849b9d22c694946ae073", 8072056)); // 20
        this.fontList.add(new FontInfo("方正中雅宋", R.drawable.font_file_fzzys, "fzzys.ttf", ADDR + "/fonts/fzzys.ttf", "4d9f1f420690c212f881a3494945f26f", "a6dd18e6b923355b7d72e708b951169b", 11241168)); // 21
    }

    /**
     * 返回字体的列表
     */
    public LinkedList<FontInfo> getFontList()
    {
        // Returns the live list, not a copy. DownloadCallback keys its map by FontInfo identity,
        // so callers should pass these same objects around.
        return this.fontList;
    }

    /**
     * 判断某个字体文件是否有效
     */
    public boolean isPartiallyValid(FontInfo font)
    {
        // This is a cheaper check than isFullyValid for large files. Files of up to 4096 bytes
        // fall back to the full MD5, and larger ones must first match the expected length exactly.
        boolean valid = false;
        if (font != null && font.isValid() && storage != null) {
            if (font.size <= 4096L) {
                valid = isFullyValid(font); // 调用全量的方式验证
            } else {
                // Any length other than the expected size returns false without hashing the file.
                int fileLength = storage.getFileLength(storage.getFontsName() + "/" + font.fileName);
                if (fileLength == font.size) {
                    String fontFilePath = storage.getFontsDir() + "/" + font.fileName;
                    // For the 2002564-byte entry at index 1, the second argument is 2002564 - 4096
                    // = 1998468. The digest AppUtil computes from the path and that value is
                    // compared with partialMd5.
                    String fontMd5 = AppUtil.getFileMd5(fontFilePath, fileLength - 4096);
                    valid = font.partialMd5.equals(fontMd5);
                }
            }
        }
        return valid;
    }

    /**
     * 判断字体是否完全有效
     */
    public boolean isFullyValid(FontInfo font)
    {
        // Hashes the whole file with AppUtil.getFileMd5Default and compares the result with the
        // catalogue md5. A null or invalid font, or missing storage, gives false.
        boolean valid = false;
        if (font != null && font.isValid() && storage != null) {
            String fontDir = storage.getFontsDir();
            String fontFilepath = fontDir + "/" + font.fileName;
            String fontMd5 = AppUtil.getFileMd5Default(fontFilepath);
            // font.md5 is on the left, so a null digest for a missing file simply compares
            // unequal.
            valid = font.md5.equals(fontMd5);
        }
        return valid;
    }

    /**
     * 开始下载某个字体文件
     */
    @SuppressWarnings("ConstantConditions")
    public final void startDownload(FontInfo font)
    {
        // Does nothing unless the font passes isValid and both storage and the DownloadManager
        // exist.
        if (font != null && font.isValid() && storage != null && downloadManager != null) {
            long downloadId = -1;
            // Any existing file is deleted first, so the DownloadManager writes to a fresh
            // destination of the same name.
            if (storage.fileExists(storage.getFontsName() + "/" + font.fileName)) {
                storage.deleteFile(storage.getFontsName() + "/" + font.fileName);
            }
            try {
                String fontDir = storage.getFontsDir(); // 返回字体的目录
                Request request = new Request(Uri.parse(font.url));
                // Both mobile and Wi-Fi networks are allowed, and VISIBILITY_HIDDEN keeps the
                // system notification out of view.
                request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
                // The destination is a file URI made of the fonts directory plus the file name,
                // the same path that isFullyValid hashes.
                request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(new File(fontDir)), font.fileName));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN); // 设置下载通知可见性
                downloadId = downloadManager.enqueue(request); // 开始下载
            } catch (Exception e) {
                LogHelper.error(TAG, e.getMessage());
            } finally {
                // This runs after success or failure. When enqueue throws, -1 is stored;
                // getDownloadId later reads that as no download, so ensureDownloaded starts one
                // again.
                saveDownloadId(font.fileName, downloadId);
            }
        }
    }

    /**
     * 获取下载进度
     */
    public DownloadProgress getDownloadProgress(FontInfo font)
    {
        // Returns null for a null or invalid font; otherwise the result is non-null.
        DownloadProgress progress = null;
        if (font != null && font.isValid()) {
            // Uses the id saved in preferences. queryProgress gives null unless that download is
            // paused, running or pending.
            progress = queryProgress(getDownloadId(font.fileName));
            // With no active download, or when the reported byte counts are equal, the file on
            // disk decides: downloadedBytes is the full size when the MD5 matches and 0 otherwise.
            // Example: a pending download reporting 0 of 0 shows 0 of size until the file is
            // complete.
            if (progress == null || progress.totalBytes == progress.downloadedBytes) {
                if (progress == null) {
                    progress = new DownloadProgress(); // 重新构建
                }
                progress.totalBytes = font.size;
                if (isFullyValid(font)) {
                    progress.downloadedBytes = font.size;
                } else {
                    progress.downloadedBytes = 0;
                }
            } else if (progress.totalBytes <= 0) {
                progress.totalBytes = font.size;
            }
        }
        return progress;
    }

    /**
     * 查询下载进度
     */
    public DownloadProgress queryProgress(long downloadId)
    {
        // An id of -1 returns null without querying the DownloadManager. Only paused, running and
        // pending rows give a progress. Successful, failed or missing rows give null, which
        // callers take as a cue to check the file.
        DownloadProgress progress = null;
        Cursor cursor = null;
        if (downloadId != -1) {
            cursor = downloadManager.query(new Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                    progress = new DownloadProgress();
                    progress.totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    progress.downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            }
            // The cursor is closed whether or not a row matched.
            IoUtils.closeQuietly(cursor);
        }
        return progress;
    }

    /**
     * 查询下载编号
     */
    public HashMap<FontInfo, Long> queryDownloadIds(List<FontInfo> fonts)
    {
        // Every font in the list gets an entry. The entry is its stored id while the
        // DownloadManager still shows that download paused, running or pending, and -1 otherwise.
        // FontInfo defines no equals or hashCode, so later lookups need these same instances.
        Cursor cursor = null;
        HashMap<FontInfo, Long> downloadIds = new HashMap<FontInfo, Long>();
        for (FontInfo font : fonts) { // 遍历字体列表
            long downloadId = getDownloadId(font.fileName);
            if (downloadId != -1) {
                boolean exists = false;
                cursor = downloadManager.query(new Query().setFilterById(downloadId));
                if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                        exists = true;
                    }
                }
                IoUtils.closeQuietly(cursor);
                // Finished, failed or vanished downloads are recorded as -1, so ProgressObserver
                // skips them.
                if (!exists) {
                    downloadId = -1;
                }
            }
            downloadIds.put(font, downloadId);
        }
        return downloadIds;
    }

    /**
     * 获取下载编号
     */
    public final long getDownloadId(String fontFileName)
    {
        // Returns -1 when there is no preferences object, when no id was saved, or when reading
        // fails, for example because a value of another type sits under the key.
        long downloadId = -1;
        if (preferences == null) {
            return -1;
        }
        try {
            // The key is the fixed prefix plus the font file name. saveDownloadId must build
            // exactly the same string, or saved ids are never found.
            downloadId = preferences.getLong("dowload-" + fontFileName, -1);
        } catch (Exception e) {
            LogHelper.error(FontManager.TAG, e.getMessage());
        }
        return downloadId;
    }

    /**
     * 保存下载编号
     */
    public final void saveDownloadId(String fontFileName, long downloadId)
    {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the id under the same key that getDownloadId reads. A -1 from a failed
        // startDownload overwrites any older id.
        PrefsUtils.putValue(editor, "dowload-" + fontFileName, downloadId);
    }

    /**
     * 确保某个字体文件已经下载
     */
    public void ensureDownloaded(FontInfo font, DownloadCallback callback)
    {
        // A complete file returns at once, before the callback is given an id or registered.
        if (downloadManager == null || isFullyValid(font)) { // 下载管理器为空或者字体文件已经完整
            return;
        }
        long downloadId = getDownloadId(font.fileName);
        // No saved id means no download was recorded or the last enqueue failed, so a new download
        // starts.
        if (downloadId < 0) {
            startDownload(font);
        } else {
            Cursor cursor = downloadManager.query(new Query().setFilterById(downloadId));
            try {
                if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A successful row gets here only when its file failed the MD5 check. Both
                    // successful and failed entries are therefore removed from the DownloadManager
                    // and queued again, while paused, running or pending entries are left alone.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloadManager.remove(downloadId);
                        startDownload(font);
                    }
                } else {
                    // No row for the saved id means the download is gone from the DownloadManager,
                    // so it is restarted.
                    startDownload(font);
                }
            } catch (Exception e) {
                LogHelper.error(FontManager.TAG, e.getMessage());
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }
        if (callback != null) {
            // The id is read again because startDownload may just have replaced it. The callback
            // then tracks this font and registers its listeners once.
            callback.putDownloadId(font, getDownloadId(font.fileName));
            if (!callback.isRegistered()) {
                callback.register();
            }
        }
    }

    /**
     * 字体下载信息
     */
    public static class FontInfo
    {
        /**
         * 字体名字
         */
        public String name = null;
        /**
         * 字体图标
         */
        public int iconResId = 0;
        /**
         * 字体文件名
         */
        public String fileName = null;
        /**
         * 字体链接URL
         */
        public String url = null;
        /**
         * 字体文件MD5校验
         */
        public String md5 = null;
        /**
         * 字体文件部分MD5校验
         */
        public String partialMd5 = null;
        /**
         * 字体文件尺寸
         */
        public long size = 0;

        /**
         * 构造方法
         */
        public FontInfo(String name, int iconResId, String fileName, String url, String md5, String partialMd5, long size)
        {
            this.name = name;
            this.iconResId = iconResId;
            this.fileName = fileName;
            this.url = url;
            this.md5 = md5;
            this.partialMd5 = partialMd5;
            this.size = size;
            // A size of zero or below becomes 1, so size is always positive; catalogue entry 0 is
            // built with 0 and ends up with 1.
            if (this.size <= 0)
                this.size = 1;
        }

        /**
         * 判定是否有效
         */
        public boolean isValid()
        {
            // Checks the five string fields only; iconResId and size play no part in the test.
            return (!StringUtils.isEmpty(this.name) && !StringUtils.isEmpty(this.fileName) && !StringUtils.isEmpty(this.url) && !StringUtils.isEmpty(this.md5) && !StringUtils.isEmpty(this.partialMd5));
        }
    }

    /**
     * 下载进度信息
     */
    public static class DownloadProgress
    {
        /**
         * 已下载的尺寸
         */
        public long downloadedBytes = 0;
        /**
         * 总共的尺寸
         */
        public long totalBytes = 0;
    }

    /**
     * 下载回调类
     */
    public static abstract class DownloadCallback
    {
        /**
         * 下载内容的URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

        /**
         * 进度观察者
         */
        public ProgressObserver observer = null;
        /**
         * 完成接收者
         */
        public CompleteReceiver receiver = null;
        /**
         * 上下文的实例
         */
        public Context context = null;
        /**
         * 下载队列
         */
        public HashMap<FontInfo, Long> pendingDownloads = null;
        /**
         * 是否已经注册过
         */
        public boolean registered = false;

        /**
         * 构造方法
         */
        public DownloadCallback(Context context, List<FontInfo> fonts)
        {
            this.context = context;
            // Only downloads that are active at construction are captured. Every other font in the
            // list starts at -1, and ProgressObserver ignores it until putDownloadId sets a real
            // id.
            this.pendingDownloads = FontManager.getInstance().queryDownloadIds(fonts);
        }

        /**
         * 注册监听
         */
        public synchronized boolean register()
        {
            // Returns false when already registered or when there is no context. Otherwise it
            // returns true, even if registration threw and registered stayed false.
            if (registered || context == null) {
                return false;
            }
            try {
                // A listener that already exists is not registered a second time, so a retry after
                // a partial failure only adds the missing one.
                if (observer == null) {
                    // The Handler on the main looper makes onChange, and therefore onProgress, run
                    // on the main thread. The observer watches CONTENT_URI and its descendants.
                    observer = new ProgressObserver(new Handler(context.getMainLooper()));
                    context.getContentResolver().registerContentObserver(CONTENT_URI, true, observer);
                }
                if (receiver == null) {
                    // Completion broadcasts for every download arrive here, and onReceive filters
                    // them by the tracked ids.
                    receiver = new CompleteReceiver();
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    context.registerReceiver(receiver, filter);
                }
                registered = true;
            } catch (Exception e) {
                LogHelper.error(FontManager.TAG, e.getMessage());
            }
            return true;
        }

        /**
         * 取消监听
         */
        public synchronized void unregister()
        {
            // There is nothing to release when register never succeeded.
            if (!registered) {
                return;
            }
            try {
                if (observer != null) {
                    context.getContentResolver().unregisterContentObserver(observer);
                    observer = null;
                }
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
                // Every tracked id is reset to -1 so the observer ignores these fonts afterwards.
                // registered is cleared as well, so register can attach the listeners again.
                Iterator<FontInfo> iterator = pendingDownloads.keySet().iterator();
                while (iterator.hasNext()) {
                    pendingDownloads.put(iterator.next(), -1L);
                }
            } catch (Exception e) {
                LogHelper.error(FontManager.TAG, e.getMessage());
            }
            registered = false;
        }

        /**
         * 返回下载编号
         */
        public long getDownloadId(FontInfo font)
        {
            // Fonts not in the map report -1, the same value used for untracked or finished
            // downloads.
            Long downloadId = pendingDownloads.get(font);
            return downloadId == null ? -1 : downloadId;
        }

        /**
         * 推送下载编号
         */
        public void putDownloadId(FontInfo font, long downloadId)
        {
            // Overwrites any earlier id for this font object; passing -1 stops the observer from
            // polling it.
            pendingDownloads.put(font, downloadId);
        }

        /**
         * 判断是否已经注册过
         */
        public boolean isRegistered()
        {
            return this.registered;
        }

        /**
         * 完成监听器
         */
        public class CompleteReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Long id;
                // The extra is read with a default of -1 and boxed into a Long, so equals can
                // compare it with the map values.
                id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == -1) {
                    return;
                }
                // Only the first font whose tracked id matches is reported; then the loop stops.
                for (Entry<FontInfo, Long> download : pendingDownloads.entrySet()) {
                    if (id.equals(download.getValue())) {
                        // A successful or failed row makes queryProgress return null, and the file
                        // check below then decides the result.
                        DownloadProgress progress = FontManager.getInstance().queryProgress(download.getValue());
                        if (progress == null) {
                            progress = new DownloadProgress(); // 重新构建
                            if (FontManager.getInstance().isFullyValid(download.getKey())) {
                                progress.downloadedBytes = download.getKey().size;
                                progress.totalBytes = download.getKey().size;
                            } else {
                                // A finished download whose file fails the MD5 check reaches
                                // onProgress with downloadedBytes -1 and totalBytes 0.
                                progress.downloadedBytes = -1;
                            }
                        }
                        onProgress(download.getKey(), progress);
                        break;
                    }
                }
            }
        }

        /**
         * 进度观察器
         */
        public class ProgressObserver extends ContentObserver
        {
            public ProgressObserver(Handler handler)
            {
                super(handler);
            }

            @Override
            public void onChange(boolean selfChange)
            {
                // Every provider change polls each tracked font whose id is not -1, so one change
                // can produce several onProgress calls.
                for (Entry<FontInfo, Long> download : pendingDownloads.entrySet()) {
                    if (download.getValue() != -1) {
                        // getDownloadProgress reads the id saved in preferences, not the value in
                        // this map; the map only decides which fonts are polled.
                        DownloadProgress progress = FontManager.getInstance().getDownloadProgress(download.getKey());
                        onProgress(download.getKey(), progress);
                    }
                }
            }
        }

        /**
         * 进度回调方法
         */
        public abstract void onProgress(FontInfo font, FontManager.DownloadProgress progress);
    }
}
