/*
 * Holds one cached book page's HTML together with the chapter url it was reached from and the
 * chapter-list url found in it.
 */
package com.zalratec.modal;

/**
 * 缓存的书页HTML
 */
public class CacheNodeHTML extends ModelBase {
    public static final long serialVersionUID = 1;

    /** 页面内容 */
    public String data;
    /** 从哪一章的url进入该页 */
    public String fromcurl;
    /** 页面中找到的章节目录url */
    public String chapterurl;

    public CacheNodeHTML(String data, String fromcurl, String chapterurl) {
        this.data = data;
        this.fromcurl = fromcurl;
        this.chapterurl = chapterurl;
    }
}
