/*
 * Close helpers that accept null and swallow close failures, so cleanup code cannot throw from
 * them.
 */
package app.storage2;

import android.database.Cursor;

/**
 * 关闭资源的工具方法
 */
public class IoUtils {

    /**
     * Closes the cursor if it is non-null and still open.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
