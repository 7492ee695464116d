/*
 * ORMLite-mapped bookmark row that points at a character position inside one chapter of a local
 * book, together with a text snippet and the overall progress.
 */
package com.zalratec.localreader.modal;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 本地书籍的书签，按 bid 查询，按 addtimestamp 排序
 */
@DatabaseTable(tableName = "LocalBookMark")
public class DBLocalBookMark {

    /**
     * Generated by ORMLite on insert; zero before that.
     */
    @DatabaseField(generatedId = true)
    public int mid;

    /**
     * Indexed to support the per-book lookup.
     */
    @DatabaseField(index = true)
    public int bid;

    @DatabaseField(defaultValue = "0")
    public int cidx;

    /** 在章节中的字符位置 */
    @DatabaseField(defaultValue = "0")
    public int startOffset;

    /** 书签处的文字 */
    @DatabaseField
    public String content;

    /**
     * Defaults to 0; no range is enforced here.
     */
    @DatabaseField(defaultValue = "0")
    public double progress;

    /**
     * Stored as epoch milliseconds, which keeps ordering by this column numeric.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date addtimestamp;

    public int getMid() {
        return mid;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getCidx() {
        return cidx;
    }

    public void setCidx(int cidx) {
        this.cidx = cidx;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * An int, unlike the long byte offsets of chapters, because it counts characters within a
     * single chapter.
     */
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
}
