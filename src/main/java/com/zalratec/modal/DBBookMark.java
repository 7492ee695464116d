/*
 * ORMLite entity for the BookMark table. It records a bookmark's book id, chapter index, title,
 * excerpt, character offset, progress and creation time. save writes the object through the
 * app-wide database helper's bookmark DAO with createOrUpdate, so the same object can be saved
 * repeatedly. isValid is the check for a missing book id; save itself does not call it.
 */
package com.zalratec.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import app.util.StringUtils;

import java.util.Date;

/**
 * 在线书籍的书签，按 bid 查询，按 addtimestamp 排序
 */
@DatabaseTable(tableName = "BookMark")
public class DBBookMark {

    /**
     * Generated key. createOrUpdate inserts a mark whose mid is not yet in the table and updates
     * the row otherwise.
     */
    @DatabaseField(generatedId = true)
    public int mid;

    /**
     * Indexed because bookmarks are looked up by book id.
     */
    @DatabaseField(index = true)
    public String bid;

    /**
     * The column default of 0 applies to rows that lack a value.
     */
    @DatabaseField(defaultValue = "0")
    public int cidx;

    /** 章节标题 */
    @DatabaseField
    public String title;

    /** 书签处的文字 */
    @DatabaseField
    public String content;

    /** 在章节中的字符位置 */
    @DatabaseField(defaultValue = "0")
    public int startOffset;

    /**
     * Reading progress stored as a double, with a column default of 0.
     */
    @DatabaseField(defaultValue = "0")
    public double progress;

    /**
     * DATE_LONG stores the Date as epoch milliseconds in a long column, which keeps ordering by
     * this column numeric.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date addtimestamp;

    public int getMid() {
        return mid;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public int getCidx() {
        return cidx;
    }

    public void setCidx(int cidx) {
        this.cidx = cidx;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public Date getAddtimestamp() {
        return addtimestamp;
    }

    public void setAddtimestamp(Date addtimestamp) {
        this.addtimestamp = addtimestamp;
    }

    /** 没有书籍id的书签不保存 */
    public boolean isValid() {
        // A null or empty bid both count as invalid.
        return !StringUtils.isEmpty(bid);
    }

    /**
     * Uses the application context, so saving does not depend on an activity. The DAO decides
     * between insert and update by mid.
     */
    public void save() {
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMarkDao()
            .createOrUpdate(this);
    }
}
