/*
 * Chooses a base directory for downloads, pictures and plugins, and creates the pic and
 * download/plugin subfolders under it. It prefers external storage. It falls back to the app's
 * internal files directory when the card is unavailable or either folder cannot be made.
 */
package app.storage2;

import com.zalratec.ReaderApplication;

public class DownloadStorage extends FileStorage {
    public static DownloadStorage instance = null;

    /**
     * The first call constructs the instance, which performs all the directory selection and
     * creation.
     */
    public static DownloadStorage getInstance() {
        if (instance == null) {
            instance = new DownloadStorage();
        }
        return instance;
    }

    public DownloadStorage() {
        if (ConfigStore.isSdcardAvailable()) {
            // getExternalFilesDir can return null when storage is not mounted, in which case a
            // yuedu/files folder under the card path is used.
            if (ReaderApplication.getInstance().getExternalFilesDir(null) != null) {
                this.basePath = ReaderApplication.getInstance().getExternalFilesDir(null).getAbsolutePath();
            } else {
                this.basePath = ConfigStore.getSdcardPath() + "yuedu/files";
            }
            // Both folders must be created for the external base to be kept; otherwise control
            // falls through to internal storage.
            if (makeDirs("pic") && makeDirs(getPluginName())) {
                return;
            }
        }
        this.basePath = ReaderApplication.getInstance().getFilesDir().getAbsolutePath();
        makeDirs("pic");
        makeDirs(getPluginName());
    }

    public String getDownloadDir() {
        return basePath + "/download";
    }

    public String getPluginDir() {
        return basePath + "/" + getPluginName();
    }

    public final String getPluginName() {
        return "download/plugin";
    }

    public String getPicDir() {
        return basePath + "/pic";
    }

    /**
     * Built from the external cache directory, independent of basePath.
     */
    public String getUilCacheDir() {
        return ReaderApplication.getInstance().getExternalCacheDir() + "/uil-images";
    }
}
