/*
 * Provides file operations on paths relative to a basePath that subclasses set in their
 * constructors. Each relative path is joined as basePath plus "/" plus the path. Writes go to a
 * timestamped temp file that is then renamed into place. Reads return the whole file as bytes.
 * Directory removal deletes children before parents. Most failures are reported through false, -1
 * or null instead of being thrown; writeBytes throws on empty input.
 */
package app.storage2;

import android.os.StatFs;

import app.common2.TimeUtil;
import app.log.LogHelper;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStorage {
    public static final String TAG = "d.d.k.f";
    /**
     * Null until a subclass constructor assigns it; before that, joined paths begin with the text
     * null/.
     */
    public String basePath = null;

    public boolean createParentDirs(String relativeFile) {
        // For a/b/c.txt this makes basePath/a/b; a path without a separator gives the empty
        // string, so only basePath itself is checked.
        return makeDirs(getParentPath(relativeFile));
    }

    /**
     * Returns true when the path already exists, even as a plain file, or when mkdirs succeeds.
     */
    public boolean makeDirs(String relativeDir) {
        try {
            File dir = new File(this.basePath + "/" + relativeDir);
            if (!dir.exists()) {
                return dir.mkdirs();
            }
            return true;
        } catch (Exception ex) {
            LogHelper.warn(TAG, "create dir fail" + ex.getMessage());
            return false;
        }
    }

    public boolean deleteFile(String relativeFile) {
        File file = new File(this.basePath + "/" + relativeFile);
        // Only regular files are deleted; a missing path or a directory gives false.
        if (!file.exists() || file.isDirectory()) {
            return false;
        }
        return file.delete();
    }

    public String getParentPath(String fullPath) {
        // Splits at the last File.separator, so a/b/c.txt gives a/b and c.txt gives the empty
        // string.
        int index = fullPath.lastIndexOf(File.separator);
        if (index != -1) {
            return fullPath.substring(0, index);
        }
        return "";
    }

    public int getFileLength(String relativeFile) {
        // Returns 0 for a null or empty name, -1 when nothing or a directory is there, and
        // otherwise the file length narrowed to int.
        if (StringUtils.isEmpty(relativeFile)) {
            return 0;
        }
        File file = new File(this.basePath + "/" + relativeFile);
        if (!file.exists() || !file.isFile()) {
            return -1;
        }
        return (int) file.length();
    }

    public boolean fileExists(String relativeFile) {
        if (StringUtils.isEmpty(relativeFile)) {
            return false;
        }
        return new File(this.basePath + "/" + relativeFile).exists();
    }

    public final void logBeginRead(String relativeFile) {
        LogHelper.verbose(TAG, "begin read:" + relativeFile);
    }

    public final void logBeginWrite(String relativeFile) {
        LogHelper.verbose(TAG, "begin write:" + relativeFile);
    }

    public final void logFinishRead(String relativeFile) {
        LogHelper.verbose(TAG, "finish read:" + relativeFile);
    }

    public final void logFinishWrite(String relativeFile) {
        LogHelper.verbose(TAG, "finish write:" + relativeFile);
    }

    public byte[] readBytes(String path) {
        if (path == null) {
            return null;
        }
        logBeginRead(path);
        byte[] data = null;
        try {
            // The buffer is sized from available() and filled in one read; if opening the file
            // fails, null is returned.
            FileInputStream fi = new FileInputStream(new File(this.basePath + "/" + path));
            data = new byte[fi.available()];
            fi.read(data);
            fi.close();
        } catch (Exception ex) {
            LogHelper.warn(TAG, "read sdf file fail" + ex.getMessage());
        }
        logFinishRead(path);
        return data;
    }

    public void removeDir(String relativeDir) {
        LogHelper.debug(TAG, "remove dir:" + relativeDir);
        if (relativeDir != null) {
            deleteRecursively(new File(this.basePath + "/" + relativeDir));
        }
    }

    public final void deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory; a null listFiles
        // result, such as from an I/O error, is skipped.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }

    public StatFs getStatFs() {
        // StatFs reports the free and total space of the filesystem that holds basePath.
        return new StatFs(this.basePath);
    }

    public String getBasePath() {
        return this.basePath;
    }

    // Writes to a temporary file first, then renames it over the target.
    public boolean writeBytes(String path, byte[] data) {
        // Null or zero-length data is rejected with an exception, not with a false return.
        if (path == null || data == null || data.length == 0) {
            throw new NullPointerException("write empty");
        } else if (createParentDirs(path)) {
            boolean result = false;
            logBeginWrite(path);
            try {
                // The millisecond suffix, as in a.txt-temp-12345, keeps the temp file apart from
                // the target, so an interrupted write leaves the existing file untouched.
                File tempFile = new File(this.basePath + "/" + path + "-temp-" + TimeUtil.getCurrentMillis());
                FileOutputStream fo = new FileOutputStream(tempFile, false);
                fo.write(data);
                fo.close();
                // The rename decides the return value, and when it fails the temp file is deleted
                // so none is left behind.
                result = tempFile.renameTo(new File(this.basePath + "/" + path));
                if (!result) {
                    tempFile.delete();
                }
            } catch (Exception ex) {
                LogHelper.error(TAG, ex.getMessage());
            }
            logFinishWrite(path);
            return result;
        } else {
            LogHelper.error(TAG, "create sdf file fail" + path);
            return false;
        }
    }
}
