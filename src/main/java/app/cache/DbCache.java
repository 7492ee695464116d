/*
 * Keeps an in-memory map of database-backed entries, filled once from a query when the cache is
 * built, and passes each put and removal on to the entry's own save and delete calls. The public
 * get, put and remove take the write lock and delegate to the Internal methods, which assume the
 * caller holds it; contains takes only the read lock. The map's iteration order decides which
 * entry putInternal evicts once size reaches maxSize: access order for LRUCache, insertion order
 * otherwise. The size field is counted by hand alongside the map.
 */
package app.cache;

import app.log.LogHelper;

import com.j256.ormlite.stmt.QueryBuilder;
import com.utils.cache.Cacher;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DbCache<K, V extends DbCache.CacheEntry> implements Cacher<K, V> {

   /**
    * Access-ordered when cacheType is LRUCache, so each read moves an entry to the end and the
    * first entry is the least recently used one.
    */
   public LinkedHashMap<K, V> map;

   public int maxSize;

   /**
    * Kept separately from map.size(): load resets it, replaceEntry decrements it only when it
    * removed something, and putInternal increments it after every put.
    */
   public int size;

   public static final String TAG = "d.d.g.a";

   public ReadWriteLock lock;

   public Cacher.CacheType cacheType;

   public DbCache(QueryBuilder<V, ?> qb, Cacher.CacheType cacheType, int maxSize) {
      this.maxSize = maxSize;
      this.lock = new ReentrantReadWriteLock();
      this.cacheType = cacheType;
      if (this.cacheType == CacheType.LRUCache) {
         this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
      } else {
         this.map = new LinkedHashMap<K, V>(0, 0.75f, false);
      }
      try {
         // A failed query is only logged, so construction still succeeds with an empty map.
         load(qb.query());
      } catch (SQLException e) {
         LogHelper.error(TAG, e.getMessage());
      }
   }

   public V get(K key) {
      try {
         // The write lock is needed even for a read, because in access order map.get reorders the
         // map and updateTs changes the entry.
         lock.writeLock().lock();
         return getInternal(key);
      } finally {
         lock.writeLock().unlock();
      }
   }

   public V getInternal(K key) {
      if (key == null) {
         throw new NullPointerException("key == null");
      }
      V value = map.get(key);
      if (value != null) {
         value.updateTs();
      }
      return value;
   }

   public boolean contains(K key) {
      try {
         lock.readLock().lock();
         return map.containsKey(key);
      }
      finally {
         lock.readLock().unlock();
      }
   }

   public void remove(K key) {
      try {
         lock.writeLock().lock();
         removeInternal(key);
      } finally {
         lock.writeLock().unlock();
      }
   }

   public void removeInternal(K key) {
      if (key == null) {
         throw new NullPointerException("null");
      }
      V oldValue = map.get(key);
      // For an absent key oldValue is null, so replaceEntry skips the removal, the delete and the
      // decrement.
      replaceEntry(key, oldValue, null);
   }

   public void load(List<V> values) {

      if (values == null)
         return;

      LogHelper.debug(TAG, "load count:" + values.size());
      // This is only logged: every value is still loaded, so the cache can start above maxSize,
      // and putInternal then evicts one entry per new key.
      if (maxSize < values.size())
         LogHelper.error(TAG, "max is less than load count.");
      map.clear();
      for (V value : values) {
         // Each entry is keyed by its own getKey(); with duplicate keys the later value wins, and
         // size counts the deduplicated map.
         K key = (K) value.getKey();
         map.put(key, value);
      }
      size = map.size();
      LogHelper.info("DBCacher", "load succ!");
   }

   public void replaceEntry(K key, V oldValue, V newValue) {
      // Removal from the cache also deletes the entry from storage through delete().
      if (key != null && oldValue != null) {
         map.remove(key);
         oldValue.delete();
         this.size--;
      }
      onReplaced(key, oldValue, newValue);
   }

   public void onReplaced(K key, V oldValue, V newValue) {
      throw null;
   }

   public void putInternal(K key, V value) {
      if (key == null || value == null) {
         throw new NullPointerException("null");
      }
      V old = map.get(key);
      // An existing key is removed and deleted first, then saved and reinserted, so it moves to
      // the end of the iteration order.
      if (old != null) {
         replaceEntry(key, old, value);
      } else {
         // 是否已经到了缓存最大值，是的话需要删除最先的一个实体
         if (this.size >= maxSize && !map.isEmpty()) {
            Iterator<java.util.Map.Entry<K, V>> iterator = map.entrySet().iterator();
            Map.Entry<K, V> next = iterator.next();
            K evicedKey = next.getKey();
            V eviced = next.getValue();
            replaceEntry(evicedKey, eviced, null);
         }
      }
      // The timestamp is refreshed before saving, so the stored row carries it.
      value.updateTs();
      // 保存到数据库
      value.save();

      map.put(key, value);
      size++;
   }

   public void put(K key, V value) {
      try {
         lock.writeLock().lock();
         putInternal(key, value);
      } finally {
         lock.writeLock().unlock();
      }
   }

   public void onEvicted() {
   }

   public interface CacheEntry {
      void updateTs();

      void delete();

      String getKey();

      void save();
   }
}
