/*
 * Maps one row of the BookMeta table through ORMLite: a book's name, author, cover, a primary
 * source id plus three reserve sources, ad-clearing markers, comma-separated tags and a list of
 * sources. As a DbCache.CacheEntry it is keyed by mId and saves, deletes and timestamps itself.
 * save writes the whole row only when both mId and mName are non-empty. update instead writes just
 * the named columns with raw SQL keyed by mId and leaves the in-memory fields untouched. Sources
 * are stored newest first, split by SEPARATOR_S; tags are split by SEPARATOR.
 */
package com.zalratec.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import app.selmerex.BookPageParser;
import app.cache.DbCache;
import app.common2.TimeUtil;
import app.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DatabaseTable(tableName = "BookMeta")
public class DBBookMeta implements DbCache.CacheEntry {

	// 书架上的书
	public static final int BOOKMETA_TYPE_BOOKSHELF = 0;
	// 临时添加的书
	public static final int BOOKMETA_TYPE_TEMP = 1;
	/**
	 * Delimits entries in mSource; SEPARATOR delimits entries in mTags.
	 */
	public static final String SEPARATOR_S = "♂";
	public static final String SEPARATOR = ",";
	/**
	 * Seconds value written by updateTs.
	 */
	@DatabaseField(defaultValue = "0")
	public int mLastModifyTime = 0;
	/**
	 * Primary key, cache key and the WHERE value in update; save, delete and update do nothing
	 * while it is empty.
	 */
	@DatabaseField(id = true)
	public String mId;
	@DatabaseField(defaultValue = "")
	public String mName = "";
	@DatabaseField(defaultValue = "")
	public String mAuthor = "";
	@DatabaseField(defaultValue = "")
	public String mClassify = "";
	@DatabaseField(defaultValue = "")
	public String mDesc = "";
	@DatabaseField(defaultValue = "0")
	public int mStatus = 0;
	@DatabaseField(defaultValue = "")
	public String mCover = "";
	@DatabaseField(defaultValue = "")
	public String mSiteName = "";
	@DatabaseField(defaultValue = "0")
	public int mSiteChn = 0;
	@DatabaseField(defaultValue = "")
	public String mSiteLastChapter = "";
	@DatabaseField(defaultValue = "0")
	public int mSiteUpdatetime = 0;
	@DatabaseField(defaultValue = "")
	public String mSid = "";
	@DatabaseField(defaultValue = "")
	public String mReserve1sid = "";
	@DatabaseField(defaultValue = "")
	public String mReserve1curl = "";
	@DatabaseField(defaultValue = "")
	public String mReserve1title = "";
	@DatabaseField(defaultValue = "")
	public String mReserve2sid = "";
	@DatabaseField(defaultValue = "")
	public String mReserve2curl = "";
	@DatabaseField(defaultValue = "")
	public String mReserve2title = "";
	@DatabaseField(defaultValue = "")
	public String mReserve3sid = "";
	@DatabaseField(defaultValue = "")
	public String mReserve3curl = "";
	@DatabaseField(defaultValue = "")
	public String mReserve3title = "";
	@DatabaseField(defaultValue = "false")
	public boolean mClearAdInit = false;
	@DatabaseField(defaultValue = "false")
	public boolean mClearAdNeed = false;
	@DatabaseField(defaultValue = "")
	public String mClearAdBegin = "";
	@DatabaseField(defaultValue = "")
	public String mClearAdEnd = "";
	@DatabaseField(defaultValue = "")
	public String mTags = "";
	@DatabaseField(defaultValue = "")
	public String mSource = "";

	/**
	 * Stored as an int; setType narrows any value to one of the two type constants.
	 */
	@DatabaseField(defaultValue = "0")
	public int mType = BOOKMETA_TYPE_BOOKSHELF;

	@DatabaseField(defaultValue = "false")
	public boolean mFromWeb = false;

	/**
	 * Assigned together with mId through setId.
	 */
	@DatabaseField(defaultValue = "")
	public String mSrcInfo = "";

	/**
	 * The default id is the default sid. If the default sid is empty, then use the first
	 * reserve sid.
	 */
	public String getDefaultSid() {
		// Falls back to mReserve1sid only when mSid is empty. For example, mSid "" and
		// mReserve1sid "abc" gives "abc". A mSid starting with "http" yields "" with no fallback.
		if (StringUtils.isEmpty(mSid)) {
			if (!StringUtils.isEmpty(mReserve1sid)) {
				return mReserve1sid;
			}
			return "";
		}
		if (mSid.startsWith("http")) {
			return "";
		}
		return mSid;
	}

