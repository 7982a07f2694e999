/*
 * Keeps a process-wide, in-memory LRU cache of bitmaps keyed by string, created lazily through a
 * synchronized getter. The cache's budget is measured in bytes, and the least recently used
 * entries are evicted once it is exceeded.
 */
package com.qualavio.bell.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Description :内存中的图片缓存（单例）
 */

public class BitmapCache {
    private static  BitmapCache instance = null;
    private LruCache<String, Bitmap> cache = null;

    private BitmapCache() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The budget is one eighth of the heap limit, for example 256 MB of maxMemory gives 32 MB.
        int maxSize = (int) (maxMemory / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return getBitmapSize(key, value);
            }

            protected int getBitmapSize(String key, Bitmap bitmap) {
                // Sizes are counted in bytes so that they match the byte budget, for example 100
                // rows of 400 bytes count as 40000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap addBitmap(String key, Bitmap bitmap) {
        // Returns the bitmap previously stored under the key, or null if there was none.
        return cache.put(key, bitmap);
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

}
