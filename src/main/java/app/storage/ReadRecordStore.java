/*
 * Manages reading records keyed by book id through the ORMLite read-record DAO. mRecordType 1
 * marks a bookshelf entry and 0 a plain history entry, while mDeleteFlag 1 soft-deletes a row that
 * stays in the table. New history entries go through getOrCreateReadRecord, which first trims the
 * oldest type-0 rows so their count stays under 100. addToBookshelf enforces Config.shelfCapacity.
 * Most queries log failures and return 0 or null instead of throwing.
 */
package app.storage;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.Where;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.DBReadRecord;
import com.utils.config.Config;

import app.download.BookshelfManager;
import app.common2.TimeUtil;
import app.log.LogHelper;

import java.sql.SQLException;
import java.util.List;

public class ReadRecordStore {
    public static final String TAG = "d.c.e.g";
    public RuntimeExceptionDao<DBReadRecord, String> readRecordDao = OpenHelperManager.getHelper(
        ReaderApplication.getAppContext(), DataBaseHelper.class).getReadRecordDao();

    /**
     * 从数据库中获取阅读记录
     */
    public synchronized DBReadRecord getReadRecord(String bookId) {
        DBReadRecord r = null;
        try {
            r = readRecordDao.queryForId(bookId);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return r;
    }

    /**
     * When the lookup fails or finds nothing, trimRecords(1) makes room and a new record stamped
     * with the current time in seconds is saved. Errors there are only logged, so the result may
     * be null.
     */
    public synchronized DBReadRecord getOrCreateReadRecord(String bookId, String bookName) {
        DBReadRecord r = null;
        try {
            r = readRecordDao.queryForId(bookId);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }

        if (r == null) {
            try {
                trimRecords(1);
                r = new DBReadRecord(bookId, bookName);
                r.setReadTimestamp(TimeUtil.getCurrentSeconds());
                r.save();
            } catch (Exception e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
        return r;
    }

    /**
     * 获取指定书架上的书籍数量
     *
     * @param area 区域标志 所有为-1
     * @return 指定书架上的书籍数量
     */
    public int countBookshelfBooks(int area) {
        int r = 0;
        try {
            Where<DBReadRecord, String> w = readRecordDao.queryBuilder().where();
            w.eq("mRecordType", 1)
                .and().ne("mDeleteFlag", 1);
            // An area of -1 counts every shelf; rows are excluded only when mDeleteFlag is exactly
            // 1.
            if (area != -1) {
                w.and().eq("area_flag", Integer.valueOf(area));
            }
            r = (int) w.countOf();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return r;
    }

    /**
     * 将该记录标记为删除
     */
    public synchronized void removeRecord(DBReadRecord r) {
        markDeleted(r);
    }

    public synchronized boolean addToBookshelf(String bid, String name) {
        // A record already on the shelf returns true at once, with no capacity check and no
        // timestamp change. An absent record is built here but saved only after the capacity check
        // passes.
        DBReadRecord r = readRecordDao.queryForId(bid);
        if (r == null) {
            r = new DBReadRecord(bid, name);
        } else if (r.isOnBookshelf()) {
            return true;
        }

        // Returns false once the shelf holds Config.shelfCapacity or more books. Every successful add resets
        // the record to area 0, non-secret and not deleted.
        if (countBookshelfBooks(-1) >= Config.shelfCapacity) {
            return false;
        }

        r.setReadTimestamp(TimeUtil.getCurrentSeconds());
        r.setRecordType(1);
        r.setBookshelfArea(0);
        r.setDeleteFlag(0);
        r.setIsAutoCache(false);
        r.setLocalMode(false);
        r.setSecret(false);
        r.setRecommended(false);
        r.save();
        return true;
    }

    /**
     * 根据bid删除记录
     */
    public synchronized void removeRecordById(String bid) {
        markDeleted(readRecordDao.queryForId(bid));
    }

    public void hideAllReadRecords() {
        try {
            // The UPDATE has no WHERE clause, so every row is hidden, shelf entries included;
            // getReadRecordsPage skips hidden rows.
            String sql = readRecordDao.updateBuilder()
                .updateColumnValue("mIsHideReadRecord", true).prepareStatementString();
            readRecordDao.updateRaw(sql);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }

    /**
     * 仅仅将标记和删除标志位置为删除 数据库中仍然存在
     */
    public final void markDeleted(DBReadRecord record) {
        // Marked rows become type 0 with flag 1, so trimRecords and countTemporaryRecords both
        // ignore them. getReadRecordsPage does not filter on the flag and can still list them.
        if (record == null) {
            return;
        }
        record.setDeleteFlag(1);
        record.setRecordType(0);
        record.resetCacheInfo();
        record.save();
    }

    /**
     * 判断当前书籍是否在书架中
     */
    public boolean isOnBookshelf(String bid) {
        DBReadRecord r = readRecordDao.queryForId(bid);
        if (r == null) {
            return false;
        }
        return r.isOnBookshelf();
    }

    /**
     * 获取大于指定值的所有存在的书架页号
     *
     * @param skipFlag 只返回大于该值的页号
     * @return 所有存在的书架页号
     */
    public List<DBReadRecord> getAreaFlags(int skipFlag) {
        try {
            // Only area_flag is selected, so each returned record carries just that field, one per
            // distinct value. For example, live shelf rows in areas 0, 1, 1 and 3 with skipFlag 0
            // give two records, for areas 1 and 3.
            Where<DBReadRecord, String> w = readRecordDao.queryBuilder()
                .selectColumns("area_flag").distinct().where();
            w.eq("mRecordType", 1).and()
                .ne("mDeleteFlag", 1)
                .and()
                .gt("area_flag", Integer.valueOf(skipFlag));
            return w.query();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return null;
    }

    public List<DBReadRecord> getSecretRecords() {
        List<DBReadRecord> result = null;
        try {
            result = readRecordDao.queryBuilder().where()
                .eq("mRecordType", 1)
                .and()
                .eq("mDeleteFlag", 0)
                .and()
                .eq("secret", true).query();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * 获取指定书架上的全部书籍
     *
     * @param area 书架序号，全部为-1
     * @return 指定书架上的全部书籍
     */
    public List<DBReadRecord> getBookshelfRecords(int area, boolean ignoreSecret) {
        List<DBReadRecord> result = null;
        try {
            // An area of -1 skips the area filter, and ignoreSecret drops secret books. Unlike
            // countBookshelfBooks, this requires mDeleteFlag to be exactly 0.
            Where<DBReadRecord, String> w = readRecordDao.queryBuilder().where();
            w.eq("mRecordType", 1)
                .and().eq("mDeleteFlag", 0);
            if (area != -1) {
                w.and().eq("area_flag", Integer.valueOf(area));
            }
            if (ignoreSecret) {
                w.and().eq("secret", false);
            }
            result = w.query();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return result;
    }

    public List<DBReadRecord> getReadRecordsPage(int offset, int limit, boolean ignoreSecret) {
        List<DBReadRecord> result = null;
        try {
            // Records come newest read first; for example, offset 20 with limit 20 yields the 21st
            // to 40th visible records.
            Where<DBReadRecord, String> w = readRecordDao.queryBuilder()
                .orderBy("readTimestamp", false)
                .offset((long) offset).limit((long) limit).where();
            w.eq("mIsHideReadRecord", false);
            if (ignoreSecret) {
                w.and().eq("secret", false);
            }
            result = w.query();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * 清除旧的阅读记录
     *
     */
    public final void trimRecords(int num) {
        // With 99 live history rows and num 1, the sum 99 + 1 reaches 100, so the single oldest
        // row is deleted before the new one is added, leaving 99. At 98 rows nothing is deleted,
        // and the add also gives 99.
        if (countTemporaryRecords() + num >= 100) { // 限定阅读记录不超过100个
            try {
                // Selecting only id is enough, because ORMLite's delete works by id. The bookmarks
                // for the same records are then removed through BookshelfManager.
                List<DBReadRecord> records = readRecordDao
                    .queryBuilder().selectColumns("id")
                    .orderBy("readTimestamp", true)
                    .limit(Long.valueOf(num))
                    .where()
                    .eq("mRecordType", 0)
                    .and()
                    .ne("mDeleteFlag", 1).query();
                readRecordDao.delete(records);
                BookshelfManager.getInstance().removeMarksForRecords(records);
            } catch (SQLException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * 统计临时阅读记录数量
     *
     * @return 临时阅读记录数量
     */
    public final int countTemporaryRecords() {
        int r = 0;
        try {
            // Counts type-0 rows that are not flagged deleted. An error yields 0, so trimRecords
            // then treats the history as nearly empty.
            r = (int) readRecordDao.queryBuilder()
                .where().eq("mRecordType", 0)
                .and()
                .ne("mDeleteFlag", 1).countOf();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return r;
    }


}
