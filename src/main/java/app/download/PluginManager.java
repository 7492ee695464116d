/*
 * Keeps a static table of downloadable plugins keyed by integer id and drives their download
 * through DownloadManager2, placing files in the plugin directory of DownloadStorage. A plugin
 * counts as installed only when the whole file's MD5 matches the table. getPluginProgress,
 * cancelPluginDownload and downloadPlugin all consult that check before relying on
 * DownloadManager2. DownloadManager2 tracks each job by the plugin id turned into a string, so the
 * same id links enqueue, getProgress and cancel.
 */
package app.download;

import android.util.SparseArray;

import app.common2.AppUtil;
import app.config.UrlManager;
import app.storage2.DownloadStorage;
import app.util.StringUtils;

/**
 * 插件管理器
 */
@SuppressWarnings("ALL")
public class PluginManager
{
    /**
     * 单例对象
     */
    static public PluginManager instance = null;

    /**
     * 下载存储
     */
    public DownloadStorage storage = null;

    /**
     * 记录插件的列表
     */
    public static SparseArray<PluginInfo> plugins = new SparseArray<PluginInfo>();
    static {
        // Runs once when the class loads, so UrlManager must be usable before PluginManager is
        // first touched. The single entry uses id 5001 and a url made of the resource base plus
        // "/plugin/" plus its file name.
        UrlManager urlManager = UrlManager.getInstance(); // 获取Url管理器
        String ADDR = urlManager.getUrl("APP_RESOURCE_PATH"); // 应用资源路径
        plugins.put(5001, new PluginInfo("speakV1.irf", ADDR + "/plugin/speakV1.irf", "f799d233098e6ba40756e4e43f511af4", "89371c0087bae1c60050cd7e370d713c", 12045218L));
    }

    /**
     * 构造方法
     */
    public PluginManager()
    {
        // Several methods check storage for null and return null or false when it is missing.
        this.storage = DownloadStorage.getInstance(); // 获取存储实例
    }

    /**
     * 返回单例实例
     */
    static public PluginManager getInstance()
    {
        // Created lazily on the first call and shared afterwards.
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * 获取插件路径
     */
    public String getPluginPath(int id)
    {
        // Unknown ids or entries that fail isValid give null. Otherwise the result is the absolute
        // path in the plugin directory, whether or not the file exists.
        String path = null;
        PluginInfo plugin = plugins.get(id);
        if (plugin != null && plugin.isValid()) {
            String dirpath = storage.getPluginDir();
            path = dirpath + "/" + plugin.fileName;
        }
        return path;
    }

    /**
     * 获取下载进度
     */
    public PluginProgress getPluginProgress(int id)
    {
        PluginProgress progress = null;
        PluginInfo plugin = plugins.get(id);
        if (plugin != null && plugin.isValid()) {
            progress = new PluginProgress();
            DownloadManager2 manager2 = DownloadManager2.getInstance();
            // This is the percentage DownloadManager2 reports for the job keyed by the id string.
            int percent = manager2.getProgress(String.valueOf(id));
            progress.totalBytes = plugin.size;
            // A negative value or 100 is treated as no running job, so the file check decides
            // between the full size and 0.
            if (percent < 0 || percent == 100) {
                if (isPluginIntact(id)) {
                    progress.downloadedBytes = plugin.size;
                } else {
                    progress.downloadedBytes = 0;
                }
            } else {
                // Uses long arithmetic on size: at 40 percent of 12045218 bytes this gives
                // 481808720 / 100 = 4818087.
                progress.downloadedBytes = plugin.size * percent / 100;
            }
        }
        return progress;
    }

    /**
     * 返回文件是否完整
     */
    public boolean isPluginIntact(int id)
    {
        // Hashes the whole file and compares it with the table MD5. A missing plugin, an invalid
        // entry or missing storage gives false.
        boolean intact = false;
        PluginInfo plugin = plugins.get(id);
        if (plugin != null && plugin.isValid() && storage != null) {
            String fullpath = storage.getPluginDir() + "/" + plugin.fileName;
            String filemd5 = AppUtil.getFileMd5Default(fullpath);
            if (plugin.md5.equals(filemd5)) {
                intact = true;
            }
        }
        return intact;
    }

    /**
     * 取消下载插件
     */
    public void cancelPluginDownload(int id)
    {
        // The cancel request is sent only while the file is not complete.
        if (!isPluginIntact(id)) {
            DownloadManager2 downloadManager = DownloadManager2.getInstance();
            downloadManager.cancel(String.valueOf(id));
        }
    }

    /**
     * 获取插件信息
     */
    public PluginInfo getPluginInfo(int id)
    {
        PluginInfo pluginInfo = plugins.get(id);
        // Also returns null when storage is missing, so a non-null result means the entry is valid
        // and storage was available.
        if (pluginInfo == null || !pluginInfo.isValid() || storage == null) {
            pluginInfo = null;
        }
        return pluginInfo;
    }

    /**
     * 开始下载插件
     */
    @SuppressWarnings("ConstantConditions")
    public void downloadPlugin(int id, DownloadManager2.DownloadListener2 listener)
    {
        // An intact file ends the call before the listener is touched, so start() is not called.
        if (isPluginIntact(id)) { // 插件已经完整
            return;
        }
        PluginInfo plugin = plugins.get(id);
        if (plugin != null && plugin.isValid() && storage != null) {
            // A leftover file that failed the MD5 check is deleted before the job is queued.
            if (storage.fileExists(storage.getPluginName() + "/" + plugin.fileName)) {
                storage.deleteFile(storage.getPluginName() + "/" + plugin.fileName); // 删除不需要的文件
            }
            DownloadManager2 downloadManager = DownloadManager2.getInstance();
            // The item pairs the remote url with the absolute target path in the plugin directory.
            DownloadManager2.DownloadItem item = new DownloadManager2.DownloadItem(plugin.filePath, storage.getPluginDir() + "/" + plugin.fileName);
            downloadManager.enqueue(String.valueOf(id), item, listener);
            if (listener != null) {
                // start() is called after enqueue returns, on the caller's thread.
                listener.start(); // 表示开始下载
            }
        }
    }

    /**
     * 插件下载进度
     */
    public static class PluginProgress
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
     * 插件下载信息
     */
    public static class PluginInfo
    {
        /**
         * 插件文件名
         */
        public String fileName = null;
        /**
         * 插件文件路径
         */
        public String filePath = null;
        /**
         * 插件文件MD5校验
         */
        public String md5 = null;
        /**
         * 插件文件部分MD5校验
         */
        public String partialMd5 = null;
        /**
         * 插件文件尺寸
         */
        public long size = 0;

        /**
         * 构造方法
         */
        public PluginInfo(String fileName, String filePath, String md5, String partialMd5, long size)
        {
            this.fileName = fileName;
            this.filePath = filePath;
            this.md5 = md5;
            this.partialMd5 = partialMd5;
            this.size = size;
            // Sizes of zero or below become 1, so size stays positive.
            if (this.size <= 0) {
                this.size = 1;
            }
        }

        /**
         * 判定是否有效
         */
        public boolean isValid()
        {
            // partialMd5 must be non-empty here, though only md5 is compared in this class.
            return (!StringUtils.isEmpty(this.fileName) && !StringUtils.isEmpty(this.md5) && !StringUtils.isEmpty(this.filePath) && !StringUtils.isEmpty(this.partialMd5));
        }
    }
}
