/*
 * Turns a picked file or content Uri into a file-system path, trying three ways in turn and
 * returning null when none applies.
 */
package com.example.otasample;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

public class UriUtils {
    private final static String TAG = "UriUtils";
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    // the file path of a picked file, or null when it can't tell
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
            // document id "primary:dir/name"
            String[] split = uri.getLastPathSegment().split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        try {
            // Other providers are asked for their DATA column; a null cursor, no rows or a
            // RuntimeException from the query all give null, and the cursor is closed in every
            // case.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "no path for " + uri, e);
            return null;
        }
    }
}
