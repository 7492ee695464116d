/*
 * Persists download jobs through the ORMLite cache-job DAO, keyed by book id. Rows with DELETED
 * status are treated as absent when saving, listing and checking. getNextJob picks the job to run:
 * any RUNNING job comes first, and only when the network is available does it fall back to the
 * oldest WAITING job.
 */
package app.storage;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBCacheJob;

import app.common2.NetworkUtil;
import app.log.LogHelper;

import java.sql.SQLException;
import java.util.List;

public class CacheJobStore {
    public static final String TAG = "d.c.e.e";
    public RuntimeExceptionDao<DBCacheJob, String> cacheJobDao = OpenHelperManager.getHelper(
        ReaderApplication.getAppContext(), DataBaseHelper.class).getCacheDownloadJobDao();

    public boolean saveCacheJob(CacheJob job) {
        // Values that are not a DBCacheJob are not stored, yet the method still returns true. A
        // job is queued only when no row exists or the existing row is DELETED; the job is then
        // reset to WAITING with a fresh timestamp and written with createOrUpdate. A live row of
        // any other status makes this return false.
        if (job instanceof DBCacheJob) {
            DBCacheJob dbJob = (DBCacheJob) job;
            DBCacheJob tempJob = cacheJobDao.queryForId(dbJob.getKey());
            if (tempJob == null || tempJob.getStatus() == CacheJob.Status.DELETED) {
                dbJob.setStatus(CacheJob.Status.WAITING);
                dbJob.updateTimestamp();
                dbJob.onAdded();
                cacheJobDao.createOrUpdate(dbJob);
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public List<DBCacheJob> getAllCacheJobs() {
        try {
            return cacheJobDao.queryBuilder()
                .orderBy("timestamp", true)
                .where()
                .ne("status", CacheJob.Status.DELETED.getValue())
                .query();
        } catch (SQLException e) {
            LogHelper.error(TAG, e.getMessage());
            // Query errors return null rather than an empty list.
            return null;
        }
    }

    public void deleteCacheJob(String bookId) {
        try {
            // Removes the row outright instead of marking it DELETED.
            cacheJobDao.deleteById(bookId);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }

    public boolean hasCacheJob(String bookId) {
        DBCacheJob job = cacheJobDao.queryForId(bookId);
        return job != null && job.getStatus() != CacheJob.Status.DELETED;
    }

    public CacheJob getCacheJob(String bookId) {
        // Returns the row even when its status is DELETED; hasCacheJob is the check that looks at
        // status.
        return cacheJobDao.queryForId(bookId);
    }

    public CacheJob getNextJob() {
        CacheJob job = null;
        try {
            // A RUNNING job is returned before the network check, so a job already running is
            // handed back even when offline.
            job = cacheJobDao.queryBuilder()
                .where()
                .eq("status", CacheJob.Status.RUNNING.getValue()).queryForFirst();

            if (job != null) {
                return job;
            }
        } catch (SQLException e) {
            LogHelper.error(TAG, e.getMessage());
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            return null;
        }

        // 网络通畅, 取新任务
        try {
            // Picks the oldest WAITING job by timestamp; a query error is logged and null is
            // returned.
            job = (CacheJob) cacheJobDao.queryBuilder()
                .orderBy("timestamp", true).where()
                .eq("status", CacheJob.Status.WAITING.getValue())
                .queryForFirst();
        } catch (SQLException e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return job;
    }


}
