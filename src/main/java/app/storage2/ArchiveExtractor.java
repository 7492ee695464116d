/*
 * Unpacks RAR archives with junrar and ZIP archives with Commons Compress into an output
 * directory. An EntryFilter decides, entry by entry, whether an entry is skipped and where it
 * lands. Each resolved path is canonicalised and checked against the output directory before
 * anything is written. Directories are created directly, and files are streamed out after their
 * parent directories are made. Both extractors log and absorb errors and return 0 in every case.
 */
package app.storage2;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import app.log.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ArchiveExtractor {
    // Callers supply the real behaviour by overriding both methods.
    public static class EntryFilter {
        /**
         * Both defaults throw NullPointerException through throw null, so an unmodified filter
         * fails on the first entry and the extractor logs it and stops.
         */
        public String resolveEntryPath(String outputDirectory, String entryName) {
            throw null;
        }

        public boolean acceptEntry(boolean isDirectory, String entryName) {
            throw null;
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The separator
     * is appended to the base so that, with base /out, a target /out2/x is rejected while /out/x
     * and /out itself are accepted.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public static int extractRar(String archivePath, String outputDir, EntryFilter filter) {
        try {
            Archive archive = new Archive(new File(archivePath));
            for (FileHeader fileHeader = archive.nextFileHeader(); fileHeader != null; fileHeader = archive.nextFileHeader()) {
                String name;
                // Unicode headers carry a wide file name; other headers use the plain string name.
                if (fileHeader.isUnicode()) {
                    name = fileHeader.getFileNameW();
                } else {
                    name = fileHeader.getFileNameString();
                }
                // Surrounding spaces are trimmed and each backslash becomes a forward slash, so
                // dir\a.txt reaches the filter as dir/a.txt.
                name = name.trim().replaceAll("\\\\", "/");
                // Same contract as for ZIP: an entry is extracted only when acceptEntry returns false.
                if (!filter.acceptEntry(fileHeader.isDirectory(), name)) {
                    String parentPath = filter.resolveEntryPath(outputDir, name);
                    File fileTemp = new File(parentPath);
                    if (!isInsideDir(outputDir, fileTemp)) {
                        LogHelper.error(ArchiveExtractor.class.getName(), "skip entry outside output dir: " + name);
                        continue;
                    }
                    if (fileHeader.isDirectory()) {
                        // mkdir creates only the last level and its result is ignored; file
                        // entries instead go through ConfigStore.createParentDirs first.
                        fileTemp.mkdir();
                    } else {
                        ConfigStore.createParentDirs(parentPath);
                        FileOutputStream fos = new FileOutputStream(fileTemp);
                        // junrar writes the entry's data into the stream, which is closed
                        // immediately after.
                        archive.extractFile(fileHeader, fos);
                        fos.close();
                    }
                }
            }
            archive.close();
            return 0;
        } catch (Exception e) {
            // Any exception, from opening the archive or from a single entry, ends the whole loop,
            // and 0 is returned just as on success.
            LogHelper.error(ArchiveExtractor.class.getName(), e.getMessage());
            return 0;
        }
    }

    public static int extractZip(String zipFilePath, String outputDirectory, EntryFilter filter) {
        try {
            ZipFile zf;
            try {
                // Entry names are decoded as GB2312 first, and only a MalformedInputException from
                // this constructor switches to UTF-8.
                zf = new ZipFile(zipFilePath, "GB2312");
            } catch (MalformedInputException e) {
                zf = new ZipFile(zipFilePath, "UTF-8");
            }
            Enumeration<ZipArchiveEntry> zipArchiveEntryEnu = zf.getEntries();
            // One 1024-byte buffer is reused for every file entry in the archive.
            byte[] readContent = new byte[1024];
            while (zipArchiveEntryEnu.hasMoreElements()) {
                ZipArchiveEntry zipArchiveEntry = zipArchiveEntryEnu.nextElement();
                // ZIP names go to the filter exactly as stored, without the trimming and backslash
                // conversion applied to RAR names.
                if (!filter.acceptEntry(zipArchiveEntry.isDirectory(), zipArchiveEntry.getName())) {
                    String path = zipArchiveEntry.getName();
                    String unZipFilePath = filter.resolveEntryPath(outputDirectory, path);
                    File zipFileDir = new File(unZipFilePath);
                    if (!isInsideDir(outputDirectory, zipFileDir)) {
                        LogHelper.error(ArchiveExtractor.class.getName(), "skip entry outside output dir: " + path);
                        continue;
                    }
                    if (zipArchiveEntry.isDirectory()) {
                        LogHelper.debug(ArchiveExtractor.class.getName(), "ze.getName() = " + path);
                        zipFileDir.mkdir();
                    } else {
                        LogHelper.debug(ArchiveExtractor.class.getName(), "ze.getName() = " + path);
                        ConfigStore.createParentDirs(unZipFilePath);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(zipFileDir));
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(zf.getInputStream(zipArchiveEntry));
                        while (true) {
                            // Copies until read returns -1, writing only the count actually read,
                            // so a final chunk of 300 bytes writes 300, not 1024.
                            int read = bufferedInputStream.read(readContent, 0, 1024);
                            if (read == -1) {
                                break;
                            }
                            bufferedOutputStream.write(readContent, 0, read);
                        }
                        bufferedInputStream.close();
                        bufferedOutputStream.close();
                    }
                }
            }
            zf.close();
        } catch (Exception e2) {
            LogHelper.error(ArchiveExtractor.class.getName(), "upZipFile" + e2.getMessage());
        }
        // The result is 0 whether extraction succeeded or failed, so callers learn nothing from
        // it.
        return 0;
    }
}
