/*
 * Single mutable slot for a DBBookMeta, null until assigned.
 */
package com.zalratec.modal;

/**
 * 书籍简介页的数据
 */
public class BookIntroData {
    public DBBookMeta mBookMeta = null;
}
