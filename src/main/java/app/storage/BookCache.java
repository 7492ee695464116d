package app.storage;

/**
 * 书籍缓存（章节内容、章节列表、书籍信息）的标记接口，实现见 BookInfoCache
 */
public interface BookCache {
}
