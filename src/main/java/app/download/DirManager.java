/*
 * Manages user-defined bookshelf group names and their numeric ids, persisted as name-to-id ints
 * in the "dir-map" preferences and mirrored in two in-memory maps. Ids 0 to 4 are built-in groups
 * with fixed names, and custom groups get increasing ids above 10 from an atomic counter restored
 * from the highest stored id. A read-write lock guards the maps: adding, removing and pruning take
 * the write lock, and name lookup takes the read lock. pruneGroups drops groups that no bookshelf
 * record refers to.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.DBReadRecord;

import app.log.LogHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DirManager {
    private static DirManager instance =
        new DirManager();
    public static DirManager getInstance() {
        return instance;
    }
    /**
     * Loads all stored entries, rebuilds the id-to-name map and raises the counter to the highest
     * stored id, never below 10, so new ids continue after existing ones. For example, stored ids
     * 11 and 14 make the next id 15.
     */
    public DirManager() {
        counter = new AtomicInteger(10);
        prefs = ReaderApplication.getAppContext().getSharedPreferences("dir-map",
                    Context.MODE_PRIVATE);
        editor = prefs.edit();
        lock = new ReentrantReadWriteLock();
        idToName = new HashMap<Integer, String>();
        int maxId = 10;
        try {
            nameToId = (Map<String, Integer>) prefs.getAll();
            for (Map.Entry entry : nameToId.entrySet()) {
                if ((Integer) entry.getValue() > maxId) {
                    maxId = (Integer) entry.getValue();
                }
                idToName.put((Integer) entry.getValue(),
                        (String) entry.getKey());
            }
        } catch (Exception ex) {
            // empty
        }
        // Covers an exception thrown before nameToId was assigned, so later lookups still have a
        // map.
        if (nameToId == null) {
            nameToId = new HashMap<String, Integer>();
        }
        // The five built-in group names, which addGroup refuses.
        reserved = new HashSet<String>();
        reserved.add("书架");
        reserved.add("养肥区");
        reserved.add("藏经阁");
        reserved.add("本地书籍");
        reserved.add("网页收藏");
        counter.set(maxId);
    }

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public AtomicInteger counter;
    public Map<String, Integer> nameToId;
    public Map<Integer, String> idToName;
    public HashSet<String> reserved;
    public ReadWriteLock lock;
    
    /**
     * Returns the new id, -2 for an empty name or one of 20 or more characters, -1 if the name
     * already exists or is built in, and -3 once more than 1200 groups are stored.
     */
    public int addGroup(String name) {
        int ret = -1;
        if (TextUtils.isEmpty(name) || name.length() >= 20) {
            return -2;
        }
        try {
            lock.writeLock().lock();
            if (nameToId.containsKey(name)
                    || reserved.contains(name)) {
                return ret;
            }
            if (nameToId.size() > 1200) {
                return -3;
            }
            // The counter only grows here; after a full reset to 10, the next group gets 11.
            ret = counter.addAndGet(1);
            nameToId.put(name, ret);
            idToName.put(ret, name);
            // Persists name to id at once with commit while still holding the lock, which keeps
            // preferences and maps in step.
            editor.putInt(name, ret);
            editor.commit();
        } finally {
            lock.writeLock().unlock();
        }
        return ret;
    }

    public void removeGroup(int gid) {
        // Ids 10 and below are never removed, which covers the built-in ids 0 to 4; unknown ids
        // are ignored.
        if (gid <= 10) {
            return;
        }
        String name = null;
        try {
            lock.writeLock().lock();
            if (!idToName.containsKey(gid)) {
                return;
            }
            name = idToName.get(gid);
            nameToId.remove(name);
            idToName.remove(gid);
            editor.remove(name);
            editor.commit();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void pruneGroups() {
        try {
            lock.writeLock().lock();
            // Collects the bookshelf area of each record from listRecordsByArea(10); a group whose
            // id appears in none of them is deleted from both maps and the preferences.
            List<DBReadRecord> list = BookshelfManager.getInstance()
                        .listRecordsByArea(10);
            // With no records, everything is cleared and the counter is reset to 10, so numbering
            // restarts at 11.
            if (list == null || list.size() == 0) {
                nameToId.clear();
                idToName.clear();
                editor.clear();
                editor.commit();
                counter.set(10);
                return;
            }
            HashSet<Integer> set = new HashSet<Integer>();
            for (DBReadRecord r : list) {
                set.add(r.getBookshelfArea());
            }
            Iterator<Map.Entry<Integer, String>> it = idToName.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> kv = it.next();
                if (!set.contains(kv.getKey())) {
                    nameToId.remove(kv.getValue());
                    // Removal goes through the iterator so idToName can be changed while it is
                    // traversed.
                    it.remove();
                    editor.remove(kv.getValue());
                }
            }
            editor.commit();
        } catch (Exception ex) {
            LogHelper.error("DirManager", ex.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the notice text for ids 1 and 2 and null for any other id.
     */
    public String getNotice(int noteid) {
        String notice = null;
        switch (noteid) {
            case 1:
                notice = "追更太累？养肥了再宰!";
                break;
            case 2:
                notice = "经典应该被小心收藏";
                break;
            default:
                break;
        }
        return notice;
    }

    /**
     * Ids 0 to 4 return their built-in names without locking. Other ids, including negative ones,
     * are looked up under the read lock and fall back to a generated name ending in the id.
     */
    public String getGroupName(int gid) {
        if (gid <= 4) {
            switch (gid) {
                case 0:
                    return "书架";
                case 1:
                    return "养肥区";
                case 2:
                    return "藏经阁";
                case 3:
                    return "本地书籍";
                case 4:
                    return "网页收藏";
                default:
                    break;
            }
        }
        try {
            lock.readLock().lock();
            if (idToName.containsKey(gid)) {
                return idToName.get(gid);
            }
        } finally {
            lock.readLock().unlock();
        }
        return "匿名分组" + gid;
    }
}
