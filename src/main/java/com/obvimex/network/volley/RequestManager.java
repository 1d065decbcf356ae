/*
 * Lazily builds a single holder for one Volley request queue and an ImageLoader that caches
 * bitmaps in an LruBitmapCache; callers share that loader.
 */
package com.obvimex.network.volley;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue and the image loader built on it.
 */
public final class RequestManager {

    private static RequestManager instance = null;

    private final ImageLoader imageLoader;

    private RequestManager(Context context) {
        // Uses the application context, so the queue is not tied to whatever context, possibly an
        // activity, was passed in first.
        imageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new LruBitmapCache());
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed to
     * later calls is ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
