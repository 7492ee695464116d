/*
 * Imports local text books: it records books, splits their text into chapter rows, and adds plain
 * files or archives to the library through LocalBookDao. findOrCreateBook creates the book row,
 * and loadChapters then runs splitChaptersAndBookmarks on a background task. That scan reads up to
 * about 200000 bytes, marks chapter titles and 130-line bookmarks, and keeps whichever list suits
 * the text. When the scan stops early the book gets import status 1, and a later loadChapters
 * resumes from the end of the last saved chapter with splitTextChaptersFromOffset or
 * appendBookmarkChapters, chosen by the chapter type the first pass set. The charset field and the
 * cancelled flag are instance state shared by every splitter, while importFile, importFilesToGroup
 * and importFiles only insert book rows with import status 2 and no chapters.
 */
package app.chapter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.modal.EBookInfo;
import com.shuqi.contq4.R;

import app.log.LogHelper;
import app.reader.importer.io.CharsetDetector;
import app.reader.importer.io.LineReader;
import app.storage2.ArchiveExtractor;
import app.storage2.ConfigStore;
import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 章节读取导入的辅助类
 */
public class LocalBookImporter {
    /**
     * Read from app resources once, when the class loads; isChapterTitle searches each line for
     * this pattern anywhere in the line, not only at its start.
     */
    public static final String CHAPTER_TITLE_PATTERN = ReaderApplication.getAppContext().getString(R.string.chapter_title_pattern);

    static {
        ReaderApplication.getAppContext().getString(R.string.chapter_title_prefix);
    }

    /**
     * Set by cancel(); the split loops check it before each line and return false, which
     * loadChapters reports as failure 1002. It is never reset, so a cancelled importer makes every
     * later split stop at its first line.
     */
    public Boolean cancelled = false;

    /**
     * Used to decode lines. splitChaptersAndBookmarks sets it from detectCharset and stores it on
     * the book, and the resumed splitters reload it from the book, so a resumed split decodes the
     * same way as the first pass.
     */
    public String charset = "UTF-8";



    /**
     * 初始化的时候, 获取当前文件的路径, 将书名设置进去
     * @param file 书籍文件
     * @return 数据库中已有的或新插入的书籍
     */
    public DBLocalBook findOrCreateBook(File file) {
        // 检测是否已经存在
        LocalBookDao dao = LocalBookDao.getInstance();
        // 判断之前是否解析过, 如果之前已经插入到数据库里, 则不需要再次插入
        DBLocalBook book = dao.getBookByPath(file);
        // A row found by path is returned unchanged, so reopening a known file keeps its chapters
        // and import state.
        if (book != null) {
            return book;
        }

        book = new DBLocalBook();
        // The title is the file name without its extension, e.g. "novel.txt" becomes "novel".
        book.setBname(fileNameWithoutExtension(file));
        book.setBookPath(file.getAbsolutePath());
        book.setLastReadTime(new Date(System.currentTimeMillis()));
        book.setChapterIndex(-1);
        book = dao.insertBook(book);
        return book;
    }

