/*
 * Holds a list of suggested books, each with an id, a source info string, name, author, category,
 * cover, status and description. getSize tolerates a missing list, but get and getBookList do not
 * check it, so setBookList must come before get.
 */
package com.zalratec.modal;

import java.util.ArrayList;
import java.util.List;

public class SuggestBooks {

	public static class SuggestBook {
		public String mId = null;
		public String mName = null;
		public String mAuthor = null;
		public String mClazz = null;
		public String mCover = null;
		public int mStatus = 0;
		public String mDesc = null;
		/**
		 * Defaults to "" rather than null, unlike the other strings.
		 */
		public String mSrcInfo = "";
		
		public String getAuthor() {
			return mAuthor;
		}
		
		public String getClazz() {
			return mClazz;
		}
		
		public String getCover() {
			return mCover;
		}
		
		public String getDesc() {
			return mDesc;
		}
		
		public String getId() {
			return mId;
		}
		
		
		public String getName() {
			return mName;
		}
		
		public String getSrcInfo() {
			return mSrcInfo;
		}

		public int getStatus() {
			return mStatus;
		}
		
		/**
		 * A book counts only when both name and id are set; the other fields may stay null.
		 */
		public boolean isValid() {
			return mName != null && mId != null;
		}
		
		public void setAuthor(String mAuthor) {
			this.mAuthor = mAuthor;
		}
		
		public void setClazz(String mClazz) {
			this.mClazz = mClazz;
		}
		
		public void setCover(String mCover) {
			this.mCover = mCover;
		}
		
		public void setDesc(String mDesc) {
			this.mDesc = mDesc;
		}
		
		/**
		 * The id and its source info are always set together.
		 */
		public void setId(String mId, String srcInfo) {
			this.mId = mId;
			this.mSrcInfo = srcInfo;
		}
		
		
		public void setName(String mName) {
			this.mName = mName;
		}
		
		public void setStatus(int mStatus) {
			this.mStatus = mStatus;
		}
	}
	public ArrayList<SuggestBook> mBooks = null;

	public SuggestBook get(int i) {
		return mBooks.get(i);
	}
	public List<SuggestBook> getBookList() {
		return mBooks;
	}

	public int getSize() {
		if (mBooks == null) {
			return 0;
		}
		return mBooks.size();
	}

	public void setBookList(ArrayList<SuggestBook> books) {
		// Stores the caller's list itself, so later changes to it show through here.
		mBooks = books;
	}
}
