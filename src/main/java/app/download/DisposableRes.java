/*
 * Records which numbered items have been seen as bits in the "disposable-res" preferences, so
 * canShow can tell whether an item may still be shown. Ids 0 to 63 are kept permanently in two int
 * slots, while ids with the high bit set are kept in a "tmp-key" int that clearTmp erases.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;

public class DisposableRes {
    public SharedPreferences prefs;
    public static DisposableRes instance;
    public static DisposableRes getInstance() {
        if (instance == null) {
            instance = new DisposableRes();
        }
        return instance;
    }
    public DisposableRes() {
        prefs = ReaderApplication.getAppContext().getSharedPreferences("disposable-res",
                Context.MODE_PRIVATE);
    }

    /**
     * return -1 if id is too big
     */
    public final int slotOf(int id) {
        // Each slot holds Integer.SIZE = 32 ids, so ids 0 to 63 give slot 0 or 1 (id 40 gives slot
        // 1), and ids of 64 and up give -1.
        int slot = id / Integer.SIZE;
        if (slot >= 2 || slot < 0) {
            return -1;
        }
        return slot;
    }

    public synchronized void markSeen(int id) {
        if (prefs == null) {
            return;
        }
        // ids with the high bit set are temporary flags kept under "tmp-key"
        if ((0x80000000 & id) != 0) {
            int old = prefs.getInt("tmp-key", 0);
            // The id's low 31 bits act as a mask. If any of them is already stored, nothing
            // changes, and storing old | id keeps the high bit as well.
            if ((old & id & 0x7fffffff) == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tmp-key", old | id);
                editor.commit();
            } else {
                return;
            }
        }
        // A high-bit id is negative, and its quotient lies far below zero, so it gets slot -1 and
        // only the temporary mask is written.
        int slot = slotOf(id);
        if (slot >= 0) {
            int old = prefs.getInt("per-"+slot, 0);
            // Java uses only the low 5 bits of the shift count, so id 40 sets bit 8 of slot 1.
            if ((old & (1 << id)) == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("per-"+slot, old | 1 << id);
                editor.commit();
            }
        }
    }

    public synchronized void clearTmp() {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("tmp-key");
        editor.commit();
    }

    /**
     * Returns true while the item is unseen: for a high-bit id when none of its mask bits are
     * stored, otherwise when its bit in its slot is clear. Ids without a slot report false.
     */
    public synchronized boolean canShow(int id) {
        if (prefs == null) {
            return false;
        }
        if ((0x80000000 & id) != 0) {
            int old = prefs.getInt("tmp-key", 0);
            if ((old & id & 0x7fffffff) == 0) {
                return true;
            } else {
                return false;
            }
        }
        int slot = slotOf(id);
        if (slot >= 0) {
            int old = prefs.getInt("per-"+slot, 0);
            return (old & (1 << id)) == 0;
        } else {
            return false;
        }
    }
}
