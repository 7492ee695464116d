/*
 * Holds the reading state for one local book and loads chapter text from the book file. loadBook,
 * called directly or through ChapterListTask in the background, fills dao, currentBook, chapters
 * and bookMarks, and it must run before the other methods that use them. loadChapterContent checks
 * the index and starts a ChapterLoadTask. That task maps the chapter's byte range from the file,
 * decodes it with the book's charset, updates chapterIndex and hands the text to the listener on
 * the main thread. Bookmark and progress methods write through LocalBookDao and reload the cached
 * lists.
 */
package app.chapter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.common2.AppUtil;
import app.log.LogHelper;

import com.zalratec.control.ContentManager;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.localreader.modal.DBLocalBookMark;
import com.zalratec.modal.Book;
import com.shuqi.contq4.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LocalBookManager {
    public Context context;
    public LocalBookDao dao;
    public DBLocalBook currentBook;
    public int bookIndex;
    public List<DBLocalBookChapter> chapters;
    public List<DBLocalBookMark> bookMarks;
    public ContentManager.ReaderCallback listener;
    /**
     * Index of the chapter last loaded; only ChapterLoadTask changes it, after the chapter text
     * has been decoded.
     */
    public int chapterIndex = 0;

    public LocalBookManager(Context context) {
        super();
        this.listener = null;
        this.context = context;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /**
     * A negative stored chapter index means there is no earlier position, so reading starts at
     * chapter 0.
     */
    public void openLastRead() {
        if (currentBook == null) {
            return;
        }
        int cidx = currentBook.getChapterIndex();
        if (cidx >= 0) {
            loadChapterContent(cidx);
        } else {
            loadChapterContent(0);
        }
    }

    /**
     * Returns whether a load was started, not whether it finished; at the last chapter the bounds
     * check in loadChapterContent refuses it.
     */
    public boolean goNextChapter() {
        return loadChapterContent(chapterIndex + 1);
    }

    public boolean goPrevChapter() {
        return loadChapterContent(chapterIndex - 1);
    }

    /**
     * Refreshes the chapter list and copies the stored book row into the existing currentBook
     * object, so holders of currentBook see the new values.
     */
    public void loadBookData() {
        if (currentBook == null) {
            return;
        }
        chapters = dao.getChapters(currentBook.getBid());
        currentBook.copyBook(dao.getBook(currentBook.getBid()));
    }

    /**
     * Called from ChapterLoadTask on its background thread each time a chapter load runs.
     */
    public void updateLastReadTime() {
        currentBook.setLastReadTime(new Date(System.currentTimeMillis()));
        dao.updateBook(currentBook);
    }

    public DBLocalBookChapter getCurrentChapter() {
        return chapters.get(chapterIndex);
    }

    public int getChapterIndex() {
        return this.chapterIndex;
    }

    public DBLocalBook getCurrentBook() {
        return currentBook;
    }

    public final void showToast(String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The shared dao is fetched here, so dao stays null until this runs. If no book has this id,
     * currentBook becomes null and the chapter and bookmark lists keep their previous values.
     */
    public final void loadBook(int bookId) {
        this.bookIndex = bookId;
        dao = LocalBookDao.getInstance();
        currentBook = dao.getBook(bookIndex);
        if (currentBook != null) {
            chapters = dao.getChapters(currentBook.getBid());
            bookMarks = dao.getBookmarks(currentBook.getBid());
        }
    }

    /**
     * The listener is told through onChapterListLoaded once loading finishes, so it must be set
     * before then.
     */
    public void loadBookAsync(int bookId) {
        this.bookIndex = bookId;
        new ChapterListTask().execute();
    }

    /**
     * Asking for the chapter already shown does nothing.
     */
    public void openChapter(int chapterIndex) {
        if (this.chapterIndex != chapterIndex) {
            loadChapterContent(chapterIndex);
        }
    }

    /**
     * Saves a bookmark at the current chapter and the given start offset, then reloads the list so
     * it keeps its newest-first order.
     */
    public void addBookmark(int startPos, String title, double progress) {
        DBLocalBookMark bookMark = new DBLocalBookMark();
        bookMark.setBid(currentBook.getBid());
        bookMark.setCidx(this.chapterIndex);
        bookMark.setStartOffset(startPos);
        bookMark.setContent(title);
        bookMark.setAddtimestamp(new Date());
        bookMark.setProgress(progress);
        dao.insertBookmark(bookMark);
        bookMarks = dao.getBookmarks(currentBook.getBid());
    }

    public List<DBLocalBookChapter> getChapters() {
        return chapters;
    }

    public void deleteBookmark(DBLocalBookMark bookmark) {
        dao.removeBookmark(bookmark);
        bookMarks = dao.getBookmarks(currentBook.getBid());
    }

    public void deleteBookmarks(Collection<DBLocalBookMark> bookmarks) {
        for (DBLocalBookMark bookmark : bookmarks) {
            dao.removeBookmark(bookmark);
        }
        bookMarks = dao.getBookmarks(currentBook.getBid());
    }

    public List<DBLocalBookMark> getBookMarks() {
        return bookMarks;
    }

    /**
     * Returns true as soon as the load task is started. With 5 chapters, index -1 shows the "no
     * previous" message, and index 5 shows either "no more" (importStatus 0) or the "not done"
     * message; both cases return false. The upper bound is only checked once chapters is loaded.
     */
    public boolean loadChapterContent(int chapterIndex) {
        if (chapterIndex < 0) {
            showToast(context.getString(R.string.message_no_more_previous_page));
            return false;
        }

        if (chapters != null && chapterIndex >= chapters.size()) {
            if (currentBook.getImportStatus() == 0) {
                showToast(context.getString(R.string.message_no_more_next_page));
            } else {
                showToast(context.getString(R.string.message_handle_next_chapters_not_done));
            }
            return false;
        }

        ChapterLoadTask loadingTask = new ChapterLoadTask(chapterIndex);
        AppUtil.executeParallel(loadingTask);

        return true;
    }

    public void setListener(ContentManager.ReaderCallback listener) {
        this.listener = listener;
    }

    /**
     * Stores chapter, page and progress on the book row so openLastRead can resume there.
     */
    public void saveReadingProgress(int chapterIdx, int pageIndex, double progress) {
        if (currentBook == null) {
            return;
        }
        currentBook.setChapterIndex(chapterIdx);
        currentBook.setPageIndex(pageIndex);
        currentBook.setProgress(progress);
        dao.updateBook(currentBook);
    }

    /**
     * Loads one chapter's text off the main thread; its own chapterIndex is the requested one and
     * is copied to the manager only after decoding works.
     */
    public class ChapterLoadTask extends AsyncTask<Object, Void, Book.ChapterContent> {
        public int chapterIndex = 0;

        public ChapterLoadTask(int index) {
            this.chapterIndex = index;
        }

        @Override
        public Book.ChapterContent doInBackground(Object... objects) {
            Book.ChapterContent chapter = null;

            if ((currentBook != null) && (new File(currentBook.getBookPath())).exists()) {
                try {
                    if (chapterIndex < chapters.size()) {
                        long offset = chapters.get(chapterIndex).getStartOffset();
                        long length = chapters.get(chapterIndex).getLength();

                        //读取UTF-16数据时，offset和length都要是偶数
                        if (currentBook.getCharset().contains("UTF-16")) {
                            // For example, offset 101 and length 51 become 100 and 50, so the
                            // range starts and ends on whole two-byte units.
                            if (offset % 2 != 0) offset = offset - 1;
                            if (length % 2 != 0) length = length - 1;
                        }
                        RandomAccessFile accessFile = new RandomAccessFile(currentBook.getBookPath(), "r");

                        MappedByteBuffer buffer = accessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, length);
                        if (buffer != null) {
                            CharBuffer cb = Charset.forName(currentBook.getCharset()).decode(buffer);
                            LocalBookManager.this.chapterIndex = this.chapterIndex;

                            // The content object is only built when a listener is set; otherwise
                            // the task returns null.
                            if (listener != null) {
                                chapter = new Book.ChapterContent();
                                chapter.mCid = String.valueOf(LocalBookManager.this.chapterIndex);
                                chapter.mTitle = chapters.get(this.chapterIndex).getTitle();
                                chapter.mContent = cb.toString();
                            }
                        }

                        accessFile.close();
                    }

                    // Runs whenever the book file exists, even if the index was past the chapter
                    // list.
                    updateLastReadTime();

                } catch (Exception ex) {
                    // Any read or decode failure is logged and leaves the result null.
                    LogHelper.printStack(LocalBookManager.class.getName(), ex);
                }
            }
            return chapter;
        }

        @Override
        public void onPostExecute(Book.ChapterContent content) {
            // A null result is reported to the listener as "error" progress and is still passed on
            // to onContentLoaded.
            if (content == null) {
                listener.showProgress("error");
            }
            listener.onContentLoaded(content, 0);
        }
    }

    public class ChapterListTask extends AsyncTask<Object, Object, Object> {
        @Override
        public Object doInBackground(Object... objects) {
            loadBook(bookIndex);
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // The callback carries no list; the loaded data sits in the manager's fields.
            listener.onChapterListLoaded((Book.ChapterList)null);
        }
    }
}
