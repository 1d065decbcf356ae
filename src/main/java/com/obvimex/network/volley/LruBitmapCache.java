/*
 * Keeps bitmaps in memory keyed by URL so Volley's ImageLoader can reuse them, dropping the least
 * recently used entries once the limit is passed.
 */
package com.obvimex.network.volley;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory cache for Bitmaps.
 */
public final class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        // The limit is one eighth of the maximum heap in kilobytes, e.g. 65536 / 8 = 8192; sizeOf
        // is not overridden, so each bitmap counts as one.
        this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    private LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return this.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        this.put(url, bitmap);
    }
}
