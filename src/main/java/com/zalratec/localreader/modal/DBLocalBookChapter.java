/*
 * ORMLite-mapped row for one chapter of a local book, located by a byte offset and a length inside
 * the book file and numbered by cidx within its book.
 */
package com.zalratec.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地书籍的一章：在文件中的起始位置和长度（字节）
 */
@DatabaseTable(tableName = "LocalBookChapter")
public class DBLocalBookChapter {

    /**
     * Row key assigned by ORMLite on insert.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Indexed so that all chapters of one book can be fetched by its bid.
     */
    @DatabaseField(index = true)
    public int bid;

    @DatabaseField(defaultValue = "0")
    public int cidx;

    @DatabaseField
    public String title;

    /**
     * A long, so offsets beyond the int range fit.
     */
    @DatabaseField(defaultValue = "0")
    public long startOffset;

    @DatabaseField(defaultValue = "0")
    public long length;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
