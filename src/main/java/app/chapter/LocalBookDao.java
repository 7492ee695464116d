/*
 * Gives the reader ORMLite access to three tables (books, their chapters and their bookmarks),
 * which are tied together by a "bid" column. One shared instance, created on the first call to
 * getInstance, holds a RuntimeExceptionDao for each table, taken from DataBaseHelper when the
 * instance is built. Query methods build their statements with ORMLite builders, catch
 * SQLException, log it under TAG and return null or false, so callers must treat null as "failed",
 * not "empty". Deleting a book also deletes its chapter and bookmark rows, and adding chapters
 * also updates the book's chapter count.
 */
package app.chapter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.localreader.modal.DBLocalBookMark;

import app.log.LogHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 本地书籍接口
 */
public class LocalBookDao {

    public final static String TAG = "d.c.g.d";

    /**
     * 单例
     */
    public static LocalBookDao instance;

    //书架book
    public RuntimeExceptionDao<DBLocalBook, Integer> bookDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookDao();
    //书籍章节
    public RuntimeExceptionDao<DBLocalBookChapter, Integer> chapterDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookChapterDao();
    //书籍书签
    public RuntimeExceptionDao<DBLocalBookMark, Integer> markDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookMarkDao();

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the three DAOs.
     */
    public static LocalBookDao getInstance() {
        if (null == instance) {
            instance = new LocalBookDao();
        }
        return instance;
    }

    /**
     * Returns the bookmarks whose bid equals bookId, newest addtimestamp first; returns null, not
     * an empty list, when the query throws.
     */
    public List<DBLocalBookMark> getBookmarks(int bookId) {
        List<DBLocalBookMark> bookMarks = null;
        try {
            QueryBuilder<DBLocalBookMark, Integer> qbuilder = this.markDao.queryBuilder();
            qbuilder.orderBy("addtimestamp", false); //false=降序
            qbuilder.where().eq("bid", bookId);
            bookMarks = qbuilder.query();
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return bookMarks;
    }

    public void insertBookmark(DBLocalBookMark bookMark) {
        this.markDao.create(bookMark);
    }

    public void removeBookmark(DBLocalBookMark bookMark) {
        // Deletes by the mark's id alone, so the bookmark must already carry the id it was given
        // when it was created.
        this.markDao.deleteById(bookMark.getMid());
    }

    /**
     * Queries on bid and returns the first row, or null when there is no match or the query fails.
     */
    public DBLocalBook getBook(int bookId) {
        List<DBLocalBook> books;
        try {
            QueryBuilder<DBLocalBook, Integer> qbuilder = this.bookDao.queryBuilder();
            Where<DBLocalBook, Integer> where = qbuilder.where();
            where.eq("bid", bookId);
            books = qbuilder.query();
            if (books != null && books.size() > 0) {
                return books.get(0);
            }
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return null;
    }


    /**
     * Removes the book row by id, then every chapter and every bookmark whose bid equals that id.
     * The three deletes run one after another; if one throws, the later ones are skipped and the
     * error is only logged.
     */
    public void deleteBook(int id) {
        try {
            bookDao.deleteById(id);

            //Delete chapters
            DeleteBuilder<DBLocalBookChapter, Integer> dbuilder = chapterDao.deleteBuilder();
            Where<DBLocalBookChapter, Integer> dwhere = dbuilder.where();
            dwhere.eq("bid", id);
            dbuilder.delete();

            //Delete bookmark
            DeleteBuilder<DBLocalBookMark, Integer> markDeleteBuilder = markDao.deleteBuilder();
            Where<DBLocalBookMark, Integer> cwhere = markDeleteBuilder.where();
            cwhere.eq("bid", id);
            markDeleteBuilder.delete();

        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
    }

    /**
     * createIfNotExists returns the row already stored under the book's id if there is one,
     * otherwise it inserts the book and returns it.
     */
    public DBLocalBook insertBook(DBLocalBook book) {
        return this.bookDao.createIfNotExists(book);
    }

    /**
     * The book must already be stored with its bid, since each chapter is stamped with that bid
     * before insert. The total is raised first: a book with totalChapter 10 given 5 chapters is
     * saved with 15, then the 5 rows are created in one callBatchTasks batch.
     */
    public void addChapters(final DBLocalBook book, final List<DBLocalBookChapter> chapters) {
        book.setTotalChapter(book.getTotalChapter() + chapters.size());
        bookDao.update(book);
        chapterDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (DBLocalBookChapter chapter : chapters) {
                    chapter.setBid(book.getBid());
                    chapterDao.create(chapter);
                }
                return null;
            }
        });
    }

