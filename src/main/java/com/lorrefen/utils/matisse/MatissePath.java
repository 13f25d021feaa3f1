/*
 * Turns an image Uri into a file-system path. A Uri with no scheme or the file scheme gives its
 * path part directly. A content Uri is queried through the content resolver for its data column,
 * and only the first row is read. Any other scheme, a null cursor, an empty result or a missing
 * column leaves the result null.
 */
package com.lorrefen.utils.matisse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MatissePath {
    /**
     * File path of a file:// Uri, or of a content:// Uri through its MediaStore data column; null when unknown.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (cursor.moveToFirst() && index > -1) {
                    path = cursor.getString(index);
                }
                cursor.close();
            }
        }
        return path;
    }
}
