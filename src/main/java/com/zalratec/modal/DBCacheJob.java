/*
 * Persists, in the CacheJob table, a job that downloads a book's chapters from a start offset, and
 * tracks its state through a status value. Each status change is saved immediately. run marks the
 * job RUNNING and hands it to CacheDownloadWorker. prepare builds the queue of chapters that still
 * lack content and sets total and downloaded from it. downloadJobPlus then advances the count. The
 * queue, notifier and network type are in-memory only, so mNetType must be set through
 * checkValidAndSetNetType before isContinue or prepare can succeed.
 */
package com.zalratec.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import app.common2.TimeUtil;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheDownloadWorker;
import app.log.LogHelper;

import java.util.LinkedList;

@DatabaseTable(tableName = "CacheJob")
public class DBCacheJob extends CacheDownloadJob {
	public static final String LOG_TAG = DBCacheJob.class.getName();
	@DatabaseField(defaultValue = "0")
	public int timestamp;
	@DatabaseField(defaultValue = "0")
	public int downloaded;
	@DatabaseField(defaultValue = "false")
	public boolean ignoreNet;
	@DatabaseField(defaultValue = "0")
	public int start;
	@DatabaseField(defaultValue = "" + 1)
	public int status;
	@DatabaseField(defaultValue = "0")
	public int total;
	@DatabaseField(id = true)
	public String id;
	@DatabaseField(defaultValue = "0")
	public int type;
	@DatabaseField(defaultValue = "")
	public String mSrcInfo;

	/**
	 * Chapters still to download; null until prepare fills it, and reset to null if prepare is
	 * aborted midway.
	 */
	public LinkedList<Book.ChapterMeta> mCmetas = null;
	public CacheJob.NotifyJobFinish mJobFinishNotifier = null;
	public CacheJob.NetType mNetType = CacheJob.NetType.NONE;

	public DBCacheJob() {
		downloaded = 0;
		ignoreNet = false;
		start = 0;
		status = CacheJob.Status.WAITING.getValue();
		total = 0;
		type = 0;
		mSrcInfo = "";
	}

	public static DBCacheJob createCacheDownloadJob(String id, String srcInfo, int start, boolean ignoreNet) {
		return createCacheDownloadJob(id, srcInfo, start, ignoreNet, 0);
	}

	public static DBCacheJob createCacheDownloadJob(String id, String srcInfo, int start,
			boolean ignoreNet, int type) {
		DBCacheJob job = new DBCacheJob();
		job.id = id;
		job.mSrcInfo = srcInfo;
		job.start = start;
		job.status = CacheJob.Status.WAITING.getValue();
		job.ignoreNet = ignoreNet;
		job.type = type;
		return job;
	}

	private void save() {
		OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getCacheDownloadJobDao()
			.createOrUpdate(this);
	}

	@Override
	public boolean checkValidAndSetNetType(CacheJob.NetType netType) {
		mNetType = netType;
		return isNetAvalid();
	}

	/**
	 * Only marks the job DELETED and saves it; deleteJob removes the row.
	 */
	@Override
	public void delete() {
		setStatus(CacheJob.Status.DELETED);
	}

