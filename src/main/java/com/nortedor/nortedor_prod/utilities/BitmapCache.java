/*
 * Holds an LRU memory cache of bitmaps keyed by path, read through get.
 */
package com.nortedor.nortedor_prod.utilities;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by file path, in one memory cache shared by the whole process (an eighth of the heap).
 * Nothing puts into it, so get finds nothing and callers decode the file.
 */
public class BitmapCache {

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Each entry counts as its pixel byte size, so large bitmaps push out more of
                    // the older entries.
                    return value.getByteCount();
                }
            };

    /**
     * The cached bitmap for path, or null.
     */
    public Bitmap get(String path) {
        return cache.get(path);
    }
}