	/**
	 * Splits mTags on commas, trims each piece and drops empty pieces and any equal to poolTag; a
	 * null poolTag keeps all tags. For example, "a, b,,pool" with poolTag "pool" gives [a, b]. An
	 * empty mTags returns Collections.emptyList(), which cannot be added to.
	 */
	public List<String> getTags(String poolTag) {
		if (StringUtils.isEmpty(mTags)) {
			return Collections.emptyList();
		}
		List<String> list = new LinkedList<String>();
		for (String t : mTags.split(SEPARATOR)) {
			if (t != null) {
				t = t.trim();
				if (t.length() > 0 && (poolTag == null || !t.equals(poolTag))) {
					list.add(t);
				}
			}
		}
		return list;
	}

	/**
	 * Same split-and-trim as getTags but on SEPARATOR_S, with no filter; order is newest first
	 * because addSource prepends.
	 */
	public List<String> getAllSource() {
		if (StringUtils.isEmpty(mSource)) {
			return Collections.emptyList();
		}
		List<String> list = new LinkedList<String>();
		for (String s : mSource.split(SEPARATOR_S)) {
			if (s != null) {
				s = s.trim();
				if (s.length() > 0) {
					list.add(s);
				}
			}
		}
		return list;
	}

	@Override
	public void save() {
		// An invalid entry is skipped silently, with no error reported.
		if (isValid()) {
			OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMetaDao()
				.createOrUpdate(this);
		}
	}

	public boolean isValid() {
	    return !StringUtils.isEmpty(mId) && !StringUtils.isEmpty(mName);
	}

	@Override
	public void delete() {
		if (!StringUtils.isEmpty(mId)) {
			OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMetaDao()
				.deleteById(mId);
		}
	}

	@Override
	public void updateTs() {
		this.mLastModifyTime = TimeUtil.getCurrentSeconds();
	}

	/**
	 * Builds a statement such as "update BookMeta set k1 = ? ,k2 = '1' WHERE mId = ?;". Map keys
	 * are used as column names and must match columns of the table. Booleans are written inline as
	 * '1' or '0'. Any other value is bound as String.valueOf(value), so placeholders and args are
	 * appended in the same iteration order. Nothing runs for a null or empty map or an empty mId.
	 */
	public void update(HashMap<String, Object> values) {
		if (values != null && values.size() > 0 && !StringUtils.isEmpty(mId)) {
			Set<Map.Entry<String, Object>> set = values.entrySet();
			// 非布尔值与 mId 通过参数绑定传入
			List<String> args = new LinkedList<String>();
			String sql = "update BookMeta ";
			sql += "set ";
			// Keeps a comma from being placed before the first assignment.
			boolean first = true;
			for (Map.Entry<String, Object> entry : set) {
				if (!first) {
					sql += ",";
				}

				Object o = entry.getValue();
				if (o instanceof Boolean) {
					if ((Boolean) o) {
						sql += entry.getKey() + " = '1' ";
					} else {
						sql += entry.getKey() + " = '0' ";
					}
				} else {
					sql += entry.getKey() + " = ? ";
					args.add(String.valueOf(o));
				}

				first = false;
			}
			// mId is added last so it binds to the final placeholder, after all column values.
			sql += "WHERE mId = ?;";
			args.add(mId);

			OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMetaDao()
				.executeRaw(sql, args.toArray(new String[0]));
		}
	}

