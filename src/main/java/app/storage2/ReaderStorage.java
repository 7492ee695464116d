/*
 * Chooses the reader's base directory, preferring yuedu under the card path. It falls back to
 * internal files storage when the card is missing or the fonts folder cannot be made. It creates
 * the fonts and hsreader-download folders under the chosen base.
 */
package app.storage2;

import com.zalratec.ReaderApplication;

public class ReaderStorage extends FileStorage {
    public static ReaderStorage instance = null;

    public static ReaderStorage getInstance() {
        if (instance == null) {
            instance = new ReaderStorage();
        }
        return instance;
    }

    public ReaderStorage() {
        if (ConfigStore.isSdcardAvailable()) {
            this.basePath = ConfigStore.getSdcardPath() + "yuedu";
            // Only the fonts folder decides which base is kept; the download folder's result is
            // ignored on both paths.
            if (makeDirs(getFontsName())) {
                makeDirs("hsreader-download");
                return;
            }
        }
        this.basePath = ReaderApplication.getInstance().getFilesDir().getAbsolutePath();
        makeDirs(getFontsName());
        makeDirs("hsreader-download");
    }

    public final String getHsreaderDownloadDir() {
        return this.basePath + "/hsreader-download";
    }

    public final String getFontsDir() {
        return this.basePath + "/fonts";
    }

    public final String getFontsName() {
        return "fonts";
    }
}