	@Override
	public void deleteJob() {
		// An exception from the row delete is logged and swallowed, which also skips onFinish.
		try {
			OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getCacheDownloadJobDao()
				.deleteById(id);
			onFinish();
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void downloadJobPlus() {
		downloaded++;
		// Saves at downloaded 1, 31, 61 and so on, so the stored count can trail the real one by
		// up to 29.
		if (downloaded % 30 == 1) {
			save();
		}
	}

	@Override
	public void finish() {
		if (mJobFinishNotifier != null) {
			mJobFinishNotifier.notifyJobFinish();
		}
	}

	@Override
	public LinkedList<Book.ChapterMeta> getCmetas() {
		return mCmetas;
	}

	public int getDownloaded() {
		return downloaded;
	}

	@Override
	public String getKey() {
		return id;
	}

	@Override
	public CacheJob.Priority getPriority() {
		return CacheJob.Priority.HIGH;
	}

	@Override
	public int getProgress() {
		// Reports 0 before the queue exists, 10 once it is ready, then 10 plus the done share of
		// 90. For example, 50 of 200 gives 10 + 22 = 32.
		if (downloaded != 0) {
			return 10 + (int) (downloaded / (float) total * 90);
		}
		return mCmetas == null ? 0 : 10;
	}

	@Override
	public String getSrcInfo() {
		return mSrcInfo;
	}

	@Override
	public CacheJob.Status getStatus() {
		return CacheJob.Status.valueOf(status);
	}

	public int getTotal() {
		return total;
	}

	/**
	 * @return 任务仍然需要继续。用户没有暂停
	 */
	@Override
	public boolean isContinue() {
		return isNetAvalid() && status == CacheJob.Status.RUNNING.getValue();
	}

	@Override
	public boolean isNetAvalid() {
		// Needs some network, and then either WIFI or ignoreNet.
		return mNetType != CacheJob.NetType.NONE && (mNetType == CacheJob.NetType.WIFI || ignoreNet);
	}

	@Override
	public boolean isSucThreshold() {
		// True when at most a tenth of the chapters remain, using integer division. For example,
		// total 95 and downloaded 86 leaves 9, which is at most 9.
		return total - downloaded <= total / 10;
	}

	/**
	 * Puts the book on the shelf if needed, then marks its read record with cache start 0 and
	 * cache status 1.
	 */
	public void onAdded() {
		if (!BookshelfManager.getInstance().hasRecord(id)) {
			BookshelfManager.getInstance().addToBookshelf(id, mSrcInfo);
		}

		DBReadRecord rec = BookshelfManager.getInstance().findRecord(id, mSrcInfo);
		rec.updateCacheStart(0);
		rec.updateCacheStatus(1);
	}

	public void onFinish() {
		DBReadRecord rec = BookshelfManager.getInstance().findRecord(id, mSrcInfo);
		rec.updateCacheStatus(2);
	}

	@Override
	public void pause() {
		updateTimestamp();
		setStatus(CacheJob.Status.PAUSE);
	}

	@Override
	public boolean prepare() {
		if (!isContinue()) {
			return false;
		}

		// 章节列表已准备好时直接返回
		if (mCmetas != null && mCmetas.size() != 0) {
			return true;
		}

		Book.BookInfo book;
		// A non-zero type builds the book info once, then resets type to 0 and saves, so later
		// calls take the getBookInfo path.
		if (type == 0) {
			book = BookCacheManager.getInstance().getBookInfo(id, mSrcInfo, true);
		} else {
			book = BookCacheManager.getInstance().buildBookInfo(id, mSrcInfo);
			type = 0;
			save();
		}

		// book为null或者ChapterList为空时直接退出
		if (book == null || book.isChapterListEmpty()) {
			return false;
		}

		// 更新数据库中的这一条记录
		DBReadRecord rec = BookshelfManager.getInstance().findRecord(id, mSrcInfo);
		rec.updateCacheStart(start);
		rec.updateCacheChn(book.mChapterList.size());
		Book.ChapterList cl = book.mChapterList;
		rec.updateCacheLastTitle(cl.getChapter(cl.size() - 1).title);
		rec.updateCacheStatus(1);

		// 把还没有缓存内容的章节加入待下载列表
		total = book.mChapterList.size() - start;
		mCmetas = new LinkedList<Book.ChapterMeta>();
		for (int i = 0; i < total; ++i) {
			if (status != CacheJob.Status.RUNNING.getValue()) {
				mCmetas = null;
				return false;
			}

			int cur = start + i;
			Book.ChapterMeta cm = book.mChapterList.getChapter(cur);

			if (!BookCacheManager.getInstance().hasChapterContent(id, cm.id)) {
				mCmetas.offer(cm);
			}
		}

		// Chapters already cached count as downloaded: total 100 with 70 queued gives 30.
		downloaded = total - mCmetas.size();
		save();
		return true;
	}

	@Override
	public void restart() {
		setStatus(CacheJob.Status.WAITING);
	}

	@Override
	public void run() {
		// The RUNNING status is saved before the job goes to the worker.
		setStatus(CacheJob.Status.RUNNING);
		save();
		CacheDownloadWorker.getInstance().setJob(this);
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	@Override
	public void setFinishNotify(CacheJob.NotifyJobFinish njf) {
		mJobFinishNotifier = njf;
	}

	public void setIsIgnoreNet(boolean ignore) {
		ignoreNet = ignore;
	}

	@Override
	public void setStatus(CacheJob.Status _status) {
		// Every status change is written to the database at once.
		status = _status.getValue();
		save();
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void updateTimestamp() {
		// Not saved here; pause and waiting persist it through the setStatus call that follows.
		timestamp = TimeUtil.getCurrentSeconds();
	}

	@Override
	public void waiting() {
		updateTimestamp();
		setStatus(CacheJob.Status.WAITING);
	}

}