    /**
     * Inserts the books in one batch; books whose id is already stored are left as they are.
     */
    public void addBooks(final List<DBLocalBook> books) {
        bookDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (DBLocalBook book : books) {
                    bookDao.createIfNotExists(book);
                }
                return null;
            }
        });
    }

    /**
     * Lists books by lastReadTime, most recent first. With isNormal true only rows whose isSecret
     * is false come back; with false every book is returned, secret ones included.
     */
    public List<DBLocalBook> getBooks(boolean isNormal) {
        List<DBLocalBook> books = null;
        try {
            QueryBuilder<DBLocalBook, Integer> qbuilder = this.bookDao.queryBuilder();
            qbuilder.orderBy("lastReadTime", false);
            if (isNormal) {
                Where<DBLocalBook, Integer> where = qbuilder.where();
                where.eq("isSecret", false);
            }
            books = qbuilder.query();
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return books;
    }

    /**
     * Matches on the file's absolute path, so a relative File is resolved against the working
     * directory before the comparison.
     */
    public DBLocalBook getBookByPath(File file) {
        List<DBLocalBook> books;
        try {
            QueryBuilder<DBLocalBook, Integer> qbuilder = this.bookDao.queryBuilder();
            Where<DBLocalBook, Integer> where = qbuilder.where();
            where.eq("bookPath", file.getAbsolutePath());
            books = qbuilder.query();
            if (books != null && books.size() > 0) {
                return books.get(0);
            }
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Returns false both when no row has this gsrc and when the count query fails.
     */
    public boolean existsBySource(String src) {
        try {
            QueryBuilder<DBLocalBook, Integer> qbuilder = this.bookDao.queryBuilder();
            Where<DBLocalBook, Integer> where = qbuilder.where();
            where.eq("gsrc", src);
            return qbuilder.countOf() > 0;
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return false;
    }

    public List<DBLocalBook> getBooksBySource(String src) {
        List<DBLocalBook> books = null;
        try {
            QueryBuilder<DBLocalBook, Integer> qbuilder = this.bookDao.queryBuilder();
            Where<DBLocalBook, Integer> where = qbuilder.where();
            where.eq("gsrc", src);
            books = qbuilder.query();
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return books;
    }

    public void updateBook(DBLocalBook book) {
        this.bookDao.update(book);
    }

    /**
     * Returns null on failure, which deleteSecretBooks checks before looping.
     */
    public final List<DBLocalBook> querySecretBooks() {
        try {
            QueryBuilder<DBLocalBook, Integer> qbuilder = this.bookDao.queryBuilder();
            Where<DBLocalBook, Integer> where = qbuilder.where();
            where.eq("isSecret", true);
            return qbuilder.query();
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Each book goes through deleteBook, so its chapters and bookmarks are removed too.
     */
    public void deleteSecretBooks() {
        List<DBLocalBook> books = querySecretBooks();
        if (books != null) {
            for (DBLocalBook book : books) {
                this.deleteBook(book.getBid());
            }
        }
    }

    /**
     * Issues a single UPDATE that sets isSecret only on the row with this bid and leaves the other
     * columns as stored; errors are printed, not logged through LogHelper.
     */
    public void setSecret(int bid, boolean secret) {
        try {
            UpdateBuilder<DBLocalBook, Integer> builder = this.bookDao.updateBuilder();
            builder.updateColumnValue("isSecret", secret).where().eq("bid", bid);
            this.bookDao.update(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //本地加载
    public List<DBLocalBookChapter> getChapters(int bookId) {
        // Returns the book's chapters in ascending cidx order, so a list position matches the
        // chapter index LocalBookManager uses; null if the query fails.
        List<DBLocalBookChapter> DBLocalBookChapters = null;
        try {
            QueryBuilder<DBLocalBookChapter, Integer> qbuilder = this.chapterDao.queryBuilder();
            qbuilder.orderBy("cidx", true); //true=升序
            qbuilder.where().eq("bid", bookId);
            DBLocalBookChapters = qbuilder.query();
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return DBLocalBookChapters;
    }
}
