/*
 * ORMLite-mapped row for one imported local book, holding its file path, encoding,
 * chapter-splitting state and reading position. The Java field initialisers repeat the column
 * defaults, so a newly constructed object matches a row inserted with defaults. copyBook refreshes
 * an in-memory instance from another loaded row.
 */
package com.zalratec.localreader.modal;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 导入的本地书籍（txt），章节拆分的结果存在 LocalBookChapter 表
 */
@DatabaseTable(tableName = "LocalBook")
public class DBLocalBook {

    /**
     * Assigned by ORMLite when the row is created; it is zero on an object that has not been
     * inserted.
     */
    @DatabaseField(generatedId = true)
    public int bid;

    @DatabaseField
    public String bname;

    /**
     * Indexed column, so queries that filter on the path avoid a full scan.
     */
    @DatabaseField(index = true)
    public String bookPath;

    /**
     * Stored as a long epoch-millisecond value rather than as text; null unless set.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date lastReadTime;

    @DatabaseField(defaultValue = "false")
    public boolean isSecret = false;

    /** 来源分组（压缩包的文件名），一个压缩包里导入的书同组 */
    @DatabaseField(defaultValue = "")
    public String gsrc = "";

    /** 正在阅读的章节，-1 = 还没打开过 */
    @DatabaseField(defaultValue = "-1")
    public int chapterIndex = -1;

    /** 章节拆分方式：0 = 按标题, 1 = 按固定长度 */
    @DatabaseField(defaultValue = "0")
    public int chapterType = 0;

    /**
     * Has no default and stays null until set.
     */
    @DatabaseField
    public String charset;

    /** 导入状态：0 = 拆分完成, 1 = 只拆分了一部分, 2 = 已登记未拆分 */
    @DatabaseField(defaultValue = "0")
    public int importStatus = 0;

    @DatabaseField(defaultValue = "0")
    public int pageIndex = 0;

    @DatabaseField(defaultValue = "0")
    public double progress = 0;

    @DatabaseField(defaultValue = "0")
    public int totalChapter = 0;

    /** 用数据库中新读出的一行覆盖本对象的所有字段 */
    public void copyBook(DBLocalBook book) {
        // A null source leaves every field unchanged.
        if (book == null) {
            return;
        }
        // bid is copied too, so afterwards this object identifies the source row. The Date
        // reference is shared, not cloned.
        bid = book.bid;
        bname = book.bname;
        bookPath = book.bookPath;
        lastReadTime = book.lastReadTime;
        isSecret = book.isSecret;
        gsrc = book.gsrc;
        chapterIndex = book.chapterIndex;
        chapterType = book.chapterType;
        charset = book.charset;
        importStatus = book.importStatus;
        pageIndex = book.pageIndex;
        progress = book.progress;
        totalChapter = book.totalChapter;
    }

    public int getBid() {
        return bid;
    }

    public String getBname() {
        return bname;
    }

    public void setBname(String bname) {
        this.bname = bname;
    }

    public String getBookPath() {
        return bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public Date getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public boolean isSecret() {
        return isSecret;
    }

    public void setSecret(boolean secret) {
        this.isSecret = secret;
    }

    /**
     * Writes gsrc, the source group field.
     */
    public void setGroup(String group) {
        this.gsrc = group;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getChapterType() {
        return chapterType;
    }

    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(int importStatus) {
        this.importStatus = importStatus;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getTotalChapter() {
        return totalChapter;
    }

    public void setTotalChapter(int totalChapter) {
        this.totalChapter = totalChapter;
    }
}
