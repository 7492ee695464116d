/*
 * Generic key-value cache contract. CacheType names the eviction order an implementation follows.
 */
package com.utils.cache;

/**
 * 缓存接口
 *
 * @param <K> 键
 * @param <V> 值
 */
public interface Cacher<K, V> {

    /** 淘汰顺序：LRUCache 按访问顺序，FIFOCache 按插入顺序 */
    enum CacheType {
        LRUCache,
        FIFOCache
    }

    V get(K key);

    boolean contains(K key);

    void put(K key, V value);

    void remove(K key);
}
