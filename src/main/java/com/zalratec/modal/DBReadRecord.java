/*
 * Stores one row per novel in the ReadRecord table through ORMLite, holding reading position,
 * bookshelf placement, offline-cache progress, flags and sync timestamps. Whole rows are written
 * with save(), which inserts or updates by id. The updateX methods first set a field in memory and
 * then write only that column through update(HashMap), a raw SQL UPDATE. Plain setters,
 * resetCacheInfo and both merge methods change memory only, so the caller must save afterwards.
 */
package com.zalratec.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import app.log.LogHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 阅读，书架和离线缓存统一化的数据模型
 *
 *         都以小说的唯一id标识;
 *         书架的标识存储在 mRecordType 里
 */
@DatabaseTable(tableName = "ReadRecord")
public class DBReadRecord {

    public static final int E_CACHE_STATUS_NONE = 0;    ///< 啥都没做
    public static final int E_CACHE_STATUS_DOING = 1;   ///< 正在缓存
    public static final int E_CACHE_STATUS_FINISH = 2;  ///< 缓存完成

    public static final int E_BOOKSHELF_AREA_ALL = -1;      ///< 全部
    public static final int E_BOOKSHELF_AREA_BASE = 0;      ///< <0> 默认区域
    public static final int E_BOOKSHELF_AREA_FAT = 1;       ///< <1>
    public static final int E_BOOKSHELF_AREA_FAVORITES = 2; ///< <2> 收藏夹的
    public static final int E_BOOKSHELF_AREA_LOCAL = 3;     ///< <3> 本地导入
    public static final int E_BOOKSHELF_AREA_WEBPAGE = 4;   ///< <4> 网页导入

    public static final int E_RECORD_TYPE_READRECORD = 0; ///< 仅仅作为阅读记录
    public static final int E_RECORD_TYPE_BOOKSHELF = 1;  ///< 书架上的数据

    public static final int E_DELETE_FLAG_NORMAL = 0; ///< 未删除数据
    public static final int E_DELETE_FLAG_DELETE = 1; ///< 已删除数据

    /**
     * Primary key. save() matches on it and the raw UPDATE in update(HashMap) filters on it, so it
     * must be set before either is called.
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * Column names default to the Java field names because no columnName is given; update(HashMap)
     * depends on this, since callers pass field names such as "area_flag" as column keys.
     */
    @DatabaseField(defaultValue = "0")
    public int area_flag = E_BOOKSHELF_AREA_BASE;

    @DatabaseField(defaultValue = "")
    public String cid = "";

    /**
     * Starts at -1, as both column default and field value, until setCidx or updateChapter stores
     * a chapter index.
     */
    @DatabaseField(defaultValue = "-1")
    public int cidx = -1;

    @DatabaseField(defaultValue = "")
    public String cname = "";

    @DatabaseField(defaultValue = "0")
    public int mCacheChn = 0;

    @DatabaseField(defaultValue = "")
    public String mCacheLastTitle = "";

    @DatabaseField(defaultValue = "0")
    public int mCacheStart = 0;

    @DatabaseField(defaultValue = "0")
    public int mCacheStatus = E_CACHE_STATUS_NONE;

    @DatabaseField(defaultValue = "0")
    public int mDeleteFlag = E_DELETE_FLAG_NORMAL;

    /**
     * Raised by the merge methods when a newer update timestamp replaces a nonzero one; cleared by
     * updateChapter.
     */
    @DatabaseField(defaultValue = "false")
    public boolean mHasNew = false;

    @DatabaseField(defaultValue = "false")
    public boolean mIsAutoCache = false;

    @DatabaseField(defaultValue = "false")
    public boolean mIsLocalMode = false;

    @DatabaseField(defaultValue = "false")
    public boolean mIsRecommended = false; ///< 是否为推荐

    @DatabaseField(defaultValue = "0")
    public int mRecordType = E_RECORD_TYPE_READRECORD;

    @DatabaseField(defaultValue = "")
    public String mSite = "";

    /**
     * 是否加密
     */
    @DatabaseField(defaultValue = "false")
    public boolean secret = false;

    @DatabaseField(defaultValue = "false")
    public boolean mIsHideReadRecord = false;

