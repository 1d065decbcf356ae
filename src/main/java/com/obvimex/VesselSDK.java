/*
 * Keeps one instance that holds the secret key. On each initialize call it registers an activity
 * lifecycle listener on the application, and that listener passes resume and pause on to the
 * design manager. The manager is looked up again on every callback, so the library acts only while
 * DesignManager.getInstance returns one. The other lifecycle events are ignored.
 */
package com.obvimex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obvimex.design.DesignManager;

/**
 * The library's start: an app calls initialize once, and from then on each resumed activity is
 * attached to the design session and each paused one detached (debuggable apps only).
 */
public final class VesselSDK {

    /**
     * Replaced, not reused, by every initialize call; getInstance hands it back as is, null until
     * the first call.
     */
    static VesselSDK instance = null;

    private final String secretKey;

    private VesselSDK(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The application parameter is final so the anonymous listener can look the manager up with it
     * on each callback.
     */
    public static void initialize(final Application application, String secretKey) {
        instance = new VesselSDK(secretKey);
        // Every initialize call adds one more listener, and the listeners from earlier calls stay
        // registered.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                DesignManager manager = DesignManager.getInstance(application);
                // A null manager, which the session test expects for a non-debuggable app, turns
                // the resume into a no-op.
                if (manager != null) {
                    manager.attachActivity(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                DesignManager manager = DesignManager.getInstance(application);
                // Pause goes through the same lookup, so an activity resumed before the app became
                // eligible is detached only if the manager exists at pause time.
                if (manager != null) {
                    manager.detachActivity(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Returns null before initialize.
     */
    public static VesselSDK getInstance() {
        return instance;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
