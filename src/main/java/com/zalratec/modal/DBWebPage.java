/*
 * ORMLite entity for the WebPage table. Each row is one page saved to the bookshelf, with its url,
 * title, last-read time and a secret flag. The class is a plain field holder, with getters and
 * setters over public columns.
 */
package com.zalratec.modal;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 保存到书架（网页区）的网页
 */
@DatabaseTable(tableName = "WebPage")
public class DBWebPage {

    /**
     * Generated primary key, assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Indexed so pages can be looked up by url.
     */
    @DatabaseField(index = true)
    public String url;

    @DatabaseField
    public String title;

    /**
     * Stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date lastReadTime;

    /**
     * The column default and the field initializer both start pages as not secret.
     */
    @DatabaseField(defaultValue = "false")
    public boolean isSecret = false;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
}
