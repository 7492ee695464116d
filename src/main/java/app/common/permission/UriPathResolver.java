/*
 * Maps a Uri to a file path using its scheme and, for content Uris, its provider authority.
 * getPath handles the cases where the path can be read from the Uri or its document id. Otherwise
 * it passes a Uri and a selection to queryDataColumn, which asks the ContentResolver for the _data
 * column. Every failure ends as null rather than an exception.
 */
package app.common.permission;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.log.LogHelper;

/**
 * Turns a Uri handed over by another app (ACTION_VIEW) into a file path. file:// gives its path;
 * content:// is looked up through DocumentsContract and the "_data" column. Null when the Uri
 * names no file on disk.
 */
public class UriPathResolver {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated like a file Uri, and its path is returned as it is.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as http, gives null.
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Books/a.txt" -> <external storage>/Books/a.txt
                String[] split = docId.split(":", 2);
                // Only the primary volume is mapped; any other volume id gives null.
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // "raw:/storage/.../a.txt" carries the path itself; otherwise it is a download id.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // A numeric id is looked up as a row of the public downloads table; any other
                    // id makes parseLong throw, and the method returns null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "document:123" -> row 123 of the files table
                String[] split = docId.split(":", 2);
                if (split.length != 2) {
                    return null;
                }
                // The type before the colon is not used, because the files table holds rows of
                // every media type and is looked up by _ID.
                Uri contentUri = MediaStore.Files.getContentUri("external");
                return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }

        // A content Uri that is not a document Uri is asked for _data directly.
        return queryDataColumn(context, uri, null, null);
    }

    /**
     * Reads the "_data" column (the file path) of the first row; null when the provider has none.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the _data column is requested. A provider that lacks the column or refuses the
            // query throws; the error is logged and null is returned.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            LogHelper.error(UriPathResolver.class.getName(), e.getMessage());
        } finally {
            // The cursor is closed on every path, including the early return of the found value.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
