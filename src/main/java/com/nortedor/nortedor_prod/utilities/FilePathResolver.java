/*
 * Turns a Uri into a file path: file: and scheme-less Uris give their path directly, and content:
 * Uris are looked up in MediaStore's DATA column. Any other scheme, a missing row or a missing
 * column gives null.
 */
package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePathResolver {

    /**
     * The file-system path behind a Uri: a file: Uri gives its path, a content: Uri the MediaStore
     * DATA column of the row it names. Null when there is no such path.
     */
    public static String resolvePath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated as a plain path.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // Other schemes, such as http, have no local path here, so null is returned.
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, which leads to
                // the null at the end.
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } finally {
            // The finally clause closes the cursor even when the path is returned from inside the
            // try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
