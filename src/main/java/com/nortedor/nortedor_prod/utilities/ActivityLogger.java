/*
 * Wraps Log.d with a tag taken from a class's simple name.
 */
package com.nortedor.nortedor_prod.utilities;

import android.util.Log;

/**
 * A thin wrapper over android.util.Log, tagged with the simple name of the class it was made for.
 */
public class ActivityLogger {

    private final String tag;

    private ActivityLogger(String tag) {
        this.tag = tag;
    }

    public static ActivityLogger getLogger(Class<?> type) {
        // Each call makes a new logger; for example, FileDownloader.class gives the tag
        // "FileDownloader".
        return new ActivityLogger(type.getSimpleName());
    }

    public void d(String message) {
        Log.d(tag, message);
    }
}
