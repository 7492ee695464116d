/*
 * Pairs an in-memory MemoryCache with serialized files under dir, which are read and written
 * through the DownloadStorage singleton. get checks memory first; on a miss it deserializes the
 * file at filePath(key, logic) and copies the result into memory. put writes to memory and then to
 * the file. The optional logic argument selects a subdirectory, which deleteFromDisk removes as a
 * whole. The lock guards only memory access; disk reads and writes run outside it.
 */
package app.cache;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.storage2.DownloadStorage;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Disk cache.
 * It's both a in-memory cache + a on-disk cache
 */
public class DiskCache<K, V extends Serializable> {
   public static final String TAG = "d.d.g.b";

   /**
    * Bounded by capacity entries and by 1 percent of the maximum heap, with entry sizes taken from
    * this class's sizeOf.
    */
   public MemoryCache<K, V> memoryCache;

   // disk
   public String dir;

   public ReadWriteLock lock;

   public int capacity;

   /**
    * Paths are built by plain string concatenation, so directory must end with a separator for the
    * files to land inside it.
    */
   public DiskCache(final String directory, int capacity) {
      this.dir = directory;
      this.capacity = capacity;
      this.memoryCache = new MemoryCache<K, V>(capacity, 1) {
         @Override
         public int sizeOf(V value) {
            return DiskCache.this.sizeOf(value);
         }
      };
      this.lock = new ReentrantReadWriteLock();
   }

   public int sizeOf(V value) {
      throw null;
   }

   public final void putMemory(K key, V val) {
      memoryCache.put(key, val);
   }

   /**
    * load object from memory, if not found try reading from disk
    * logic = parent directory
    */
   public V get(K key, K logic) {
      // Memory is checked under the write lock; a miss reads from disk without any lock held, then
      // stores the result under the write lock.
      V value = null;
      if (key == null)
         throw new NullPointerException("key == null");
      try {
         // The write lock is taken because MemoryCache uses an access-ordered map, in which get
         // reorders entries.
         lock.writeLock().lock();
         value = memoryCache.get(key);
      } catch (Exception e) {
         LogHelper.error(TAG, e.getMessage());
      } finally {
         lock.writeLock().unlock();
      }
      if (value != null)
         return value;
      // Two callers that miss on the same key may both read the file; the second putMemory
      // replaces the first value.
      value = getFromDisk(key, logic);
      // A missing file and a failed deserialization both give null, and a miss is not cached.
      if (value == null) {
         return null;
      }
      lock.writeLock().lock();
      try {
         putMemory(key, value);
      } catch (Exception e) {
         LogHelper.error(TAG, e.getMessage());
      } finally {
         lock.writeLock().unlock();
      }
      return value;
   }

   public V getFromDisk(K key, K logic) {
      String path = filePath(key, logic);
      if (DownloadStorage.getInstance().fileExists(path)) {
         return readFile(path);
      } else {
         return null;
      }
   }

   public int sizeOnDisk(K key, K logic) {
      String path = filePath(key, logic);
      return DownloadStorage.getInstance().getFileLength(path);
   }

   public boolean existsOnDisk(K key, K logic) {
      String path = filePath(key, logic);
      return DownloadStorage.getInstance().fileExists(path);
   }

   public void remove(K key, K logic) {
      String path = filePath(key, logic);
      DownloadStorage.getInstance().deleteFile(path);
      removeMemory(key);
   }

   public String filePath(K key, K logic) {
      if (logic == null) {
         return dir + "diskcache-" + key.toString().replaceAll("[/:.]", "");
      } else {
         // With logic "book1", the same key maps to dir + "book1/diskcache-httpabc".
         return dir + logic + "/" + "diskcache-" + key.toString().replaceAll("[/:.]", "");
      }
   }

   public V readFile(String path) {
      V rs = null;
      try {
         byte[] data = DownloadStorage.getInstance().readBytes(path);
         @SuppressWarnings("resource")
         ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
         // Any read or deserialization error is logged and returns null.
         rs = (V) is.readObject();
      } catch (Exception ex) {
         LogHelper.error(TAG, "load file fail:" + path);
      }
      return rs;
   }

   public void deleteFromDisk(K logic) {
      // An empty logic is rejected, since the path would then be dir itself and removeDir would
      // take the whole cache directory.
      if (StringUtils.isEmpty(logic.toString())) {
         return;
      }
      String path = AppUtil.format("%s%s", dir, logic.toString());
      DownloadStorage fs = DownloadStorage.getInstance();
      fs.removeDir(path);
   }

   public void put(K key, K logic, V value) {
      if (key == null || value == null)
         throw new NullPointerException("key == null");
      lock.writeLock().lock();
      try {
         putMemory(key, value);
      } catch (Exception e) {
         LogHelper.error(TAG, e.getMessage());
      } finally {
         lock.writeLock().unlock();
      }
      // The disk write runs after the lock is released, and its boolean result is dropped, so a
      // failed write leaves the value only in memory.
      saveToDisk(key, logic, value);
   }

   public void removeMemory(K key) {
      memoryCache.remove(key);
   }

   public void saveToDisk(K key, K logic, V value) {
      String path = filePath(key, logic);
      writeFile(path, value);
   }

   public boolean writeFile(String path, V value) {
      boolean rs = false;
      ByteArrayOutputStream bos = null;
      ObjectOutputStream os = null;
      try {
         // The whole object is serialized into a byte array first and then handed to writeBytes in
         // one call.
         bos = new ByteArrayOutputStream(1024);
         os = new ObjectOutputStream(bos);
         os.writeObject(value);
         DownloadStorage ds = DownloadStorage.getInstance();
         rs = ds.writeBytes(path, bos.toByteArray());
      } catch (Exception ex) {
         LogHelper.error(TAG, "write file fail:" + path);
      }
      return rs;
   }
}