	public void update(String key, Object val) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(key, val);
		update(values);
	}

	/**
	 * Prepends site unless mSource already contains it as a substring. Once mSource exceeds 2000
	 * characters, the last (oldest) entry is cut first. For example, "b♂c" plus "a" gives "a♂b♂c".
	 * Only one entry is dropped per call.
	 */
	public void addSource(String site) {
		if (StringUtils.isEmpty(site)) {
			return;
		}

		if (StringUtils.isEmpty(mSource)) {
			mSource = site;
		} else {
			if (mSource.indexOf(site) == -1) {
				if (mSource.length() > 2000) {
					int idx = mSource.lastIndexOf(SEPARATOR_S);
					if (idx != -1) {
						mSource = mSource.substring(0, idx);
					}
				}
				mSource = site + SEPARATOR_S + mSource;
			}
		}
	}

	public boolean isClearAdNeed() {
		return mClearAdNeed;
	}

	public void setClearAdNeed(boolean clearAdNeed) {
		mClearAdNeed = clearAdNeed;
	}

	public String getClearAdBegin() {
		return mClearAdBegin;
	}

	public void setClearAdBegin(String clearAdBegin) {
		mClearAdBegin = clearAdBegin;
	}

	public String getClearAdEnd() {
		return mClearAdEnd;
	}

	public void setClearAdEnd(String clearAdEnd) {
		mClearAdEnd = clearAdEnd;
	}

	public void setClearAdInit(boolean clearAdInit) {
		mClearAdInit = clearAdInit;
	}

	public boolean isClearAdInit() {
		return mClearAdInit;
	}

	public void setTags(String tags) {
		mTags = tags;
	}

	public String getId() {
		return mId;
	}

	public boolean isFromWeb() {
		return mFromWeb;
	}

	public void setFromWeb(boolean fromWeb) {
		mFromWeb = fromWeb;
	}

	public String getSrcInfo() {
		return mSrcInfo;
	}

	/**
	 * Id and source info are always set as a pair.
	 */
	public void setId(String id, String srcInfo) {
		mId = id;
		mSrcInfo = srcInfo;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public String getClassify() {
		return mClassify;
	}

	public void setClassify(String classify) {
		mClassify = classify;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getSiteName() {
		return mSiteName;
	}

	public void setSiteName(String siteName) {
		mSiteName = siteName;
	}

	public int getSiteChn() {
		return mSiteChn;
	}

	public void setSiteChn(int siteChn) {
		mSiteChn = siteChn;
	}

	public String getSiteLastChapter() {
		return mSiteLastChapter;
	}

	public void setSiteLastChapter(String lastChapter) {
		mSiteLastChapter = lastChapter;
	}

	public int getSiteUpdatetime() {
		return mSiteUpdatetime;
	}

	public void setSiteUpdatetime(int siteUpdatetime) {
		mSiteUpdatetime = siteUpdatetime;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		mCover = cover;
	}

	public String getSid() {
		return mSid;
	}

	public void setSid(String sid) {
	    // Switching a non-empty sid to a different value calls resetClearAd before the assignment,
	    // so that call still sees the old mSid. Setting a sid for the first time triggers no
	    // reset.
	    if ((!StringUtils.isEmpty(mSid)) && !mSid.equals(sid)) {
	        BookPageParser.resetClearAd(this);
	    }
	    
		mSid = sid;
	}

	public String getReserve1sid() {
		return mReserve1sid;
	}

	public void setReserve1sid(String reserve1sid) {
		mReserve1sid = reserve1sid;
	}

	public String getReserve1curl() {
		return mReserve1curl;
	}

	public void setReserve1curl(String reserve1url) {
		mReserve1curl = reserve1url;
	}

	public String getReserve1title() {
		return mReserve1title;
	}

	public void setReserve1title(String reserve1title) {
		mReserve1title = reserve1title;
	}

	public String getReserve2sid() {
		return mReserve2sid;
	}

	public void setReserve2sid(String reserve2sid) {
		mReserve2sid = reserve2sid;
	}

	public String getReserve2curl() {
		return mReserve2curl;
	}

	public void setReserve2curl(String reserve2url) {
		mReserve2curl = reserve2url;
	}

	public String getReserve2title() {
		return mReserve2title;
	}

	public void setReserve2title(String reserve2title) {
		mReserve2title = reserve2title;
	}

	public String getReserve3sid() {
		return mReserve3sid;
	}

	public void setReserve3sid(String reserve3sid) {
		mReserve3sid = reserve3sid;
	}

	public String getReserve3curl() {
		return mReserve3curl;
	}

	public void setReserve3curl(String reserve3url) {
		mReserve3curl = reserve3url;
	}

	public String getReserve3title() {
		return mReserve3title;
	}

	public void setReserve3title(String reserve3title) {
		mReserve3title = reserve3title;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		// For example, setType(5) stores BOOKMETA_TYPE_TEMP.
		if (type != BOOKMETA_TYPE_BOOKSHELF && type != BOOKMETA_TYPE_TEMP) {
			type = BOOKMETA_TYPE_TEMP;
		}
		mType = type;
	}

	@Override
	public String getKey() {
		return mId;
	}
}
