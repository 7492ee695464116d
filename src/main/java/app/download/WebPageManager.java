/*
 * Stores visited web pages in a database table keyed by URL, each with a title, a last read time
 * and a secret flag. Lookups by URL feed savePage, touchPage and updatePage, each of which
 * refreshes the last read time when it writes. Secret pages can be listed, hidden from the ordered
 * page list, or deleted together. SQL errors from the query builders are logged and turn into null
 * results rather than exceptions.
 */
package app.download;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.DBWebPage;

import app.log.LogHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class WebPageManager {
    public static final String TAG = "d.c.d.t";
    public static WebPageManager instance = null;
    public RuntimeExceptionDao<DBWebPage, Integer> webPageDao;

    public static WebPageManager getInstance() {
        if (instance == null) {
            instance = new WebPageManager();
        }
        return instance;
    }

    public WebPageManager() {
        webPageDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getWebPageDaoDao();
    }

    /**
     * Returns the first row whose url matches. It returns null when nothing matches or the query
     * fails, and ignores any duplicates beyond the first.
     */
    public final DBWebPage findByUrl(String url) {
        try {
            QueryBuilder<DBWebPage, Integer> builder = webPageDao.queryBuilder();
            builder.where().eq("url", url);
            List<DBWebPage> bookmarks = builder.query();
            if (bookmarks != null && bookmarks.size() > 0) {
                return bookmarks.get(0);
            }
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public final List<DBWebPage> findSecretPages() {
        try {
            QueryBuilder<DBWebPage, Integer> builder = webPageDao.queryBuilder();
            builder.where().eq("isSecret", true);
            List<DBWebPage> webSearchPages = builder.query();
            return webSearchPages;
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * A null url or title is ignored. An existing row keeps its id but gets the new title and time
     * and loses its secret flag. A new row leaves the flag at the entity's default.
     */
    public void savePage(String url, String title) {
        if (url == null || title == null) {
            return;
        }
        DBWebPage page = findByUrl(url);
        if (null == page) {
            page = new DBWebPage();
            page.setTitle(title);
            page.setUrl(url);
            page.setLastReadTime(new Date(System.currentTimeMillis()));
            webPageDao.create(page);
        } else {
            page.setTitle(title);
            page.setLastReadTime(new Date(System.currentTimeMillis()));
            page.setSecret(false);
            webPageDao.update(page);
        }
    }

    /**
     * Only refreshes the time of an existing page; unknown URLs are not created.
     */
    public void touchPage(String url) {
        if (url == null) {
            return;
        }
        DBWebPage page = findByUrl(url);
        if (page != null) {
            page.setLastReadTime(new Date(System.currentTimeMillis()));
            webPageDao.update(page);
        }
    }

    /**
     * Moves a stored page to a new URL in place, keeping its id and secret flag. Nothing happens
     * if oldUrl is unknown.
     */
    public void updatePage(String oldUrl, String newUrl, String title) {
        if (oldUrl == null || newUrl == null || title == null) {
            return;
        }
        DBWebPage page = findByUrl(oldUrl);
        if (page != null) {
            page.setUrl(newUrl);
            page.setTitle(title);
            page.setLastReadTime(new Date(System.currentTimeMillis()));
            webPageDao.update(page);
        }
    }

    /**
     * Deletes secret rows one at a time by id; a failed query yields null and deletes nothing.
     */
    public void deleteSecretPages() {
        List<DBWebPage> webPages = findSecretPages();
        if (webPages != null) {
            for (DBWebPage page : webPages) {
                deletePage(page.getId());
            }
        }
    }

    public void deletePage(int pageId) {
        webPageDao.deleteById(pageId);
    }

    /**
     * Results are ordered by lastReadTime descending, newest first. With excludeSecret, only rows
     * whose flag is false are kept. Returns null on query failure.
     */
    public List<DBWebPage> getPages(boolean excludeSecret) {
        List<DBWebPage> webPages = null;
        try {
            QueryBuilder<DBWebPage, Integer> builder = webPageDao.queryBuilder();
            builder.orderBy("lastReadTime", false);
            if (excludeSecret) {
                builder.where().eq("isSecret", false);
            }
            webPages = builder.query();
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
        return webPages;
    }

    /**
     * Writes just the flag column through an update statement for the matching id, without loading
     * the row; an unknown id changes nothing.
     */
    public void setSecret(int pageId, boolean isSecret) {
        try {
            UpdateBuilder<DBWebPage, Integer> builder = webPageDao.updateBuilder();
            builder.updateColumnValue("isSecret", isSecret)
                    .where()
                    .eq("id", pageId);
            webPageDao.update(builder.prepare());
        } catch (SQLException ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
    }
}