    /**
     * 加载书的章节
     * @param book 要加载章节的书籍
     * @param callback 加载结果的回调
     */
    public void loadChapters(DBLocalBook book, final ChapterLoadCallback callback) {
        if (book == null) {
            return;
        }

        // Splitting runs off the UI thread; doInBackground returns a status code that
        // onPostExecute turns into one callback: 1001 first split done, 1002 failure, 1003 loaded
        // or resumed, 1004 empty file.
        new AsyncTask<DBLocalBook, Object, Integer>() {
            @Override
            public Integer doInBackground(DBLocalBook... params) {
                DBLocalBook book = params[0];
                File file = new File(params[0].getBookPath());
                // 如果文件内容为空
                if (file.length() <= 1) {
                    return 1004;
                }
                // 文件存在, 继续解析
                LocalBookDao dao = LocalBookDao.getInstance();
                // A book that is neither resumable nor chapterless keeps 1003 and is reported
                // loaded without reading the file.
                int result = 1003;
                // Status 1 is set by splitChaptersAndBookmarks when it stopped at the 200000-byte
                // limit.
                if (book.getImportStatus() == 1) {
                    // 从上一次已保存章节的结尾继续, 按上一次的拆分方式进行拆分
                    List<DBLocalBookChapter> chapters = dao.getChapters(book.getBid());
                    long offset = 0;
                    if (chapters != null && chapters.size() > 0) {
                        DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                        // The resume point is the end of the last saved chapter. The first pass
                        // drops its unfinished last entry, so this equals that dropped entry's
                        // start, e.g. a last chapter at 180000 with length 15000 resumes at
                        // 195000.
                        offset = lastChapter.getStartOffset() + lastChapter.getLength();
                    }
                    boolean success;
                    // Type 0 means title chapters were kept, so the rest is split by titles; any
                    // other type means bookmarks were kept, so the rest gets 130-line bookmarks
                    // and the numbering and spacing continue the first pass.
                    if (book.getChapterType() == 0) {
                        success = splitChaptersFromOffsetStatic(LocalBookImporter.this, file, dao, book, callback, offset);
                    } else {
                        success = splitChaptersFromOffsetOf(LocalBookImporter.this, file, dao, book, callback, offset);
                    }
                    result = success ? 1003 : 1002;
                } else if (book.getTotalChapter() == 0) {
                    // Only a book with no chapters gets the full first split; its result 1001 lets
                    // the caller tell a first load from a later one.
                    result = splitChaptersOf(LocalBookImporter.this, file, dao, book, callback) ? 1001 : 1002;
                }
                return result;
            }

            @Override
            public void onPostExecute(Integer result) {
                if (callback == null) {
                    return ;
                }
                switch (result) {
                case 1001:
                    callback.onInitialLoaded();
                    break;
                case 1002:
                    callback.onFailure("");
                    break;
                case 1003:
                    callback.onLoaded();
                    break;
                case 1004:
                    callback.onFailure("获取不到章节, 文件内容为空!");
                    break;
                default:
                    break;
                }
            }
        }.execute(book);
    }

    /**
     * Static forwarders to the instance methods, taking the importer as an argument; loadChapters
     * and the import tasks call them with LocalBookImporter.this.
     */
    public static boolean splitChaptersOf(LocalBookImporter dialog, File file, LocalBookDao dao, DBLocalBook book, ChapterLoadCallback callback) {
        return dialog.splitChaptersAndBookmarks(file, dao, book, callback);
    }

    public static boolean splitChaptersFromOffsetOf(LocalBookImporter dialog, File file, LocalBookDao dao, DBLocalBook book, ChapterLoadCallback callback, long offset) {
        return dialog.appendBookmarkChapters(file, dao, book, callback, offset);
    }

    public static boolean splitChaptersFromOffsetStatic(LocalBookImporter dialog, File file, LocalBookDao dao, DBLocalBook book, ChapterLoadCallback callback, long offset) {
        return dialog.splitTextChaptersFromOffset(file, dao, book, callback, offset);
    }

    public static String fileNameOf(LocalBookImporter dialog, File file) {
        return dialog.fileNameWithoutExtension(file);
    }

