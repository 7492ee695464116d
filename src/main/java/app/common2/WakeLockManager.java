/*
 * Wraps one screen-bright wake lock made in the constructor; acquire, acquireTimed and release all
 * act on that same lock.
 */
package app.common2;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {

    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;

    public WakeLockManager(Context context, String tag) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
        // Reference counting is off, so any number of acquire calls is undone by a single release.
        wakeLock.setReferenceCounted(false);

    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        // Loops until isHeld is false; with counting off, one release normally ends the loop.
        while (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void acquireTimed(long timeout) {
        wakeLock.acquire(timeout);
    }
}