    @DatabaseField(defaultValue = "-1")
    public int pageIdx = -1;

    /**
     * Unix seconds stored as int; updateChapter derives it from System.currentTimeMillis() / 1000.
     */
    @DatabaseField(defaultValue = "0")
    public int readTimestamp = 0; ///< 最后一次阅读该条数据的时间

    /**
     * 0 means no update time is known yet; both merge methods then take the incoming value without
     * raising mHasNew.
     */
    @DatabaseField(defaultValue = "0")
    public int updateTimestamp = 0; ///< 本书上次更新时间


    @DatabaseField(defaultValue = "")
    public String mSrcInfo = "";

    public DBReadRecord() {
    }

    public DBReadRecord(String id, String srcInfo) {
        this.id = id;
        this.mSrcInfo = srcInfo;
    }

    public int getBookshelfArea() {
        return area_flag;
    }

    /**
     * 离线缓存的缓存的章节数量
     */
    public int getCacheChn() {
        return mCacheChn;
    }

    /**
     * 离线缓存的最新章节名
     */
    public String getCacheLastTitle() {
        return mCacheLastTitle;
    }

    /**
     * 当前离线缓存的状态
     */
    public int getCacheStatus() {
        return mCacheStatus;
    }

    /**
     * 获取已缓存到先第几章
     */
    public int getCachedStart() {
        return mCacheStart;
    }

    public String getCid() {
        return cid;
    }

    public int getCidx() {
        return cidx;
    }

    public String getCname() {
        return cname;
    }

