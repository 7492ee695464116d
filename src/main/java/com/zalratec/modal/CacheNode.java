/*
 * Wraps one cached network response held in memory. The type flag tells readers whether to use the
 * text or the byte field.
 */
package com.zalratec.modal;

/**
 * 内存缓存中的一条网络返回：文本 (类型 1) 或字节 (类型 2)
 */
public class CacheNode extends ModelBase {
    public static final long serialVersionUID = 1;

    public static final int CACHE_TYPE_TEXT = 1;
    public static final int CACHE_TYPE_BYTES = 2;

    public String data = null;
    public byte[] byteData = null;
    public int mCacheType;

    /**
     * The only constructor fills the text field and marks the node as text. byteData stays null.
     */
    public CacheNode(String data) {
        this.data = data;
        this.mCacheType = CACHE_TYPE_TEXT;
    }

    public int getCacheType() {
        return mCacheType;
    }
}
