/*
 * Tracks the book being read: its id and source info, a read record looked up lazily, and a
 * BookInfo holding the metadata and chapter list. setCurReadBook clears everything and starts a
 * new book. The getters then fill in missing parts from BookCacheManager or BookshelfManager, and
 * the update methods accept data only when its id matches mCurBookId.
 */
package com.zalratec.modal;

import com.zalratec.modal.Book.BookInfo;
import com.zalratec.modal.Book.ChapterList;

import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.util.StringUtils;
import app.log.LogHelper;
import app.common.DeviceInfo;

public class UserInfo {

	public static final String LOG_TAG = UserInfo.class.getName();
	public DBReadRecord mReadRecord;
	
	public Book.BookInfo mCurReadBook;
	public String mCurBookId;
	public String mCurSrcInfo;
	public UserInfo() {
		reset();
	}
	
	public BookInfo getBookInfo() {
		return mCurReadBook;
	}
	
	public DBBookMeta getBookMeta() {
		// When the metadata is missing, it is loaded from the cache by id. That can still leave
		// mCurReadBook's meta null if the cache has nothing, which the caller gets back as null.
		if (!isBookMetaValid()) {
			if (StringUtils.isEmpty(mCurBookId))
				return null;
			DBBookMeta meta = BookCacheManager.getInstance().getBookMeta(mCurBookId);
			if (meta != null)
				updateBookMeta(meta);
			if (mCurReadBook == null)
				return null;
		}
		return mCurReadBook.mBookMeta;
	}
	
	public ChapterList getChapterList() {
		if (!isChapterListValid()) {
			return null;
		}
		return mCurReadBook.mChapterList;
	}
	
	public DBReadRecord getReadRecord() {
		if (mCurBookId == null) {
			return null;
		}
		// A found record is cached; a failed lookup stays null and is retried on the next call.
		if (mReadRecord == null) {
			mReadRecord = BookshelfManager.getInstance().findRecord(mCurBookId, mCurSrcInfo);
		}
		if (mReadRecord == null) {
			LogHelper.info(LOG_TAG, "get reader record failed, bookId="+mCurBookId);
		}
		return mReadRecord;
	}
	
	
	public boolean isBookMetaValid() {
		return mCurReadBook != null && mCurReadBook.mBookMeta != null
				&& mCurReadBook.mBookMeta.getId() != null;
	}
	
	public boolean isChapterListMatchNewest() {
		// Treated as up to date when either part is missing or the last chapter title is null.
		// This reads DeviceInfo.userInfo's book.
		if (!isChapterListValid() || !isBookMetaValid())
			return true;
		if (DeviceInfo.userInfo.mCurReadBook.mChapterList.lastChapterTitle() == null) return true;
		return DeviceInfo.userInfo.mCurReadBook.mChapterList.lastChapterTitle()
				.equals(DeviceInfo.userInfo.mCurReadBook.mBookMeta.getSiteLastChapter());
	}

	public boolean isChapterListValid() {
		return mCurReadBook != null && mCurReadBook.mChapterList != null
				&& mCurReadBook.mChapterList.size() != 0;
	}
	
	public void reset() {
		mCurBookId = null;
		mCurSrcInfo = null;
		mReadRecord = null;
		mCurReadBook = null;
	}

	public void setBookInfo(BookInfo book) {
		mCurReadBook = book;
	}
	
	
	public void setCurReadBook(String bookId, String srcInfo) {
		// Clearing first drops the previous book's record and BookInfo, so nothing from the old
		// book leaks into the new one.
		reset();
		mCurBookId = bookId;
		mCurSrcInfo = srcInfo;
		mReadRecord = BookshelfManager.getInstance().findRecord(mCurBookId, mCurSrcInfo);
	}

	public boolean updateBookInfo(final BookInfo book) {
		// book.mBookMeta must be non-null; a book for a different id is rejected and false is
		// returned.
		if (book != null && book.mBookMeta.getId().equals(mCurBookId)) {
			mCurReadBook = book;
			return true;
		}
		return false;
	}
	

	public void updateBookMeta(DBBookMeta meta) {
		// mCurBookId must be non-null here. A matching meta creates an empty BookInfo if none
		// exists yet.
		if (meta != null && mCurBookId.equals(meta.getId())) {
			if (mCurReadBook == null) {
				mCurReadBook = new BookInfo();
			}
			mCurReadBook.mBookMeta = meta;
		}
	}
}
