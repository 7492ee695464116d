/*
 * Manages the bookshelf's reading records and bookmarks through two stores held by one shared
 * instance, and builds shelf views by pairing records with cached book metadata. Removal methods
 * clear a book's record, cancel its pending CacheManager work, evict its cached content and drop
 * its bookmarks together. loadShelfAsync runs LoadShelfTask on a parallel executor. The task may
 * first upload local read records, then gathers valid records with their metadata newest first,
 * appends local books and saved web pages as synthetic records, and hands a Bookshelf to the
 * listener. lastLoadTime is shared by every task of the instance and throttles those uploads.
 */
package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.DBWebPage;
import com.zalratec.setting.ReadSetting;

import app.selmerex.BookSourceRouter;
import app.chapter.LocalBookDao;
import app.common2.AppUtil;
import app.common2.TimeUtil;
import app.log.LogHelper;
import app.storage.BookMarkStore;
import app.storage.ReadRecordStore;
import app.storage2.IoUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BookshelfManager {
   /**
    * Shared manager, created by the first getInstance call.
    */
   public static BookshelfManager instance = null;
   public ReadRecordStore readRecordDao = null;
   public BookMarkStore bookMarkDao = null;
   /**
    * Seconds timestamp of the last local-record upload done by LoadShelfTask; 0 means none yet,
    * which forces an upload on the next load that does not skip refreshing.
    */
   public int lastLoadTime = 0;

   public static final String TAG = "d.c.d.d";

   /**
    * Creates both stores up front; every public method that touches a store still calls
    * ensureRecordDao or ensureBookMarkDao before use, except isBookCached, listRecords,
    * listRecordsByArea, listShelfItems and refresh.
    */
   public BookshelfManager() {
      this.ensureRecordDao();
      this.ensureBookMarkDao();
   }

   public static BookshelfManager getInstance() {
      if (instance == null) {
         instance = new BookshelfManager();
      }

      return instance;
   }

   public void release() {
   }

   /**
    * Creates the record store on first need; the result is true in every case, so callers cannot
    * use it to detect a failure.
    */
   public final boolean ensureRecordDao() {
      if (this.readRecordDao == null) {
         this.readRecordDao = new ReadRecordStore();
      }

      return true;
   }

   public final boolean ensureBookMarkDao() {
      if (this.bookMarkDao == null) {
         this.bookMarkDao = new BookMarkStore();
      }

      return true;
   }

   /**
    * Delegates to the store's getOrCreateReadRecord with the source info, while getRecord below
    * only looks a record up by id.
    */
   public DBReadRecord findRecord(String bookId, String srcInfo) {
      this.ensureRecordDao();
      return this.readRecordDao.getOrCreateReadRecord(bookId, srcInfo);
   }

   public DBReadRecord getRecord(String bookId) {
      this.ensureRecordDao();
      return this.readRecordDao.getReadRecord(bookId);
   }

   public void addBookMark(DBBookMark mark) {
      this.ensureBookMarkDao();
      this.bookMarkDao.addBookMark(mark);
   }

   public void removeBookMarks(Collection<DBBookMark> marks) {
      this.ensureBookMarkDao();
      this.bookMarkDao.removeBookMarks(marks);
   }

   public void removeBookMark(DBBookMark mark) {
      this.ensureBookMarkDao();
      this.bookMarkDao.removeBookMark(mark);
   }

   public List<DBBookMark> getBookMarks(String bookId) {
      this.ensureBookMarkDao();
      return this.bookMarkDao.getBookMarks(bookId);
   }

   /**
    * Reports whether the book's record exists and is fully cached.
    */
   public boolean isBookCached(String bookId) {
      DBReadRecord record = this.readRecordDao.getReadRecord(bookId);
      return this.isCached(record);
   }

   /**
    * Drops every bookmark of each given record, keyed by the record's id; the records themselves
    * stay in the store.
    */
   public void removeMarksForRecords(List<DBReadRecord> records) {
      this.ensureBookMarkDao();
      Iterator iterator = records.iterator();

      while (iterator.hasNext()) {
         DBReadRecord record = (DBReadRecord)iterator.next();
         this.bookMarkDao.removeAllBookMarks(record.getId());
      }

   }

   /**
    * For each id, removes the record, cancels CacheManager work under that key, evicts the cached
    * book and then its bookmarks.
    */
   public void removeBooks(List<String> bookIds) {
      this.ensureRecordDao();
      this.ensureBookMarkDao();

      String bookId;
      // The bookmark removal sits in the loop's update clause, so it runs after the body for the
      // same bookId, not before the first one.
      for(Iterator iterator = bookIds.iterator(); iterator.hasNext(); this.bookMarkDao.removeAllBookMarks(bookId)) {
         bookId = (String)iterator.next();
         this.readRecordDao.removeRecordById(bookId);
         CacheManager.getInstance().cancelByKey(bookId);
         BookCacheManager.getInstance().evictBook(bookId);
      }

   }

   /**
    * Applies the same four-part cleanup as removeBooks to each record the store returns as secret,
    * rechecking the secret flag on each before deleting it.
    */
   public void removeSecretRecords() {
      this.ensureRecordDao();
      this.ensureBookMarkDao();
      Iterator iterator = this.readRecordDao.getSecretRecords().iterator();

      while(iterator.hasNext()) {
         DBReadRecord record = (DBReadRecord)iterator.next();
         if (record.getSecret()) {
            this.readRecordDao.removeRecord(record);
            CacheManager.getInstance().cancelByKey(record.getId());
            BookCacheManager.getInstance().evictBook(record.getId());
            this.bookMarkDao.removeAllBookMarks(record.getId());
         }
      }

   }

   public int countRecordsByArea(int area) {
      this.ensureRecordDao();
      return this.readRecordDao.countBookshelfBooks(area);
   }

   public boolean hasRecord(String bookId) {
      this.ensureRecordDao();
      return this.readRecordDao.isOnBookshelf(bookId);
   }

   /**
    * Page of records beginning at start with at most count items; includeSecret decides whether
    * secret records take part.
    */
   public List<DBReadRecord> listRecords(int start, int count, boolean includeSecret) {
      return this.readRecordDao.getReadRecordsPage(start, count, includeSecret);
   }

   public List<DBReadRecord> listRecordsByArea(int area) {
      return this.readRecordDao.getAreaFlags(area);
   }

   /**
    * When the store refuses the add (logged as a full shelf), false comes back and nothing else is
    * touched; on success the book becomes the last-read book in settings and the cache manager
    * refreshes its shelf entry.
    */
   public boolean addToBookshelf(String bookId, String srcInfo) {
      this.ensureRecordDao();
      if (!this.readRecordDao.addToBookshelf(bookId, srcInfo)) {
         LogHelper.debug(TAG, "bookshelf is full!");
         return false;
      } else {
         ReadSetting.getInstance().addLastReadBook(bookId);
         BookCacheManager.getInstance().refreshBookshelf(bookId);
         return true;
      }
   }

   /**
    * The task is returned so the caller can cancel it; cancelling makes the listener receive
    * onShelfError with "cancelled".
    */
   public AsyncTask<Object, Object, Bookshelf> loadShelfAsync(ShelfLoadListener listener, boolean skipRefresh, int area, boolean includeSecret) {
      LoadShelfTask task = new LoadShelfTask(listener, skipRefresh, area, includeSecret);
      AppUtil.executeParallel(task);
      return task;
   }

   /**
    * Keeps only books that pass isCached and whose metadata is still found; unlike LoadShelfTask,
    * nothing is sorted and missing metadata drops the entry instead of using an empty placeholder.
    */
   public List<ShelfEntry> listShelfItems(boolean includeSecret) {
      List records = this.readRecordDao.getBookshelfRecords(-1, includeSecret);
      ArrayList entries = new ArrayList();
      Iterator iterator = records.iterator();

      while(iterator.hasNext()) {
         DBReadRecord record = (DBReadRecord)iterator.next();
         if (this.isCached(record)) {
            DBBookMeta meta = BookCacheManager.getInstance().getBookMeta(record.getId());
            if (meta != null) {
               ShelfEntry entry = new ShelfEntry();
               entry.record = record;
               entry.meta = meta;
               entries.add(entry);
            }
         }
      }

      return entries;
   }

   /**
    * Non-secret records from area -1, without joining metadata.
    */
   public List<DBReadRecord> getAllRecords() {
      List records = this.readRecordDao.getBookshelfRecords(-1, false);
      return records;
   }

   /**
    * Finds shelf records whose book name contains keyword, newest read first, each joined with
    * cached metadata; rows whose record or metadata cannot be loaded are skipped, so a page can
    * hold fewer than limit entries, and on an exception whatever was collected so far comes back.
    */
   public List<ShelfEntry> searchRecords(String keyword, long offset, long limit, boolean excludeSecret) {
      ArrayList<ShelfEntry> entries = new ArrayList<ShelfEntry>();
      SQLiteDatabase db = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getReadableDatabase();
      if (db != null) {
         // The keyword goes in as a bound parameter wrapped in % signs, so it matches anywhere in
         // the name.
         String[] args = new String[]{"%" + keyword + "%"};
         // With excludeSecret false a single space takes the filter's place, keeping the statement
         // well formed.
         String secretClause = excludeSecret ? " AND secret = 0 " : " ";
         Cursor cursor = null;

         try {
            // Only ids come from SQL, limited to records without the delete flag and with record
            // type 1; each full record is reloaded through getRecord. Example: offset 20 and limit
            // 10 format to "limit 20, 10", which yields rows 21 to 30.
            cursor = db.rawQuery(String.format(Locale.CHINA, "SELECT record.id FROM ReadRecord as record, BookMeta as meta where record.id = meta.mId and record.mDeleteFlag == 0 and record.mRecordType == 1 and meta.mName like ? %1s ORDER BY readTimestamp DESC limit %2d, %3d", secretClause, offset, limit), args);
            if (cursor != null) {
               while (cursor.moveToNext()) {
                  String bookId = cursor.getString(0);
                  DBReadRecord record = this.getRecord(bookId);
                  if (record != null) {
                     DBBookMeta meta = BookCacheManager.getInstance().getBookMeta(bookId);
                     if (meta != null) {
                        ShelfEntry entry = new ShelfEntry();
                        entry.record = record;
                        entry.meta = meta;
                        entries.add(entry);
                     }
                  }
               }
            }
         } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
         } finally {
            // Runs in finally, so the cursor is closed whether or not the loop threw.
            IoUtils.closeQuietly(cursor);
         }
      }

      return entries;
   }

   public void loadDatabase() {
      this.ensureRecordDao();
      DataBaseHelper helper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
      helper.load();
   }

   /**
    * A record counts as cached only when its cache status is 2 and the cache manager still holds
    * its metadata; null gives false.
    */
   public boolean isCached(DBReadRecord record) {
      if (record == null) {
         return false;
      } else {
         return record.getCacheStatus() == 2 && BookCacheManager.getInstance().hasBookMeta(record.getId());
      }
   }

   /**
    * Hides every read record through the store; nothing is reloaded here.
    */
   public void refresh() {
      this.readRecordDao.hideAllReadRecords();
   }

   public class LoadShelfTask extends AsyncTask<Object, Object, Bookshelf> {
      public ShelfLoadListener listener = null;
      public boolean skipRefresh = false;
      public int area = -1;
      public boolean includeSecret = false;
      /**
       * Minimum seconds between uploads of local read records; the constructor sets it to 5.
       */
      public int refreshIntervalSec = 0;

      public LoadShelfTask(ShelfLoadListener listener, boolean skipRefresh, int area, boolean includeSecret) {
         this.listener = listener;
         this.skipRefresh = skipRefresh;
         this.area = area;
         this.includeSecret = includeSecret;
         this.refreshIntervalSec = 5;
      }

      @Override
      public final void onPostExecute(Bookshelf bookshelf) {
         // Runs on the main thread; each outcome maps to one listener callback, and an exception
         // thrown by onShelfLoaded is logged and reported as "invalid book".
         if (bookshelf == null) {
            this.listener.onShelfError("null");
         } else if (bookshelf.isEmpty()) {
            this.listener.onShelfEmpty();
         } else {
            try {
               this.listener.onShelfLoaded(bookshelf);
            } catch (Exception e) {
               LogHelper.error(BookshelfManager.TAG, e.getMessage());
               this.listener.onShelfError("invalid book");
            }
         }

      }

      @Override
      public final void onCancelled() {
         this.listener.onShelfError("cancelled");
      }

      @Override
      public final Bookshelf doInBackground(Object... params) {
         BookshelfManager.this.ensureRecordDao();
         // Example: with lastLoadTime 100, a load at second 104 skips the upload (4 < 5), while
         // one at 105 uploads and moves lastLoadTime to 105.
         if (!this.skipRefresh && (BookshelfManager.this.lastLoadTime == 0 || TimeUtil.getCurrentSeconds() - BookshelfManager.this.lastLoadTime >= this.refreshIntervalSec)) {
            BookSourceRouter.uploadLocalReadRecords();
            BookshelfManager.this.lastLoadTime = TimeUtil.getCurrentSeconds();
         }

         ArrayList entries = new ArrayList();
         List records = BookshelfManager.this.readRecordDao.getBookshelfRecords(this.area, this.includeSecret);
         if (records != null && records.size() != 0) {
            for (int i = 0; i < records.size(); ++i) {
               ShelfEntry entry = new ShelfEntry();
               entry.record = (DBReadRecord)records.get(i);
               // Invalid records are logged and dropped, while records without metadata are kept
               // with an empty DBBookMeta so every entry carries a meta object.
               if (entry.record != null && entry.record.isValid()) {
                  entry.meta = BookCacheManager.getInstance().getBookMeta(entry.record.getId());
                  if (entry.meta == null) {
                     LogHelper.warn(BookshelfManager.TAG, "miss meta:" + entry.record.getId());
                     entry.meta = new DBBookMeta();
                  }

                  entries.add(entry);
               } else {
                  LogHelper.error(BookshelfManager.TAG, "record invalid!");
               }
            }

            // newest read first, ties by name
            Collections.sort(entries, new Comparator<ShelfEntry>() {
               @Override
               public int compare(ShelfEntry first, ShelfEntry second) {
                  // Example: timestamps 200 and 150 give diff 50 and a result of -50, so the later
                  // read sorts first; equal timestamps fall back to string order of the names.
                  int diff = first.record.getReadTimestamp() - second.record.getReadTimestamp();
                  return diff == 0 ? first.meta.getName().compareTo(second.meta.getName()) : -diff;
               }
            });
         }

         // area 3 holds local books
         if (this.area == -1 || this.area == 3) {
            // Local books are added after the sort, so they follow the sorted records in the order
            // LocalBookDao returns them.
            List localBooks = LocalBookDao.getInstance().getBooks(this.includeSecret);
            if (localBooks != null) {
               Iterator iterator = localBooks.iterator();

               while(iterator.hasNext()) {
                  DBLocalBook book = (DBLocalBook)iterator.next();
                  ShelfEntry entry = new ShelfEntry();
                  // Synthetic record keyed by the book id with empty source info; the file path
                  // goes into cid, progress text into the chapter name, and the last read time is
                  // converted from milliseconds to seconds.
                  entry.record = new DBReadRecord(String.valueOf(book.getBid()), "");
                  entry.record.setBookshelfArea(3);
                  entry.record.setSecret(book.isSecret());
                  entry.record.setCid(book.getBookPath());
                  entry.record.setCName(AppUtil.formatPercent(book.getProgress()));
                  entry.record.setCidx(book.getChapterIndex());
                  entry.record.setReadTimestamp((int)(book.getLastReadTime().getTime() / 1000L));
                  entry.meta = new DBBookMeta();
                  entry.meta.setName(book.getBname());
                  entries.add(entry);
               }
            }
         }

         // area 4 holds saved web pages
         if (this.area == -1 || this.area == 4) {
            // Saved pages follow the same pattern, with the URL in cid and no chapter index or
            // name set.
            List pages = WebPageManager.getInstance().getPages(this.includeSecret);
            if (pages != null) {
               Iterator iterator = pages.iterator();

               while(iterator.hasNext()) {
                  DBWebPage page = (DBWebPage)iterator.next();
                  ShelfEntry entry = new ShelfEntry();
                  entry.record = new DBReadRecord(String.valueOf(page.getId()), "");
                  entry.record.setBookshelfArea(4);
                  entry.record.setSecret(page.isSecret());
                  entry.record.setCid(page.getUrl());
                  entry.record.setReadTimestamp((int)(page.getLastReadTime().getTime() / 1000L));
                  entry.meta = new DBBookMeta();
                  entry.meta.setName(page.getTitle());
                  entries.add(entry);
               }
            }
         }

         // The list may be empty here; onPostExecute then relies on Bookshelf.isEmpty to report
         // it.
         Bookshelf bookshelf = new Bookshelf();
         bookshelf.parseFrom(entries);
         return bookshelf;
      }
   }

   public interface ShelfLoadListener {
      void onShelfError(String message);

      void onShelfLoaded(Bookshelf bookshelf);

      void onShelfEmpty();
   }

   /**
    * Pairs a read record with its book metadata; every builder in this class fills both fields.
    */
   public static class ShelfEntry {
      public DBReadRecord record;
      public DBBookMeta meta;

      /**
       * Chapters left after the current one: site chapter count minus cidx minus one, clamped at
       * 0. Example: 50 chapters with cidx 47 gives 2; a negative cidx or invalid meta gives 0.
       */
      public int getUnreadCount() {
         if (this.record.getCidx() >= 0 && this.meta.isValid()) {
            int unread = this.meta.getSiteChn() - this.record.getCidx() - 1;
            return unread < 0 ? 0 : unread;
         } else {
            return 0;
         }
      }

      /**
       * True only when cache status is 2 and the last cached chapter title is non-blank and equals
       * the site's non-blank latest chapter title.
       */
      public boolean isLastChapterCached() {
         return this.record.getCacheStatus() == 2 && !StringUtils.isBlank(this.record.getCacheLastTitle()) && !StringUtils.isBlank(this.meta.getSiteLastChapter()) && this.record.getCacheLastTitle().equals(this.meta.getSiteLastChapter());
      }
   }
}
