/*
 * Holds one downloadable e-book entry. loadFromJson fills the fields with optString and optInt and
 * returns isValid, so the caller learns whether the required fields are present. getName builds a
 * file name of the form name[site]-id.ebook. getReadableName drops the last 23 characters of a
 * longer string. mIsCanceled and mLastDownloadingTs are never filled from JSON.
 */
package com.zalratec.modal;

import app.util.StringUtils;

import org.json.JSONObject;

public class EBookInfo {
    public String mAuthor;
    public String mBid;
    public int mBookUv;
    public String mCategory;
    public String mCoverUrl;
    public String mDescript;
    public String mDownUrl1;
    public String mDownUrl2;
    public String mDownUrl3;
    public String mId;
    public String mIntroUrl;

    public boolean mIsCanceled = false;
    public int mLastDownloadingTs = 0;

    public String mName;
    public String mSite;
    public int mSize;
    public int mUpTime;

    public static String getReadableName(String ebookName) {
        if (!StringUtils.isEmpty(ebookName)) {
            // Example: a 30-character name keeps its first 7 characters. Names of 23 characters or
            // fewer, and null or empty input, come back unchanged.
            if (ebookName.length() > 23) {
                ebookName = ebookName.substring(0, ebookName.length() - 23);
            }

            return ebookName;
        }
        return ebookName;
    }

    public String getName() {
        // Example: name "A", site "s", id "7" gives "A[s]-7.ebook"; a null field appears as the
        // text "null" through string concatenation.
        return this.mName+"["+this.mSite+"]"+"-"+this.mId+".ebook";
    }
    public boolean isValid() {
        // All five of name, author, bid, first download URL and id must be non-empty; the other
        // fields are optional.
        return !StringUtils.isEmpty(this.mName) && !StringUtils.isEmpty(this.mAuthor)
            && !StringUtils.isEmpty(this.mBid) && !StringUtils.isEmpty(this.mDownUrl1)
            && !StringUtils.isEmpty(this.mId);
    }

    public boolean loadFromJson(JSONObject json) {
        if (json == null) {
            return false;
        }

        // Missing keys give the optString or optInt default rather than throwing, so the final
        // isValid call is what rejects incomplete entries.
        this.mId = json.optString("link");
        this.mName = json.optString("name");
        if (!StringUtils.isEmpty(this.mName)) {
            this.mName = this.mName.replaceAll("", "");
            this.mName = this.mName.replaceAll("", "");
        }

        this.mAuthor = json.optString("author");
        this.mCategory = json.optString("category");
        this.mCoverUrl = json.optString("cover_url");
        this.mDescript = json.optString("descript");
        this.mBid = json.optString("");
        this.mIntroUrl = json.optString("intro_url");
        this.mUpTime = json.optInt("uptime");
        this.mBookUv = json.optInt("");
        this.mDownUrl1 = json.optString("durl1");
        this.mDownUrl2 = json.optString("durl2");
        this.mDownUrl3 = json.optString("durl3");
        this.mSize = json.optInt("size");
        this.mSite = json.optString("site");
        if (!StringUtils.isEmpty(this.mSite)) {
            // Removes every hyphen, e.g. "a-b" becomes "ab".
            this.mSite = this.mSite.replaceAll("-", "");
        }

        return isValid();
    }
}
