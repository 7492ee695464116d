/*
 * Stores config blobs under files/config/<cfid>/<cfname> through one FileStorage that is created
 * lazily. It also holds file name helpers for downloads and storage path helpers. Blob reads never
 * return null, and an empty write removes the blob, so the config managers can always parse what
 * read gives them.
 */
package app.storage2;

import android.os.Environment;

import com.utils.config.Config;
import com.zalratec.ReaderApplication;

import app.log.LogHelper;
import app.util.StringUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Config blobs (remote configs cached by cfid/cfname under the app's files dir) plus the file
 * name and storage path helpers. Everything is static; the blob storage is created on first use,
 * so calls before init() work too.
 */
public class ConfigStore {
    public static final String TAG = "d.d.k.c";

    public static FileStorage storage = null;

    /**
     * The method is synchronized so that threads arriving at the first use together share one
     * storage. makeDirs("") creates the base directory before any blob is written.
     */
    public static synchronized FileStorage getStorage() {
        if (storage == null) {
            storage = new FileStorage();
            storage.basePath = ReaderApplication.getAppContext().getFilesDir().getAbsolutePath() + "/config";
            storage.makeDirs("");
        }
        return storage;
    }

    public static void init() {
        getStorage();
    }

    public static String blobPath(String cfid, String cfname) {
        // Example: ("web.config", "config") gives "web.config/config", relative to basePath.
        return cfid + "/" + cfname;
    }

    public static boolean exists(String cfid, String cfname) {
        return getStorage().fileExists(blobPath(cfid, cfname));
    }

    /**
     * A missing or unreadable entry reads as empty bytes, which parse as the default message.
     */
    public static byte[] read(String cfid, String cfname) {
        byte[] data = getStorage().readBytes(blobPath(cfid, cfname));
        return data == null ? new byte[0] : data;
    }

    /**
     * Empty data is stored by removing the entry, since it reads back as empty bytes anyway.
     */
    public static boolean write(String cfid, String cfname, byte[] data) {
        if (data == null || data.length == 0) {
            clear(cfid, cfname);
            // Returns true even when nothing was there to delete.
            return true;
        }
        // The result is whatever the storage's write reports.
        return getStorage().writeBytes(blobPath(cfid, cfname), data);
    }

    public static void clear(String cfid, String cfname) {
        getStorage().deleteFile(blobPath(cfid, cfname));
    }

    /**
     * Creates the directories above an absolute file path.
     */
    public static boolean createParentDirs(String absFilePath) {
        File parent = new File(absFilePath).getParentFile();
        // A bare file name has no parent, and an existing directory needs nothing, so both count
        // as success. Only a failed mkdirs returns false.
        if (parent == null || parent.exists()) {
            return true;
        }
        return parent.mkdirs();
    }

    /**
     * Lower-case extension of the file name, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last path segment is examined. "a.b/c" gives "" rather than "b/c", and "x/f."
        // gives "" because the dot ends the name. Example: "dir/Book.TXT" gives "txt".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int index = name.lastIndexOf('.');
        if (index == -1 || index == name.length() - 1) {
            return "";
        }
        return name.substring(index + 1).toLowerCase(Locale.getDefault());
    }

    public static boolean hasExtension(String path) {
        return !StringUtils.isEmpty(getExtension(path));
    }

    public static final Pattern DISPOSITION_EXT = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    public static final Pattern DISPOSITION = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * File name from a Content-Disposition header (filename*=charset''name first, then
     * filename=); null when it names none.
     */
    public static String fileNameFromDisposition(String contentDisposition) {
        if (StringUtils.isEmpty(contentDisposition)) {
            return null;
        }
        try {
            // The filename* form is tried first because DISPOSITION cannot match it; the '*' sits
            // between "filename" and '='. Example: filename*=UTF-8''a%20b.txt decodes to "a
            // b.txt".
            Matcher m = DISPOSITION_EXT.matcher(contentDisposition);
            if (m.find()) {
                // An empty charset falls back to UTF-8. An unknown charset makes decode throw, and
                // the catch then returns null without trying filename=.
                String charset = StringUtils.isEmpty(m.group(1)) ? "UTF-8" : m.group(1).trim();
                return lastSegment(URLDecoder.decode(m.group(2).trim(), charset));
            }
            m = DISPOSITION.matcher(contentDisposition);
            if (m.find()) {
                // Group 2 holds the text inside quotes. Otherwise group 1 holds the raw value up
                // to ';', trimmed. Example: filename=x.txt; size=3 gives "x.txt".
                String name = m.group(2) != null ? m.group(2) : m.group(1).trim();
                // lastSegment turns backslashes into slashes first, so a quoted "c:\dir\x.txt"
                // gives "x.txt".
                return lastSegment(name);
            }
        } catch (Exception e) {
            LogHelper.warn(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Last path segment of the url, decoded, without query or fragment; "download" when the path
     * has none.
     */
    public static String fileNameFromUrl(String url) {
        String name = null;
        if (url != null) {
            String path = url;
            // The fragment is cut first because it may itself contain '?', which would otherwise
            // be taken as the start of the query.
            int cut = path.indexOf('#');
            if (cut != -1) {
                path = path.substring(0, cut);
            }
            cut = path.indexOf('?');
            if (cut != -1) {
                path = path.substring(0, cut);
            }
            int scheme = path.indexOf("://");
            if (scheme != -1) {
                int slash = path.indexOf('/', scheme + 3);
                path = slash == -1 ? "" : path.substring(slash);
            }
            name = lastSegment(path);
            try {
                name = lastSegment(URLDecoder.decode(name, "UTF-8"));
            } catch (Exception e) {
                // keep the raw segment
            }
        }
        return StringUtils.isEmpty(name) ? "download" : name;
    }

    public static String lastSegment(String path) {
        String p = path.replace('\\', '/');
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * External storage root with a trailing "/".
     */
    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * External storage root when mounted, otherwise the app's files dir.
     */
    public static File getDefaultStorageDir() {
        if (isSdcardAvailable()) {
            return Environment.getExternalStorageDirectory();
        }
        return ReaderApplication.getAppContext().getFilesDir();
    }

    /**
     * Log entries go to files only while logging is on.
     */
    public static boolean isLogFileEnabled() {
        return Config.logEnabled;
    }
}