    /**
     * @param file
     * 原始文件
     * @param dao
     * 数据库操作DAO
     * @param book
     * 书籍
     * @param callback
     * 拆分完章节以后的回调方法
     * @param offset
     * 在拆分的时候, 需要移动到之前的偏移量进行拆分, 这个作用的是: 上一次拆分中途中断,
     * 这一次获取的时候, 会趋向于上一次的拆分方式进行拆分, 这样中间的结果才不会因为拆分方式不同而错乱
     * @return
     * 被取消时返回false
     */
    public final boolean splitTextChaptersFromOffset(File file, LocalBookDao dao, DBLocalBook book, ChapterLoadCallback callback, long offset) {
        // 要处理的章节
        List<DBLocalBookChapter> chapters = new ArrayList<DBLocalBookChapter>();
        // 解析普通文本内容
        try {
            LineReader reader = new LineReader(file, "r");
            // currentPosition keeps the start offset, and offset moves to the file pointer after
            // each line, so currentPosition == offset holds only while the first line is
            // processed.
            reader.seek(offset);
            long currentPosition = reader.getFilePointer();
            offset = currentPosition;
            charset = book.getCharset();
            // New chapter indexes continue from the book's saved chapter count, so new rows number
            // after the old ones.
            int index = book.getTotalChapter();
            // 上次分隔的章节, 解决重复分更多章节问题, 两个章节之间必须最少间隔3行
            long lastIndex = 0;
            long lineIndex = 0;
            boolean foundTitle = false;
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (cancelled) {
                    return false;
                }
                // The round trip through ISO-8859-1 turns each char back into one byte, which
                // assumes the reader maps raw bytes to chars one to one, and then decodes those
                // bytes with the book's charset.
                line = new String(line.getBytes("ISO-8859-1"), charset);
                lineIndex++;
                // 第一行不管如何都分隔
                if ((currentPosition == offset || !foundTitle) && !TextUtils.isEmpty(line.trim())) {
                    DBLocalBookChapter chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    chapter.setTitle(line.trim());
                    chapter.setCidx(index);
                    chapters.add(chapter);
                    index++;
                    foundTitle = true;
                    lastIndex = lineIndex;
                }
                // 符合章节条件进行分隔
                if (foundTitle && currentPosition != offset && isChapterTitle(line) && lineIndex - lastIndex > 3) {
                    DBLocalBookChapter chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    chapter.setTitle(line.trim());
                    chapter.setCidx(index);
                    chapters.add(chapter);
                    if (chapters.size() > 1) {
                        DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 2);
                        // A chapter's length is only known once the next one starts: it runs from
                        // its own start to this title's offset.
                        lastChapter.setLength(offset - lastChapter.getStartOffset());
                    }
                    index++;
                    lastIndex = lineIndex;
                }
                // offset now points at the start of the next line, where any chapter made in the
                // next iteration begins.
                offset = reader.getFilePointer();
                // 当章节数量达到6条的时候, 存储前5条, 最后一条留待计算长度后继续处理
                if (chapters.size() == 6) {
                    dao.addChapters(book, chapters.subList(0, 5));
                    List<DBLocalBookChapter> remaining = new ArrayList<DBLocalBookChapter>();
                    remaining.add(chapters.get(5));
                    // This callback runs on the background thread, not the UI thread.
                    callback.onBatchLoaded();
                    chapters = remaining;
                }
            }
            // The last chapter runs to the end of the file.
            if (chapters.size() > 0) {
                DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                lastChapter.setLength(file.length() - lastChapter.getStartOffset());
            }
            // Status 0 marks the book complete, so later loadChapters calls no longer resume it;
            // it is set on the book before the final addChapters call that receives it.
            book.setImportStatus(0);
            dao.addChapters(book, chapters);
            return true;
        } catch (Exception e) {
            LogHelper.error(LocalBookImporter.class.getName(), e.getMessage());
        }
        return true;
    }

    /**
     * 拆分文件, 同时生成章节和自动书签两种目录, 最多读取到200000字节的位置
     * @return 被取消时返回false
     */
    public final boolean splitChaptersAndBookmarks(
            File file,
            LocalBookDao dao,
            DBLocalBook book, ChapterLoadCallback callback) {
        try {
            List<DBLocalBookChapter> chapters = new ArrayList<DBLocalBookChapter>();
            List<DBLocalBookChapter> bookmarks = new ArrayList<DBLocalBookChapter>();

            LineReader reader = new LineReader(file, "r");
            long offset = reader.getFilePointer();
            // The charset is detected once, before any line is decoded, and is used for every line
            // of this scan.
            charset = detectCharset(file);
            reader.seek(0);
            // currentPosition is 0 here, so currentPosition == offset holds only on the first
            // line.
            long currentPosition = offset;
            // 上次分隔的章节, 解决重复分更多章节问题, 两个章节之间必须最少间隔3行
            long lastIndex = 0;
            long lineIndex = 0;
            int lineStartCount = 0;
            boolean foundTitle = false;
            boolean moreThanEnough = false;
            String line = null;
            // 逐行读取
            while ( (line = reader.readLine()) != null) {
                if (cancelled) {
                    // As in the resumed splitters, loadChapters reports the failure (1002).
                    return false;
                }
                // Once a line ends at or past 200000 bytes, the next iteration stops before
                // decoding, so the scan covers the lines up to the first one that crosses that
                // point.
                if (moreThanEnough) {
                    break;
                }
                line = new String(line.getBytes("ISO-8859-1"), charset);
                lineIndex++;
                lineStartCount++;
                // 第一行不管如何都分隔
                if ((currentPosition == offset || !foundTitle) && !TextUtils.isEmpty(line.trim())) {
                    DBLocalBookChapter chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    chapter.setTitle(line.trim());
                    chapter.setCidx(chapters.size());
                    chapters.add(chapter);
                    // 章节名称
                    chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    // bookmark_auto_title is formatted with the bookmark's 1-based number.
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, bookmarks.size() + 1));
                    chapter.setCidx(bookmarks.size());
                    bookmarks.add(chapter);
                    foundTitle = true;
                    lastIndex = lineIndex;
                }
                // 符合章节条件进行分隔
                if (foundTitle && currentPosition != offset && isChapterTitle(line) && lineIndex - lastIndex > 3) {
                    DBLocalBookChapter chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    chapter.setTitle(line.trim());
                    chapter.setCidx(chapters.size());
                    chapters.add(chapter);
                    if (chapters.size() > 1) {
                        DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 2);
                        lastChapter.setLength(offset - lastChapter.getStartOffset());
                    }
                    lastIndex = lineIndex;
                }
                // 分隔书签
                if (lineStartCount >= 130) {
                    DBLocalBookChapter bookmark = new DBLocalBookChapter();
                    bookmark.setStartOffset(offset);
                    bookmark.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, bookmarks.size() + 1));
                    bookmark.setCidx(bookmarks.size());
                    bookmarks.add(bookmark);
                    if (bookmarks.size() > 1) {
                        DBLocalBookChapter lastBookmark = bookmarks.get(bookmarks.size() - 2);
                        lastBookmark.setLength(offset - lastBookmark.getStartOffset());
                    }
                    lineStartCount = 0;
                }
                // 判断内容当前长度是否超出, 如果超出, 进行记录
                offset = reader.getFilePointer();
                if (offset >= 200000) {
                    moreThanEnough = true;
                }
            }
            reader.close();
            // 如果内容超长, 去掉最后一个章节和书签
            if (moreThanEnough) {
                // After an early stop the last chapter and bookmark have no length yet. They are
                // dropped, and the resumed split starts where they began, since the entry before
                // each got its length when the dropped one started.
                if (chapters.size() > 0) {
                    chapters.remove(chapters.size() - 1);
                }
                if (bookmarks.size() > 0) {
                    bookmarks.remove(bookmarks.size() - 1);
                }
            } else {
                if (chapters.size() > 0) {
                    DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                    lastChapter.setLength(file.length() - lastChapter.getStartOffset());
                }
                if (bookmarks.size() > 0) {
                    DBLocalBookChapter lastBookmark = bookmarks.get(bookmarks.size() - 1);
                    lastBookmark.setLength(file.length() - lastBookmark.getStartOffset());
                }
                // For a fully read file offset becomes the file length, the total that the average
                // below divides.
                offset = file.length();
            }
            // 判定章节列表的类型
            if (chapters.size() <= 0 || offset / chapters.size() >= 20000) {
                book.setChapterType(1);
                chapters = bookmarks;
            } else {
                book.setChapterType(0);
            }
            // Status 1 makes the next loadChapters resume from the last saved entry; status 0
            // marks the split complete.
            book.setImportStatus(moreThanEnough ? 1 : 0);
            book.setCharset(charset);
            // 将这个book存入
            dao.addChapters(book, chapters);
            return true;
        } catch (Exception e) {
            LogHelper.error(LocalBookImporter.class.getName(), e.getMessage());
        }
        return true;
    }

    public final String fileNameWithoutExtension(File file) {
        // Text after the last dot is removed only when that dot is not the first character:
        // "a.b.txt" gives "a.b", while ".txt" stays ".txt".
        int positionOfPoint = file.getName().lastIndexOf(".");
        if (positionOfPoint > 0) {
            return file.getName().substring(0, positionOfPoint);
        } else {
            return file.getName();
        }
    }

    /**
     * Resumes a bookmark-type split from offset, cutting 130-line bookmarks numbered after the
     * book's saved chapter count and saving them in batches of five like
     * splitTextChaptersFromOffset; it returns false only when cancelled.
     */
    public final boolean appendBookmarkChapters(File file, LocalBookDao dao, DBLocalBook book, ChapterLoadCallback callback, long offset) {
        // 要处理的章节
        List<DBLocalBookChapter> chapters = new ArrayList<DBLocalBookChapter>();
        // 解析普通文本内容
        try {
            LineReader reader = new LineReader(file, "r");
            reader.seek(offset);
            long currentPosition = reader.getFilePointer();
            offset = currentPosition;
            charset = book.getCharset();
            int index = book.getTotalChapter();
            long lineIndex = 0;
            // Lines are not decoded here, since only byte offsets and line counts matter.
            while (reader.readLine() != null) {
                if (cancelled) {
                    return false;
                }
                lineIndex++;

                // 在起始位置和每隔130行的时候, 自动分隔一个书签章节
                if (currentPosition == offset) {
                    DBLocalBookChapter chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    // index + 1 continues the saved numbering, e.g. with 40 saved chapters the
                    // first new title uses 41.
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, index + 1));
                    chapter.setCidx(index);
                    chapters.add(chapter);
                    index++;
                }
                if (lineIndex >= 130) {
                    DBLocalBookChapter chapter = new DBLocalBookChapter();
                    chapter.setStartOffset(offset);
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, index + 1));
                    chapter.setCidx(index);
                    chapters.add(chapter);
                    if (chapters.size() > 1) {
                        DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 2);
                        lastChapter.setLength(offset - lastChapter.getStartOffset());
                    }
                    index++;
                    lineIndex = 0;
                }

                offset = reader.getFilePointer();
                // 当章节数量达到6条的时候, 存储前5条, 最后一条留待计算长度后继续处理
                if (chapters.size() == 6) {
                    dao.addChapters(book, chapters.subList(0, 5));
                    List<DBLocalBookChapter> remaining = new ArrayList<DBLocalBookChapter>();
                    remaining.add(chapters.get(5));
                    callback.onBatchLoaded();
                    chapters = remaining;
                }
            }
            if (chapters.size() > 0) {
                DBLocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                lastChapter.setLength(file.length() - lastChapter.getStartOffset());
            }
            book.setImportStatus(0);
            dao.addChapters(book, chapters);
        } catch (Exception e) {
            LogHelper.error(LocalBookImporter.class.getName(), e.getMessage());
        }
        return true;
    }

    /**
     * 判断字符串是否是章节
     * @param text
     * 要判断的文本行
     * @return
     * 是否匹配章节标题格式
     */
    public final boolean isChapterTitle(String text) {
        // Null or empty text is never a title.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // 如果包含固定字符串
        if (Pattern.compile(CHAPTER_TITLE_PATTERN).matcher(text).find()) {
            return true;
        }
        return false;
    }

    public String detectCharset(File file) {
        // UTF-8 is used when detection throws or finds nothing. Otherwise the first candidate from
        // the detector is used, GB2312 read as GBK.
        String charset = "UTF-8";

        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));

            CharsetDetector detector = new CharsetDetector();
            // Get the detected charsets' name(s).
            String[] charsetNames = detector.detect(bis);

            if (charsetNames != null && charsetNames.length > 0) {
                charset = charsetNames[0];
            }
            // The detector names GB2312 for most GBK text; it is read as GBK, its superset, so the
            // characters GB2312 lacks are not lost.
            if ("GB2312".equalsIgnoreCase(charset)) {
                charset = "GBK";
            }
            bis.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return charset;
    }

    /**
     * Used by loadChapters: onBatchLoaded is called on the background thread after each batch of
     * five during a resumed split, and the other three are called from onPostExecute on the UI
     * thread.
     */
    public interface ChapterLoadCallback {
        public void onLoaded();
        public void onFailure(String message);
        public void onBatchLoaded();
        public void onInitialLoaded();
    }

    /**
     * Receives the extracted text files when an archive yields more than one, instead of
     * importFile inserting them itself.
     */
    public interface FilesCallback {
        public void onFilesImported(File[] files);
    }

    public interface ImportCallback {

        public void onSuccess();

        public void onFailure(String msg);

    }

    /**
     * Imports an archive or ebook file on a background task. It rejects unsupported names (-3),
     * already imported files (-1) and non-files (-2), extracts zip or rar text entries into a
     * folder beside the archive, and hands the resulting .txt files to onPostExecute; errorCode
     * carries the reason for a null result.
     */
    public void importFile(final File file, final ImportCallback cb, final FilesCallback filesCallback) {
        new AsyncTask<File, Object, File[]>() {
            private int errorCode = 0;
            @Override
            public File[] doInBackground(File... params) {
                final LocalBookDao dao = LocalBookDao.getInstance();
                final File zipFile = params[0];
                String name = zipFile.getName();
                String filePath = zipFile.getAbsolutePath();
                // String.endsWith is case-sensitive, so a path such as "BOOK.ZIP" fails this test
                // and gets -3.
                if (!filePath.endsWith(".ebook") && !filePath.endsWith(".zip") && !filePath.endsWith(".rar")) {
                    errorCode = -3;
                    return null;
                }
                // Both the absolute path and the bare file name are checked against earlier
                // imports.
                if (dao.getBookByPath(zipFile) != null || dao.existsBySource(name)) {
                    errorCode = -1;
                    return null;
                }
                if (!zipFile.isFile()) {
                    errorCode = -2;
                    return null;
                }
                // Only a zip or rar extension reaches extraction; an empty extension passes the
                // file itself through as the single result, and any other extension gives -3.
                String extension = ConfigStore.getExtension(filePath);
                if (!"zip".equals(extension) && !"rar".equals(extension)) {
                    if (StringUtils.isEmpty(extension)) {
                        File[] files = new File[1];
                        files[0] = zipFile;
                        return files;
                    }
                    errorCode = -3;
                    return null;
                }
                ArchiveExtractor.EntryFilter filter = new ArchiveExtractor.EntryFilter() {
                    @Override
                    public boolean acceptEntry(boolean isDirectory, String path) {
                        // An entry returns true when it is a directory, has an empty path, or does
                        // not end in .txt; ArchiveExtractor skips the entries that return true.
                        return isDirectory || StringUtils.isEmpty(path) ||
                                !path.endsWith(".txt") ? true : false;
                    }

                    @Override
                    public String resolveEntryPath(String dir, String path) {
                        // Flattens an entry path into one file name in dir, e.g. "vol1/ch1.txt"
                        // becomes dir + "/vol1-ch1.txt".
                        return dir + "/" + path.replace("/", "-");
                    }

                };
                // The archive's path without its extension names the extraction folder, e.g.
                // "/sdcard/book.zip" extracts into "/sdcard/book".
                String dirPath = filePath.substring(0, filePath.lastIndexOf('.'));
                if ("zip".equals(extension)) {
                    ArchiveExtractor.extractZip(zipFile.getAbsolutePath(),
                            dirPath, filter);
                }
                else {
                    ArchiveExtractor.extractRar(zipFile.getAbsolutePath(),
                            dirPath, filter);
                }
                // listFiles is not recursive, so only .txt files directly inside dirPath count.
                File[] files = new File(dirPath).listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String path) {
                        return StringUtils.isEmpty(path) ? false :
                                (path.endsWith(".txt") ? true : false);
                    }

                });
                // listFiles returns null when dirPath is not a directory, e.g. when nothing was
                // extracted; that case and an empty folder both give -4.
                if (files == null || files.length == 0) {
                    errorCode = -4;
                    return null;
                }
                return files;
            }

            private String errorMessage() {
                switch (errorCode) {
                    case -4:
                          return "压缩文件中没有可读内容";
                    case -3:
                          return "暂时不支持这种文件类型";
                    case -2:
                          return "导入的内容不存在或不是一个文件";
                    case -1:
                          return "该文件已经导入过";
                    default:
                          return "压缩文件中没有可读内容";
                }
            }

            @Override
            public void onPostExecute(File[] files) {
                if (files == null || files.length == 0) {
                    if (cb != null) {
                        cb.onFailure(errorMessage());
                    }
                    return;
                }
                // A single text file becomes one book titled from the archive's readable name and
                // grouped under the archive name.
                if (files.length == 1) {
                    File realFile = files[0];
                    DBLocalBook book = new DBLocalBook();
                    book.setBname(EBookInfo.getReadableName(file.getName()));
                    book.setBookPath(realFile.getAbsolutePath());
                    book.setLastReadTime(new Date(System.currentTimeMillis()));
                    book.setChapterIndex(-1);
                    book.setImportStatus(2);
                    book.setGroup(file.getName());
                    LocalBookDao.getInstance().insertBook(book);
                    if (cb != null) {
                        cb.onSuccess();
                    }
                    return;
                }
                // Without filesCallback every file becomes a book in one group named after the
                // archive, added in one call; with it the caller receives the files and nothing is
                // inserted here.
                if (filesCallback == null) {
                    String group = file.getName();
                    List<DBLocalBook> books = new ArrayList<DBLocalBook>();
                    for (int i = 0; i < files.length; i++) {
                        DBLocalBook info = new DBLocalBook();
                        info.setBname(fileNameOf(LocalBookImporter.this, files[i]));
                        info.setBookPath(files[i].getAbsolutePath());
                        info.setLastReadTime(new Date(System.currentTimeMillis()));
                        info.setChapterIndex(-1);
                        info.setImportStatus(2);
                        info.setGroup(group);
                        books.add(info);
                    }
                    LocalBookDao.getInstance().addBooks(books);
                    if (cb != null) {
                        cb.onSuccess();
                    }
                } else {
                    filesCallback.onFilesImported(files);
                }
            }
        }.execute(file);
    }

    /**
     * Adds one book per file under the given group, on the calling thread, with no check for
     * earlier imports.
     */
    public void importFilesToGroup(List<File> files, String group) {
        List<DBLocalBook> books = new ArrayList<DBLocalBook>();
        for (File file : files) {
            DBLocalBook book = new DBLocalBook();
            book.setBname(fileNameWithoutExtension(file));
            book.setBookPath(file.getAbsolutePath());
            book.setLastReadTime(new Date(System.currentTimeMillis()));
            book.setChapterIndex(-1);
            book.setImportStatus(2);
            book.setGroup(group);
            books.add(book);
        }
        LocalBookDao.getInstance().addBooks(books);
    }

    public void importFiles(List<File> files, final ImportCallback callback) {
        new AsyncTask<List<File>, Object, Integer>() {
            @Override
            public Integer doInBackground(List<File>... params) {
                List<File> files = params[0];
                LocalBookDao dao = LocalBookDao.getInstance();
                List<DBLocalBook> books = new ArrayList<DBLocalBook>();
                for (File file : files) {
                    // Any file already in the database returns -1 before addBooks runs, so either
                    // all files are added or none.
                    if (dao.getBookByPath(file) != null) {
                        return -1;
                    }
                    DBLocalBook book = new DBLocalBook();
                    book.setBname(fileNameOf(LocalBookImporter.this, file));
                    book.setBookPath(file.getAbsolutePath());
                    book.setLastReadTime(new Date(System.currentTimeMillis()));
                    book.setChapterIndex(-1);
                    book.setImportStatus(2);
                    books.add(book);
                }
                dao.addBooks(books);
                return 0;
            }
            @Override
            public void onPostExecute(Integer result) {
                if (callback != null) {
                    if (result == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("");
                    }
                }
            }
        }.execute(files);
    }

    public void cancel() {
        cancelled = true;
    }
}
