package com.obvimex.example;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.obvimex.VesselSDK;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example app, run by hand against stubs/DesignServer.java:
 * mvn test -Dtest=DesignSessionExample -Dsurefire.failIfNoSpecifiedTests=false
 * It joins the library as a debug build of an app does and keeps ExampleActivity resumed for
 * -Dexample.seconds (default 120) while a person plays the designer at the server's console.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignSessionExample {

    /**
     * Blocks for example.seconds of real time, so it is meant to be run alone and by name.
     */
    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // a debug build is debuggable
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        VesselSDK.initialize(application, System.getProperty("example.key", "example-key"));

        // setup() runs create, start and resume, so the screen is resumed before the loop starts.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Long.getLong gives 120 when the property is missing or not a number; 120 gives an end
        // 120000 ms from now.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("example.seconds", 120);
        while (System.currentTimeMillis() < end) {
            // runs what the connection's threads post to the main thread, as Android would
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // idleMainLooper advances Robolectric's clock instead of waiting, so this real sleep
            // keeps the loop from spinning.
            Thread.sleep(20);
        }
        controller.pause();
    }
}
