/*
 * Holds values in an access-ordered LinkedHashMap under two limits: a byte budget, which is a
 * percentage of the JVM maximum heap measured through the subclass's sizeOf, and an entry count.
 * put makes room for a new key by evicting the largest entries until it fits, then removes the
 * least recently used entry if the count is full. The methods do no locking apart from evict
 * synchronizing on the map, so callers such as DiskCache wrap calls in their own lock.
 */
package app.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MemoryCache<K, V extends Serializable> {

   public final int maxBytes;

   public final int maxCount;

   public LinkedHashMap<K, V> map;

   public final AtomicInteger currentBytes;

   public MemoryCache(int maxCount, int availableMemoryPercent) {
      if (availableMemoryPercent <= 0 || availableMemoryPercent >= 100) {
         throw (new IllegalArgumentException("availableMemoryPercent must be in range (0 < % < 100)"));
      }
      // Example: a maximum heap of 268435456 bytes at 1 percent gives a budget of about 2684354
      // bytes.
      this.maxBytes = (int) (Runtime.getRuntime().maxMemory() * (availableMemoryPercent / 100f));
      this.maxCount = maxCount;
      this.currentBytes = new AtomicInteger();
      // Passing true sets access order, so iteration runs from least to most recently used and the
      // first key is the LRU one.
      this.map = new LinkedHashMap<K, V>(0, 1.1f, true);
   }

   public abstract int sizeOf(V value);

   public V get(K key) {
      return map.get(key);
   }

   /**
    * 移除一个元素，并计算出现大小，不处理同步
    */
   public V remove(K key) {
      V previous = map.remove(key);
      if (previous != null) {
         // sizeOf must return the same size for a value when it is added and when it is removed,
         // or currentBytes drifts.
         this.currentBytes.addAndGet(-sizeOf(previous));
      }
      return previous;
   }

   /**
    * 缓存一个数据，超出内存限制时不断释放占用最大的数据，直到可以放入当前这个；数量达到上限时移除最久未使用的一个。
    */
   public void put(K key, V value) {
      V previous = map.get(key);
      // an existing key is replaced in place with its bytes adjusted; only a new key can evict
      if (previous == null) {
         int valueSize = sizeOf(value);
         int curSize = currentBytes.get();
         // A value as large as the whole budget is dropped without storing it, instead of emptying
         // the cache.
         if (valueSize >= maxBytes) {
            return;
         }
         // size more than maxbytes..., we have to evict
         while (curSize + valueSize > maxBytes) {
            V evict = evict();
            if (evict != null) {
               curSize = currentBytes.addAndGet(-sizeOf(evict));
            }
         }
         // The count limit is checked after the byte eviction, so at most one more entry goes
         // here: the least recently used.
         if (map.size() >= maxCount && !map.isEmpty()) {
            K evict = map.keySet().iterator().next();
            remove(evict);
         }
         currentBytes.addAndGet(valueSize);
      }
      else {
         // A replacement only adjusts the byte count by the difference and evicts nothing, so a
         // larger replacement can take currentBytes past maxBytes.
         currentBytes.addAndGet(sizeOf(value) - sizeOf(previous));
      }
      map.put(key, value);
   }

   /**
    * 移除占用最大的一个数据
    */
   public V evict() {
      // Scans every entry and removes the one with the largest sizeOf; on a tie the earlier, less
      // recently used entry is kept as the choice. It does not update currentBytes, so put
      // subtracts the returned size itself.
      Set<Map.Entry<K, V>> entrySet = map.entrySet();
      V oldest = null;
      int mSize = -1;
      K mKey = null;
      synchronized (map) {
         for (Map.Entry<K, V> entry : entrySet) {
            if (oldest == null) {
               oldest = entry.getValue();
               mKey = entry.getKey();
               mSize = sizeOf(oldest);
            }
            else {
               int oSize = sizeOf(entry.getValue());
               if (oSize > mSize) {
                  mKey = entry.getKey();
                  mSize = oSize;
               }
            }
         }
         oldest = map.remove(mKey);
      }
      return oldest;
   }
}
