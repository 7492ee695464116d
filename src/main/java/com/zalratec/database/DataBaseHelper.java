/*
 * Opens the app's SQLite database through OrmLite, builds its tables on first install, migrates
 * older files step by step to version 10, and hands out lazily created DAOs for each stored
 * entity. A new database gets every table from the entity classes plus seeded task rows, with no
 * ALTER steps. An existing database runs, in version order, every upgrade step newer than its
 * stored version. Each step logs and swallows its own errors, so a failed statement never stops
 * later steps. close clears most of the cached DAOs so the getters rebuild them after reopening.
 */
package com.zalratec.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.localreader.modal.DBLocalBookMark;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBCacheJob;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.DBTask;
import com.zalratec.modal.DBWebPage;

import app.download.TaskManager;
import app.log.LogHelper;

import java.sql.SQLException;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_NAME = "Novel.db";
	public static final String LOG_TAG = DataBaseHelper.class.getName();
	
	public DataBaseHelper(Context context) {
		// Version 10 must match the last step in onUpgrade; raising it without adding a step
		// advances the stored version while leaving existing tables unchanged.
		super(context, DATABASE_NAME, null, 10);
	}

	/**
	 * Lets the caller choose the file name, cursor factory and version, so onCreate and onUpgrade
	 * are driven by that version instead of 10.
	 */
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
		super(context, name, factory, version);
	}


	/**
	 * Cached DAOs, each filled by its getter on first use; a null field makes the next getter call
	 * ask OrmLite for the DAO again.
	 */
	public RuntimeExceptionDao<DBBookMeta, String> mBookMetaDao = null;
	public RuntimeExceptionDao<DBLocalBook, Integer> mLocalBookDao= null;
	public RuntimeExceptionDao<DBLocalBookChapter, Integer> mLocalBookChapterDao= null;
	public RuntimeExceptionDao<DBLocalBookMark, Integer> mLocalBookMarkDao= null;
	public RuntimeExceptionDao<DBCacheJob, String> mCacheDownloadJobDao = null;
	public RuntimeExceptionDao<DBReadRecord, String> mReadRecordDao = null;
	public RuntimeExceptionDao<DBBookMark, Integer> mBookMarkDao = null;
	
	public RuntimeExceptionDao<DBWebPage, Integer> mWebPageDao = null;
	public RuntimeExceptionDao<DBTask, Integer> mTaskDao = null;
	
	/**
	 * Creates the base tables in this order; the first SQLException stops the remaining creates
	 * and the method returns false.
	 */
	private boolean createV1(final SQLiteDatabase db, final ConnectionSource connectionSource) {
		try {
        	//加入读书记录本
			TableUtils.createTable(connectionSource, DBReadRecord.class);
			TableUtils.createTable(connectionSource, DBCacheJob.class);			
			TableUtils.createTable(connectionSource, DBLocalBook.class);			
			TableUtils.createTable(connectionSource, DBLocalBookChapter.class);			
			TableUtils.createTable(connectionSource, DBLocalBookMark.class);
			TableUtils.createTable(connectionSource, DBBookMeta.class);
			TableUtils.createTable(connectionSource, DBBookMark.class);
			TableUtils.createTable(connectionSource, DBWebPage.class);
		} catch (SQLException e) {
			LogHelper.error(LOG_TAG, e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the Task table and seeds one row per TaskManager title, with the row id equal to the
	 * title's index; for example, index 0 gives the task 0 that WorkPool.checkPersonalInfo looks
	 * up. Each failure is logged on its own, so a failed create or insert does not stop the other
	 * inserts, and the method always returns true.
	 */
	private boolean createV2(final SQLiteDatabase db, final ConnectionSource connectionSource)
	{
		try {
			TableUtils.createTable(connectionSource, DBTask.class);			
		} catch (SQLException e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

		for(int i = 0; i < TaskManager.taskTitles.length; i++){
			String sql = "INSERT INTO Task ('id','taskName') VALUES (" + i +", '" +TaskManager.taskTitles[i] + "');";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				LogHelper.error(LOG_TAG, e.getMessage());
			}
		}
		
		return true;
	}
	
	/**
	 * Adds mClearAdInit and mClearAdNeed (boolean, default 0) and mClearAdBegin and mClearAdEnd
	 * (text, default '') to BookMeta; onUpgrade runs this step last.
	 */
	private void upgradeFromToV10(final SQLiteDatabase db,
	        final ConnectionSource connectionSource)
	{
		
		StringBuilder sql1 = new StringBuilder();
		sql1.append("ALTER TABLE ");
		sql1.append("BookMeta");
		sql1.append(" ADD ");
		sql1.append("mClearAdInit");
		sql1.append(" BOOLEAN default 0;");
		
		StringBuilder sql2 = new StringBuilder();
		sql2.append("ALTER TABLE ");
		sql2.append("BookMeta");
		sql2.append(" ADD ");
		sql2.append("mClearAdNeed");
		sql2.append(" BOOLEAN default 0;");
		
		StringBuilder sql3 = new StringBuilder();
		sql3.append("ALTER TABLE ");
		sql3.append("BookMeta");
		sql3.append(" ADD ");
		sql3.append("mClearAdBegin");
		sql3.append(" TEXT default '';");
		
		StringBuilder sql4 = new StringBuilder();
		sql4.append("ALTER TABLE ");
		sql4.append("BookMeta");
		sql4.append(" ADD ");
		sql4.append("mClearAdEnd");
		sql4.append(" TEXT default '';");
		
		// The four statements share one try, so if one fails, for example because its column
		// already exists, the later ones in this step are skipped.
		try {
			db.execSQL(sql1.toString());
			db.execSQL(sql2.toString());
			db.execSQL(sql3.toString());
			db.execSQL(sql4.toString());
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}
    
	/**
	 * Adds mSrcInfo to CacheJob; this must run before upgradeFromToV4, which fills that column.
	 */
	private void upgradeFromToV3(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append("CacheJob");
		sql.append(" ADD ");
		sql.append("mSrcInfo");
		sql.append(" TEXT default '';");
		try {
			db.execSQL(sql.toString());
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}
	
	/**
	 * Adds mSrcInfo to ReadRecord and mOtherInfo to BookMeta, then sets mSrcInfo to 'SO' on every
	 * existing CacheJob and ReadRecord row, because the updates have no WHERE clause.
	 */
	private void upgradeFromToV4(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		StringBuilder sql1 = new StringBuilder();
		sql1.append("ALTER TABLE ");
		sql1.append("ReadRecord");
		sql1.append(" ADD ");
		sql1.append("mSrcInfo");
		sql1.append(" TEXT default '';");
		

		StringBuilder sql2 = new StringBuilder();
		sql2.append("ALTER TABLE ");
		sql2.append("BookMeta");
		sql2.append(" ADD ");
		sql2.append("mOtherInfo");
		sql2.append(" TEXT default '';");
		
		StringBuilder sql3 = new StringBuilder();
		sql3.append("UPDATE ");
		sql3.append("CacheJob");
		sql3.append(" SET ");
		sql3.append("mSrcInfo");
		sql3.append("='SO'");

		StringBuilder sql4 = new StringBuilder();
		sql4.append("UPDATE ");
		sql4.append("ReadRecord");
		sql4.append(" SET ");
		sql4.append("mSrcInfo");
		sql4.append("='SO'");
		
		// The ReadRecord update needs the column added by sql1; if sql1 fails, all three later
		// statements are skipped.
		try {
			db.execSQL(sql1.toString());
			db.execSQL(sql2.toString());
			db.execSQL(sql3.toString());
			db.execSQL(sql4.toString());
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}
	
	/**
	 * Drops mCacheSize from ReadRecord and size from CacheJob; if the first drop fails, the second
	 * is not attempted.
	 */
	private void upgradeFromToV5(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		StringBuilder sql1 = new StringBuilder();
		sql1.append("ALTER TABLE ");
		sql1.append("ReadRecord");
		sql1.append(" DROP ");
		sql1.append("mCacheSize");
		sql1.append(";");
		

		StringBuilder sql2 = new StringBuilder();
		sql2.append("ALTER TABLE ");
		sql2.append("CacheJob");
		sql2.append(" DROP ");
		sql2.append("size");
		sql2.append(";");
		
		
		try {
			db.execSQL(sql1.toString());
			db.execSQL(sql2.toString());
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}
	
	
	/**
	 * Adds the mIsHideReadRecord column, default 0, to ReadRecord and then drops its mOperId
	 * column, in one try.
	 */
	private void upgradeFromToV6(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		StringBuilder sql1 = new StringBuilder();
		sql1.append("ALTER TABLE ");
		sql1.append("ReadRecord");
		sql1.append(" ADD ");
		sql1.append("mIsHideReadRecord");
		sql1.append(" BOOLEAN default 0");
		sql1.append(";");
		

		StringBuilder sql2 = new StringBuilder();
		sql2.append("ALTER TABLE ");
		sql2.append("ReadRecord");
		sql2.append(" DROP ");
		sql2.append("mOperId");
		sql2.append(";");
		
		
		try {
			db.execSQL(sql1.toString());
			db.execSQL(sql2.toString());
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}
	
	/**
	 * Adds thirteen text columns, each defaulting to '', to BookMeta: mSiteName, mSid, three
	 * numbered mReserve groups of sid, curl and title, mTags and mSource.
	 */
	private void upgradeFromToV7(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		StringBuilder sql1 = new StringBuilder();
		sql1.append("ALTER TABLE ");
		sql1.append("BookMeta");
		sql1.append(" ADD ");
		sql1.append("mSiteName");
		sql1.append(" TEXT default ''");
		sql1.append(";");
		
		StringBuilder sql2 = new StringBuilder();
		sql2.append("ALTER TABLE ");
		sql2.append("BookMeta");
		sql2.append(" ADD ");
		sql2.append("mSid");
		sql2.append(" TEXT default ''");
		sql2.append(";");
		
		StringBuilder sql3 = new StringBuilder();
		sql3.append("ALTER TABLE ");
		sql3.append("BookMeta");
		sql3.append(" ADD ");
		sql3.append("mReserve1sid");
		sql3.append(" TEXT default ''");
		sql3.append(";");
		
		StringBuilder sql4 = new StringBuilder();
		sql4.append("ALTER TABLE ");
		sql4.append("BookMeta");
		sql4.append(" ADD ");
		sql4.append("mReserve1curl");
		sql4.append(" TEXT default ''");
		sql4.append(";");
		
		StringBuilder sql5 = new StringBuilder();
		sql5.append("ALTER TABLE ");
		sql5.append("BookMeta");
		sql5.append(" ADD ");
		sql5.append("mReserve1title");
		sql5.append(" TEXT default ''");
		sql5.append(";");
		
		StringBuilder sql6 = new StringBuilder();
		sql6.append("ALTER TABLE ");
		sql6.append("BookMeta");
		sql6.append(" ADD ");
		sql6.append("mReserve2sid");
		sql6.append(" TEXT default ''");
		sql6.append(";");
		
		StringBuilder sql7 = new StringBuilder();
		sql7.append("ALTER TABLE ");
		sql7.append("BookMeta");
		sql7.append(" ADD ");
		sql7.append("mReserve2curl");
		sql7.append(" TEXT default ''");
		sql7.append(";");
		
		StringBuilder sql8 = new StringBuilder();
		sql8.append("ALTER TABLE ");
		sql8.append("BookMeta");
		sql8.append(" ADD ");
		sql8.append("mReserve2title");
		sql8.append(" TEXT default ''");
		sql8.append(";");
		
		StringBuilder sql9 = new StringBuilder();
		sql9.append("ALTER TABLE ");
		sql9.append("BookMeta");
		sql9.append(" ADD ");
		sql9.append("mReserve3sid");
		sql9.append(" TEXT default ''");
		sql9.append(";");
		
		StringBuilder sql10 = new StringBuilder();
		sql10.append("ALTER TABLE ");
		sql10.append("BookMeta");
		sql10.append(" ADD ");
		sql10.append("mReserve3curl");
		sql10.append(" TEXT default ''");
		sql10.append(";");
		
		StringBuilder sql11 = new StringBuilder();
		sql11.append("ALTER TABLE ");
		sql11.append("BookMeta");
		sql11.append(" ADD ");
		sql11.append("mReserve3title");
		sql11.append(" TEXT default ''");
		sql11.append(";");
		
		StringBuilder sql12 = new StringBuilder();
		sql12.append("ALTER TABLE ");
		sql12.append("BookMeta");
		sql12.append(" ADD ");
		sql12.append("mTags");
		sql12.append(" TEXT default ''");
		sql12.append(";");
		
		
		StringBuilder sql13 = new StringBuilder();
		sql13.append("ALTER TABLE ");
		sql13.append("BookMeta");
		sql13.append(" ADD ");
		sql13.append("mSource");
		sql13.append(" TEXT default ''");
		sql13.append(";");
		
		// All thirteen statements run in one try; for example, if mReserve1sid already exists,
		// sql3 throws and sql4 to sql13 are skipped, while the stored version still becomes 10.
		try {
			db.execSQL(sql1.toString());
			db.execSQL(sql2.toString());
			db.execSQL(sql3.toString());
			db.execSQL(sql4.toString());
			db.execSQL(sql5.toString());
			db.execSQL(sql6.toString());
			db.execSQL(sql7.toString());
			db.execSQL(sql8.toString());
			db.execSQL(sql9.toString());
			db.execSQL(sql10.toString());
			db.execSQL(sql11.toString());
			db.execSQL(sql12.toString());
			db.execSQL(sql13.toString());
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}	
	
	
	/**
	 * Creates the BookMark table for databases older than version 8; a failure is only logged.
	 */
	private void upgradeFromToV8(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, DBBookMark.class);
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}
	/**
	 * Creates the WebPage table and then adds mFromWeb to BookMeta; if the create throws, the
	 * column is not added.
	 */
	private void upgradeFromToV9(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append("BookMeta");
		sql.append(" ADD ");
		sql.append("mFromWeb");
		sql.append(" BOOLEAN default 0");
		sql.append(";");

		try {
			TableUtils.createTable(connectionSource, DBWebPage.class);
			db.execSQL(sql.toString());
			
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}

	}

	/**
	 * Closes the helper, then clears the read-record, bookmark, local-book, local-chapter,
	 * local-bookmark and web-page DAO fields so their getters fetch new DAOs.
	 */
	@Override
	public void close() {

		super.close();
		mReadRecordDao = null;
		mBookMarkDao = null;
		mLocalBookDao = null;
		mLocalBookChapterDao = null;
		mLocalBookMarkDao = null;
        mWebPageDao = null;
	}

	/**
	 * Each getter creates its DAO on the first call and returns the cached one afterwards;
	 * RuntimeExceptionDao rethrows SQLExceptions as unchecked exceptions.
	 */
	public RuntimeExceptionDao<DBBookMark, Integer> getBookMarkDao() {
		if (null == mBookMarkDao) {
			mBookMarkDao = getRuntimeExceptionDao(DBBookMark.class);
		}
		return mBookMarkDao;
	}
	
	public RuntimeExceptionDao<DBBookMeta, String> getBookMetaDao() {
		if (null == mBookMetaDao) {
			mBookMetaDao = getRuntimeExceptionDao(DBBookMeta.class);
		}
		return mBookMetaDao;
	}


	public RuntimeExceptionDao<DBCacheJob, String> getCacheDownloadJobDao() {
		if (null == mCacheDownloadJobDao) {
			mCacheDownloadJobDao = getRuntimeExceptionDao(DBCacheJob.class);
		}
		return mCacheDownloadJobDao;
	}

	public RuntimeExceptionDao<DBLocalBookChapter, Integer> getLocalBookChapterDao() {
		if (null == mLocalBookChapterDao) {
			mLocalBookChapterDao = getRuntimeExceptionDao(DBLocalBookChapter.class);
		}
		return mLocalBookChapterDao;
	}
	
	public RuntimeExceptionDao<DBLocalBook, Integer> getLocalBookDao() {
		if (null == mLocalBookDao) {
			mLocalBookDao = getRuntimeExceptionDao(DBLocalBook.class);
		}
		return mLocalBookDao;
	}
	
	public RuntimeExceptionDao<DBLocalBookMark, Integer> getLocalBookMarkDao() {
		if (null == mLocalBookMarkDao) {
			mLocalBookMarkDao = getRuntimeExceptionDao(DBLocalBookMark.class);
		}
		return mLocalBookMarkDao;
	}
	
	public RuntimeExceptionDao<DBReadRecord, String> getReadRecordDao() {
		if (null == mReadRecordDao) {
			mReadRecordDao = getRuntimeExceptionDao(DBReadRecord.class);
		}
		return mReadRecordDao;
	}
	public RuntimeExceptionDao<DBTask, Integer> getTaskDao() {
		if (null == mTaskDao) {
			mTaskDao = getRuntimeExceptionDao(DBTask.class);
		}
		return mTaskDao;
	}

	public RuntimeExceptionDao<DBWebPage, Integer> getWebPageDaoDao() {
		if (null == mWebPageDao) {
			mWebPageDao = getRuntimeExceptionDao(DBWebPage.class);
		}
		return mWebPageDao;
	}

	/**
	 * Opening a readable database runs onCreate or onUpgrade first when the file is missing or
	 * older than the helper's version, so calling this early does the schema work up front.
	 */
	public void load() {
		getReadableDatabase();
	}



	/*
	 * @see
	 * com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android
	 * .database.sqlite.SQLiteDatabase,
	 * com.j256.ormlite.support.ConnectionSource)
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// A new database skips every upgrade step; its tables come from the entity classes as they
		// are now, plus the seeded Task rows.
		LogHelper.debug(LOG_TAG, "create");
		createV1(db, connectionSource);
        //加入多任务
		createV2(db,connectionSource);

	}

	/*
	 * @see
	 * com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android
	 * .database.sqlite.SQLiteDatabase,
	 * com.j256.ormlite.support.ConnectionSource, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		LogHelper.debug(LOG_TAG, "upgrade:" + oldVersion);

		// The steps are cumulative and run in version order, so a database at any older version
		// passes through every later step, starting with the version 2 task table.
		if (oldVersion < 2) {
			createV2(db, connectionSource);
		}
		if (oldVersion < 3) {
			upgradeFromToV3(db, connectionSource);
		}
        if(oldVersion < 4){
        	upgradeFromToV4(db, connectionSource);
        }
        if(oldVersion < 5){
        	upgradeFromToV5(db, connectionSource);
        }
        if(oldVersion < 6){
        	upgradeFromToV6(db, connectionSource);
        }
        if(oldVersion < 7){
        	upgradeFromToV7(db, connectionSource);
        }
        if(oldVersion < 8){
        	// For example, a database at version 7 runs the steps for 8, 9 and 10, and one at
        	// version 10 runs none.
        	upgradeFromToV8(db, connectionSource);
        }
        if(oldVersion < 9){
        	upgradeFromToV9(db, connectionSource);
        }
        if(oldVersion < 10) {
            upgradeFromToV10(db, connectionSource);
        }
	}

}
