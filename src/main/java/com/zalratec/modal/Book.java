/*
 * Plain data holders for online books: a book's metadata plus its chapter list, entries from
 * search or category lists, the chapter list itself, single chapter entries and fetched chapter
 * text. mergeFromNewest holds the only real logic, folding a freshly fetched BookInfo into a
 * cached one. It either appends an incremental tail of chapters or replaces the whole list. Each
 * holder estimates its memory footprint as two bytes per character plus a fixed 32, and
 * ChapterList keeps a running total that has to be maintained whenever mChapters changes.
 */
package com.zalratec.modal;

import app.util.StringUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

/**
 * 在线书籍的数据模型：书籍信息（元数据 + 目录）、搜索列表中的书、目录、章节和章节内容
 */
public class Book {

    /**
     * 一本书：元数据和章节目录
     */
    public static class BookInfo extends ModelBase {
        public static final long serialVersionUID = 1;

        public DBBookMeta mBookMeta = null;
        public ChapterList mChapterList = new ChapterList();

        public boolean isChapterListEmpty() {
            return mChapterList == null || mChapterList.size() == 0;
        }

        /**
         * 合并新获取的书籍信息。元数据取新的；目录在新目录只有最新章节时接在已有目录之后
         * （从已有目录中与新目录第一章序号相同的位置起替换），否则整个替换。
         */
        public void mergeFromNewest(BookInfo newest) {
            // A null update is ignored entirely. A null mBookMeta in the update keeps the current
            // metadata.
            if (newest == null) {
                return;
            }
            if (newest.mBookMeta != null) {
                mBookMeta = newest.mBookMeta;
            }
            ChapterList newList = newest.mChapterList;
            // Returning here also skips setCreateTime, so an update that carries only metadata
            // keeps the old creation time.
            if (newList == null) {
                return;
            }
            // The incremental merge runs only when there is an existing list to merge into. With
            // an empty current list, even an only-newest list replaces it outright.
            if (newList.isOnlyNewest() && !isChapterListEmpty()) {
                ChapterList list = mChapterList;
                if (newList.size() != 0) {
                    String firstCidx = newList.getChapter(0).cidx;
                    // Finds the first existing chapter whose cidx matches the update's first
                    // chapter. Example: existing cidx 1..10 and update 9, 10, 11 give cut 8, which
                    // keeps 1..8 and appends the update for 11 chapters in total. An empty cidx or
                    // no match leaves cut at -1, and the update is then appended after all
                    // existing chapters.
                    int cut = -1;
                    for (int i = 0; i < list.mChapters.size(); i++) {
                        if (!StringUtils.isEmpty(firstCidx) && firstCidx.equals(list.mChapters.get(i).cidx)) {
                            cut = i;
                            break;
                        }
                    }
                    if (cut != -1) {
                        // subList is a view, so it is copied into a new list before it replaces
                        // mChapters, and then the size estimate is recomputed from scratch.
                        ArrayList<ChapterMeta> kept = new ArrayList<ChapterMeta>(list.mChapters.subList(0, cut));
                        list.mChapters = kept;
                        list.recountMemSize();
                    }
                    for (ChapterMeta cm : newList.mChapters) {
                        list.mChapters.add(cm);
                        // Each appended chapter adds its own estimate, which keeps mMemSize in
                        // step with the list.
                        list.chapterListMemSizePlus(cm);
                    }
                }
                // The reading chapter is always taken from the update, even when it is -1. The
                // last-chapter markers are taken only when they are non-empty.
                list.setReadingChn(newList.getReadingChn());
                if (!StringUtils.isEmpty(newList.getLastChapterIndex())) {
                    list.setLastChapterIndex(newList.getLastChapterIndex());
                }
                if (!StringUtils.isEmpty(newList.getLastChapterURLId())) {
                    list.setLastChapterURLId(newList.getLastChapterURLId());
                }
                list.setNeedSort(newList.isNeedSort());
                list.setCreateTime(newList.getCreateTime());
            } else {
                // Replaced by reference, so the update's list object becomes this book's list.
                mChapterList = newList;
            }
            setCreateTime(newest.getCreateTime());
        }
    }

    /**
     * 搜索、分类列表中的一本书
     */
    public static class BookMeta {
        public String mId = null;
        public String mSrcInfo = "";

        public String name = null;
        public String author = null;
        public String description = null;
        public String classify = null;
        public String cover = null;
        public String lastChapter = null;
        /** 0 = 连载, 其它 = 完结 */
        public int status = 0;
        /** 来源数 */
        public int scount = 0;
        /** 章节数 */
        public int chn = 0;

        public String getId() {
            return mId;
        }

        public String getSrcInfo() {
            return mSrcInfo;
        }

        /**
         * The id and source info are set together because a book is identified by both.
         */
        public void setId(String id, String srcInfo) {
            this.mId = id;
            this.mSrcInfo = srcInfo;
        }
    }

    /**
     * 章节目录
     */
    public static class ChapterList extends ModelBase {
        public static final long serialVersionUID = 1;