    public String getId() {
        return id;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public int getReadTimestamp() {
        return readTimestamp;
    }

    public boolean getSecret() {
        return secret;
    }

    public String getSite() {
        return mSite;
    }

    public String getSrcInfo() {
        return mSrcInfo;
    }

    public int getUpdateTimestamp() {
        return updateTimestamp;
    }

    public boolean isAutoCache() {
        return mIsAutoCache;
    }

    /**
     * Only the exact value E_DELETE_FLAG_DELETE counts as deleted; any other value reads as not
     * deleted.
     */
    public boolean isDeleted() {
        return this.mDeleteFlag == E_DELETE_FLAG_DELETE;
    }

    public boolean isHasNew() {
        return mHasNew;
    }

    public boolean isLocalMode() {
        return mIsLocalMode;
    }

    public boolean isOnBookshelf() {
        return (mRecordType == E_RECORD_TYPE_BOOKSHELF);
    }

    /**
     * 判断是否为推荐的书籍数据
     */
    public boolean isRecommended() {
        return mIsRecommended;
    }

    /**
     * 判断本model里的数据是否有效
     */
    public boolean isValid() {
        // A null or empty id makes the record invalid, since neither save() nor update can address
        // a row without it.
        return !StringUtils.isEmpty(id);
    }

    /**
     * 将另一个DBReadRecord的更改merge到自己身上
     *
     * @return 是否存在更改，或已带有 “新” 标志
     */
    public boolean merge(DBReadRecord other) {
        // Starting from mHasNew makes a record that is already flagged new report true even when
        // nothing below changes.
        boolean actualUpdated = mHasNew;

        // Takes the later read time. An equal or older value from other is ignored.
        if (other.readTimestamp > readTimestamp) {
            readTimestamp = other.readTimestamp;
            actualUpdated = true;
        }

        if (other.updateTimestamp > updateTimestamp) {
            // Example: local 100, other 150 gives updateTimestamp 150 and mHasNew true; local 0,
            // other 150 only stores 150, so the first time seen is not treated as news.
            if (updateTimestamp != 0) {
                mHasNew = true;
            }

            updateTimestamp = other.updateTimestamp;
            actualUpdated = true;
        }

        // Record type and delete flag are copied whenever they differ, regardless of which record
        // has the newer timestamps; chapter and cache fields are never taken from other.
        if (mRecordType != other.mRecordType) {
            mRecordType = other.mRecordType;
            actualUpdated = true;
        }

        if (mDeleteFlag != other.mDeleteFlag) {
            mDeleteFlag = other.mDeleteFlag;
            actualUpdated = true;
        }

        return actualUpdated;
    }

    /**
     * Only the start position and status are reset, and only in memory; mCacheChn and
     * mCacheLastTitle keep their values, and nothing is written until save or an update call.
     */
    public void resetCacheInfo() {
        mCacheStart = 0;
        mCacheStatus = DBReadRecord.E_CACHE_STATUS_NONE;
    }

    /**
     * 插入或更新
     */
    public void save() {
        // createOrUpdate inserts a new row or overwrites every column of the row with the same id.
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getReadRecordDao()
                .createOrUpdate(this);
    }

    public void setBookshelfArea(int area) {
        this.area_flag = area;
    }

    public void setCName(String cName) {
        this.cname = cName;
    }

    public void setCid(String cId) {
        this.cid = cId;
    }

    public void setCidx(int cIndex) {
        this.cidx = cIndex;
    }

    public void setDeleteFlag(int deleteFlag) {
        this.mDeleteFlag = deleteFlag;
    }

    public void setHasNew(boolean hasNew) {
        this.mHasNew = hasNew;
    }

    public void setIsAutoCache(boolean isAutoCache) {
        this.mIsAutoCache = isAutoCache;
    }

    public void setLocalMode(boolean isLocalMode) {
        this.mIsLocalMode = isLocalMode;
    }

    public void setPageIdx(int pageIdx) {
        this.pageIdx = pageIdx;
    }

    public void setReadTimestamp(int readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public void setRecommended(boolean isRecommended) {
        this.mIsRecommended = isRecommended;
    }

    public void setRecordType(int recordType) {
        this.mRecordType = recordType;
    }

    /**
     * 设置阅读加密
     *
     * @param secret true加密
     */
    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public void setUpdateTimestamp(int updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public void update(HashMap<String, Object> params) {

        // A null or empty map issues no SQL.
        if (params == null || params.size() <= 0) {
            return;
        }

        // Example: update("pageIdx", 5) builds "update ReadRecord set pageIdx = ? WHERE id = ?;"
        // with arguments ["5", id]. Map keys go straight into the SQL as column names.
        StringBuilder sql = new StringBuilder("update ReadRecord set ");
        // 非布尔值通过参数绑定传入
        List<String> args = new ArrayList<String>();
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        boolean isFirst = true;
        while (iterator.hasNext()) {
            // HashMap iteration order is unspecified, so the comma is placed by isFirst rather
            // than by key position; placeholders and args still line up because both are appended
            // in the same pass.
            if (!isFirst) {
                sql.append(",");
            }
            Map.Entry<String, Object> entry = iterator.next();
            Object obj = entry.getValue();
            // Boolean values are written inline as '1' or '0' and add no argument, so args holds
            // only the non-boolean values plus the trailing id.
            if (obj instanceof Boolean) {
                boolean flag = (boolean) obj;
                if (flag) {
                    sql.append(entry.getKey() + " = '1' ");
                } else {
                    sql.append(entry.getKey() + " = '0' ");
                }
            } else {
                sql.append(entry.getKey() + " = ? ");
                args.add(String.valueOf(obj));
            }
            isFirst = false;
        }
        // The id argument goes last to match the final placeholder. If no row has this id, nothing
        // is written and no error is raised.
        sql.append("WHERE id = ?;");
        args.add(String.valueOf(id));
        // Failures are logged and swallowed, so the in-memory field already changed by an updateX
        // caller stays changed even when the write fails.
        try {
            OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getReadRecordDao()
                    .executeRaw(sql.toString(), args.toArray(new String[0]));
        } catch (Exception e) {
            LogHelper.printStack("", e);
        }
    }

    /**
     * Wraps one column and value into a map so every single-field updateX method shares the batch
     * path.
     */
    public void update(String key, Object value) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(key, value);
        update(params);
    }

    /**
     * 更新存储离线缓存的存储区域
     */
    public void updateBookshelfArea(int value) {
        this.area_flag = value;
        update("area_flag", this.area_flag);
    }

    /**
     * 更新离线缓存的章节数量
     *
     */
    public void updateCacheChn(int chn) {
        this.mCacheChn = chn;
        update("mCacheChn", this.mCacheChn);
    }

    /**
     * 更新离线缓存持有的最新章节的标题名
     *
     */
    public void updateCacheLastTitle(String title) {
        // Empty or null titles are ignored, leaving both the field and the stored column
        // unchanged.
        if (StringUtils.isEmpty(title)) {
            return;
        }
        this.mCacheLastTitle = title;
        update("mCacheLastTitle", this.mCacheLastTitle);
    }

    /**
     * 更新已缓存完成的起始章节位置
     *
     */
    public void updateCacheStart(int start) {
        this.mCacheStart = start;
        update("mCacheStart", this.mCacheStart);
    }

    /**
     * 更新缓存状态   正在缓存  / 缓存完成
     *
     */
    public void updateCacheStatus(int status) {
        this.mCacheStatus = status;
        update("mCacheStatus", this.mCacheStatus);
    }

    /**
     * The parameter id is the chapter id and goes into cid; the row is still selected by the
     * record's own id field, which this.id reads.
     */
    public void updateChapter(int idx, String id, String name, String site) {
        this.cid = id;
        this.cidx = idx;
        this.cname = name;
        // Marks the read time as now, in seconds, and resets the new and hidden flags; all seven
        // columns are written in one UPDATE.
        this.readTimestamp = (int) (System.currentTimeMillis() / 1000);
        this.mHasNew = false; // 清除新数据标记
        this.mSite = site;
        this.mIsHideReadRecord = false; // 取消隐藏阅读记录
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cid", this.cid);
        params.put("cidx", this.cidx);
        params.put("cname", this.cname);
        params.put("readTimestamp", this.readTimestamp);
        params.put("mHasNew", this.mHasNew);
        params.put("mSite", this.mSite);
        params.put("mIsHideReadRecord", this.mIsHideReadRecord);
        update(params);
    }

    /**
     * 更新删除标记
     */
    public void updateDeleteFlag(int deleteFlag) {
        this.mDeleteFlag = deleteFlag;
        update("mDeleteFlag", this.mDeleteFlag);
    }

    public void updateIsAutoCache(boolean isAutoCache) {
        this.mIsAutoCache = isAutoCache;
        update("mIsAutoCache", this.mIsAutoCache);
    }

    public void updateIsHideReadRecord(boolean mIsHideReadRecord) {
        this.mIsHideReadRecord = mIsHideReadRecord;
        update("mIsHideReadRecord", this.mIsHideReadRecord);
    }

    public void updateLocalMode(boolean localMode) {
        this.mIsLocalMode = localMode;
        update("mIsLocalMode", this.mIsLocalMode);
    }

    public void updatePage(int page) {
        this.pageIdx = page;
        update("pageIdx", this.pageIdx);
    }

    /**
     * 更新是否加密状态
     */
    public void updateSecret(boolean secret) {
        this.secret = secret;
        update("secret", this.secret);
    }

    public void updateUpdateTimestamp(int time) {
        this.updateTimestamp = time;
        update("updateTimestamp", this.updateTimestamp);
    }

    /**
     * 将一个时间戳和是否应将 “新” 标志置位 merge到原数据上
     *
     * @param timestamp 待merge的时间戳
     * @param makeNew   数据被发现更新时，是否应当将 “新” 标志置位
     * @return 是否发生了实质性的更新
     */
    public boolean merge(int timestamp, boolean makeNew) {
        // Only a strictly newer timestamp has any effect. An equal or older one returns false and
        // leaves every field untouched.
        if (timestamp > updateTimestamp) {
            // Example: stored 100, incoming 150, makeNew true sets mHasNew; with stored 0 or
            // makeNew false the flag is left as it was.
            if (updateTimestamp != 0 && makeNew) {
                mHasNew = true;
            }

            updateTimestamp = timestamp;

            // A newer timestamp also puts the record on the bookshelf and clears its delete flag,
            // so a deleted entry is restored by fresh data.
            if (mRecordType != E_RECORD_TYPE_BOOKSHELF) {
                mRecordType = E_RECORD_TYPE_BOOKSHELF;
            }

            if (mDeleteFlag != E_DELETE_FLAG_NORMAL) {
                mDeleteFlag = E_DELETE_FLAG_NORMAL;
            }

            return true;
        }



        // Nothing is persisted here either way; the caller saves when true is returned.
        return false;
    }
}
