/*
 * Reads and writes bookmark rows through the ORMLite bookmark DAO. Marks are added only when
 * isValid() holds and are listed per book id, newest first. They are deleted by their mid key,
 * either singly, in a batch, or all rows for one book at once.
 */
package app.storage;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.DBBookMark;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BookMarkStore {
    public RuntimeExceptionDao<DBBookMark, Integer> bookMarkDao = OpenHelperManager.getHelper(
        ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMarkDao();

    public void addBookMark(DBBookMark mark) {
        if (mark.isValid()) {
            bookMarkDao.create(mark);
        }
    }

    public void removeBookMark(DBBookMark mark) {
        bookMarkDao.deleteById(mark.getMid());
    }

    public List<DBBookMark> getBookMarks(String bookId) {
        try {
            return bookMarkDao.queryBuilder()
                .orderBy("addtimestamp", false)
                .where()
                .eq("bid", bookId)
                .query();
        } catch (SQLException e) {
            // A query error yields an empty list, so callers never receive null from this method.
            return Collections.emptyList();
        }
    }

    public void removeBookMarks(Collection<DBBookMark> bookMarks) {
        for (DBBookMark mark: bookMarks) {
            bookMarkDao.deleteById(mark.getMid());
        }
    }

    public void removeAllBookMarks(String bookId) {
        try {
            DeleteBuilder<DBBookMark, Integer> db = bookMarkDao.deleteBuilder();
            db.where().eq("bid", bookId);
            // A single DELETE removes every mark whose bid matches; an SQLException is dropped
            // silently.
            db.delete();
        } catch (SQLException e) {}
    }

}