        /**
         * mergeFromNewest changes this list in place. Any direct change here must be followed by
         * chapterListMemSizePlus or recountMemSize.
         */
        public ArrayList<ChapterMeta> mChapters = new ArrayList<ChapterMeta>();

        /** 服务器给出的最新章节序号 / 最新章节url id，用于只请求新章节 */
        public String mLastChapterIndex = "";
        public String mLastChapterURLId = "";

        /** 服务器定位到的正在阅读章节，-1 = 无 */
        public int mReadingChn = -1;

        /** 只包含最新的章节（接在已有目录之后） */
        public boolean mOnlyNewest = false;

        public boolean mNeedSort = false;

        /** 估算的内存占用（字节） */
        public int mMemSize = 0;

        public int size() {
            return mChapters.size();
        }

        /** null past either end (the reader's preload window runs past the last chapter) */
        public ChapterMeta getChapter(int index) {
            if (index < 0 || index >= mChapters.size()) {
                return null;
            }
            return mChapters.get(index);
        }

        public ChapterMeta lastChapter() {
            if (mChapters.isEmpty()) {
                return null;
            }
            return mChapters.get(mChapters.size() - 1);
        }

        /** 最后一章的序号，目录为空时为 "" */
        public String lastChapterCidx() {
            ChapterMeta last = lastChapter();
            // Also returns "" when the last chapter's cidx is null.
            return last == null || last.cidx == null ? "" : last.cidx;
        }

        /** 最后一章的标题，目录为空时为 null */
        public String lastChapterTitle() {
            ChapterMeta last = lastChapter();
            return last == null ? null : last.title;
        }

        public String getLastChapterIndex() {
            return mLastChapterIndex;
        }

        public void setLastChapterIndex(String index) {
            mLastChapterIndex = index;
        }

        public String getLastChapterURLId() {
            return mLastChapterURLId;
        }

        public void setLastChapterURLId(String id) {
            mLastChapterURLId = id;
        }

        public int getReadingChn() {
            return mReadingChn;
        }

        public void setReadingChn(int chn) {
            mReadingChn = chn;
        }

        public boolean isOnlyNewest() {
            return mOnlyNewest;
        }

        public void setOnlyNewest(boolean onlyNewest) {
            mOnlyNewest = onlyNewest;
        }

        public boolean isNeedSort() {
            return mNeedSort;
        }

        public void setNeedSort(boolean needSort) {
            mNeedSort = needSort;
        }

        /**
         * Incremental counterpart of recountMemSize, for a single appended chapter.
         */
        public void chapterListMemSizePlus(ChapterMeta cm) {
            mMemSize += cm.getMemSize();
        }

        public void recountMemSize() {
            mMemSize = 0;
            for (ChapterMeta cm : mChapters) {
                mMemSize += cm.getMemSize();
            }
        }

        public int getChapterListMemSize() {
            return mMemSize;
        }
    }

    /**
     * 目录中的一章
     */
    public static class ChapterMeta implements Serializable {
        public static final long serialVersionUID = 1;

        public String id = "";
        public String cidx = "";
        public String title = "";
        public String url = "";

        /** 章节url的主机名，解析不了时为 "" */
        public String getHost() {
            if (StringUtils.isEmpty(url)) {
                return "";
            }
            try {
                // The url is trimmed before parsing. A relative url, or one without an authority,
                // yields a null host, and a malformed one throws; both cases map to "".
                String host = new URI(url.trim()).getHost();
                return host == null ? "" : host;
            } catch (Exception e) {
                return "";
            }
        }

        public int getMemSize() {
            // Two bytes per character plus 32 fixed. Example: id "12", cidx "3", title "Ch 3" and
            // a 20-character url give 2 * (2 + 1 + 4 + 20) + 32 = 86.
            return 2 * (len(id) + len(cidx) + len(title) + len(url)) + 32;
        }

        public static int len(String s) {
            // A null string counts as zero length.
            return s == null ? 0 : s.length();
        }
    }

    /**
     * 章节内容
     */
    public static class ChapterContent extends ModelBase {
        public static final long serialVersionUID = 1;

        /** 正文少于这个字数视为无效（错误页、防盗链页等） */
        public static final int MIN_CONTENT_LENGTH = 50;

        public String mCid = null;
        public String mTitle = null;
        public String mContent = null;

        public String getContent() {
            return mContent;
        }

        /**
         * @return 1 = 有效, -1 = 没有内容, 0 = 内容太短
         */
        public int getContentValid() {
            if (mContent == null) {
                return -1;
            }
            // Whitespace is trimmed first, so an empty or blank body gives 0, not -1. With the
            // limit of 50, a body with 49 characters left after trimming still gives 0.
            if (mContent.trim().length() < MIN_CONTENT_LENGTH) {
                return 0;
            }
            return 1;
        }

        public boolean isContentValid() {
            return getContentValid() == 1;
        }

        public int getChapterContentMemSize() {
            return 2 * (ChapterMeta.len(mCid) + ChapterMeta.len(mTitle) + ChapterMeta.len(mContent)) + 32;
        }
    }
}
