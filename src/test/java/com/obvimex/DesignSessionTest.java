/*
 * Drives the library from start to finish under Robolectric. A loopback ServerSocket stands in for
 * the design server, and its port is published through the design.server property that
 * ServerConnection reads. Helpers open activities after marking the app debuggable, accept the
 * library's connection, and copy its JSON lines into a queue from a reader thread. receive idles
 * the main looper while it polls that queue, so work the library posts to the main thread can run.
 * Tests send snapshot and execute commands, then check both the JSON the library sends back and
 * the real views.
 */
package com.obvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvimex.design.DesignManager;
import com.obvimex.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A design session, run as an app joins the library, against a server socket that
 * plays the design server. The library's singletons live on from test to test, so the tests run
 * in name order as one session.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignSessionTest {

    /**
     * Port 0 lets the system pick a free port; every test accepts from this one socket.
     */
    private static ServerSocket server;
    /**
     * The current connection; each accept replaces it, and test8 closes it to act as a server that
     * dropped.
     */
    private static Socket client;
    /**
     * Built with autoflush at accept, so each println reaches the library at once.
     */
    private static PrintWriter toLibrary;
    /**
     * Filled by the reader thread started in accept and drained by receive, which drops any
     * message that does not match what it waits for.
     */
    private static final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
    private static final Predicate<JSONObject> ANY = message -> true;
    /** Each execute sends a new test id, so its snapshot is told from earlier ones. */
    private static int testId = 40;
    /**
     * Reads testId when it is tested, so it matches the id of the latest execute; with the start
     * value 40, the first execute sends 41.
     */
    private static final Predicate<JSONObject> executed = snapshot -> snapshot.optInt("test_id") == testId;

    @BeforeClass
    public static void startServer() throws Exception {
        // Backlog 50, bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Default accept wait, so a missing connection fails the test after 10 s instead of
        // hanging.
        server.setSoTimeout(10000);
        // ServerConnection splits this value at the last colon into host and port.
        System.setProperty("design.server", "localhost:" + server.getLocalPort());
    }

    @Test
    public void test1ReleaseBuildStaysOut() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Clearing the debuggable flag is what AppLog.isEnabled checks, so the library must stay
        // out.
        application.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        VesselSDK.initialize(application, "test-key");
        Robolectric.buildActivity(ExampleActivity.class).setup();

        assertNull(DesignManager.getInstance(application));
        // Waits only 1 s here, because no connection is the expected outcome.
        server.setSoTimeout(1000);
        try {
            server.accept();
            fail("a release build connected");
        } catch (SocketTimeoutException expected) {
            // Restores the usual wait for the tests that follow.
            server.setSoTimeout(10000);
        }

        // an app that joins while an activity is resumed sees that activity's pause first
        ActivityController<ExampleActivity> resumed = Robolectric.buildActivity(ExampleActivity.class).setup();
        joinApp();
        // Passes as long as pausing an activity that was resumed before the app joined throws
        // nothing.
        resumed.pause();
    }

    @Test
    public void test2SessionConnectsAndSendsRequestedSnapshot() throws Exception {
        // Opening attaches the activity, and that attach opens the connection this test then
        // accepts.
        open(ExampleActivity.class);
        // The connect line has no nested "connect" key, so receive hands back the whole message.
        JSONObject connect = accept();
        assertEquals("test-key", connect.getString("secret_key"));
        // The SDK level the Robolectric run emulates, sent inside the device description.
        assertEquals(35, connect.getJSONObject("device").getInt("sdk"));

        // Lenient JSON without quotes; send turns it into strict JSON before writing.
        send("{action:snapshot,sessionid:7}");
        JSONObject snapshot = receive("snapshot", ANY, 10000);
        assertEquals(7, snapshot.getInt("sessionid"));
        assertEquals("ExampleActivity", snapshot.getString("name"));
        byte[] image = Base64.decode(snapshot.getString("image"), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker, which matches the JPEG screenshot the library
        // encodes.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        String title = path(snapshot, "TextView", "Example title");
        // entryName is a JSON array of className and level steps, starting at the activity with
        // level -1 and then DecorView.
        assertTrue(title, title.startsWith("[{\"className\":\"ExampleActivity\",\"level\":-1},{\"className\":\"DecorView\""));
        assertTrue(title, title.endsWith("{\"className\":\"LinearLayout\",\"level\":0},{\"className\":\"TextView\",\"level\":0}]"));

        // the views are read on the main thread, which lays them out
        boolean[] readElsewhere = new boolean[1];
        // A TextView that records whether getText is ever called off the main looper.
        open(activity -> new TextView(activity) {
            @Override
            public CharSequence getText() {
                // The |= keeps the flag true once any single read happens on another thread.
                readElsewhere[0] |= Looper.myLooper() != Looper.getMainLooper();
                return super.getText();
            }
        });
        assertNotNull(receive("snapshot", ANY, 10000));
        assertFalse(readElsewhere[0]);
    }

    @Test
    public void test3ExecuteChangesViewsAndResetRestoresThem() throws Exception {
        // Keeps the activity so its title view can be checked directly.
        ExampleActivity activity = open(ExampleActivity.class).get();
        String title = path(receive("snapshot", ANY, 10000), "TextView", "Example title");
        int originalColor = activity.title.getCurrentTextColor();

        // The original colour is written as six hex digits with alpha dropped; for example,
        // 0xFF000000 becomes "#000000".
        execute("ExampleActivity", title, "{key:setText,params:['java.lang.CharSequence'],values:['Designed title'],original_values:['Example title']},"
                + "{key:setTextColor,params:[color],values:['#FF0000'],original_values:['" + String.format("#%06X", originalColor & 0xFFFFFF) + "']}");
        // Waits for the snapshot tagged with this execute's test id, skipping any earlier ones.
        JSONObject snapshot = receive("snapshot", executed, 10000);
        // Matches the id 2 of the variation that execute always sends.
        assertEquals(2, snapshot.getInt("variation_id"));
        assertNotNull(path(snapshot, "TextView", "Designed title"));
        // '#FF0000' parses to 0xFFFF0000, which is Color.RED.
        assertEquals(Color.RED, activity.title.getCurrentTextColor());

        // Reset puts back the original_values; the views change on the main looper, so the test
        // idles until the text returns.
        send("{action:execute,reset:true}");
        idleUntil(() -> "Example title".equals(activity.title.getText().toString()));
        assertEquals(originalColor, activity.title.getCurrentTextColor());
    }

    @Test
    public void test4RuleThroughListReachesVisibleAndLaterRows() throws Exception {
        // A one-slot array, so the lambda can hand back the adapter it builds.
        ArrayAdapter<String>[] adapter = new ArrayAdapter[1];
        ListView list = (ListView) open(activity -> {
            // Resource id 0 is never inflated, because getView builds every row itself.
            adapter[0] = new ArrayAdapter<String>(activity, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    FrameLayout row = new FrameLayout(getContext());
                    TextView text = new TextView(getContext());
                    text.setText(getItem(position));
                    row.addView(text);
                    return row;
                }
            };
            adapter[0].addAll("Row 0", "Row 1", "Row 2");
            ListView view = new ListView(activity);
            view.setAdapter(adapter[0]);
            return view;
        });
        String row = path(receive("snapshot", ANY, 10000), "TextView", "Row 1");

        // A plain Activity's screen is named "Activity". The rule targets only Row 1's path, yet
        // the loop expects every row to turn blue.
        execute("Activity", row, "{key:setTextColor,params:[color],values:['#0000FF'],original_values:['#000000']}");
        assertNotNull(receive("snapshot", executed, 10000));
        for (int i = 0; i < 3; i++) {
            assertEquals(Color.BLUE, rowText(list, i).getCurrentTextColor());
        }
        // The added row is built by a later getView; the test waits for it and expects the rule on
        // it too.
        adapter[0].add("Row 3");
        idleUntil(() -> list.getChildCount() == 4);
        assertEquals(Color.BLUE, rowText(list, 3).getCurrentTextColor());
    }

    @Test
    public void test5PagerPageIsPartOfTheScreen() throws Exception {
        // A three-page pager; each page is one TextView added in instantiateItem.
        ViewPager pager = (ViewPager) open(activity -> {
            ViewPager view = new ViewPager(activity);
            view.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 3;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    TextView page = new TextView(container.getContext());
                    page.setText("Page " + position);
                    container.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object page) {
                    container.removeView((View) page);
                }

                @Override
                public boolean isViewFromObject(View view, Object page) {
                    return view == page;
                }
            });
            // Set before attach, so the first snapshot's root entryName carries the screen name
            // with the page index, "Activity1".
            view.setCurrentItem(1);
            return view;
        });
        JSONObject snapshot = receive("snapshot", ANY, 10000);
        assertTrue(screenKey(snapshot).contains("\"Activity1\""));
        String pageOne = path(snapshot, "TextView", "Page 1");

        // Without smooth scrolling the switch is immediate, and a fresh snapshot keyed "Activity0"
        // must follow.
        pager.setCurrentItem(0, false);
        assertNotNull(receive("snapshot", s -> screenKey(s).contains("\"Activity0\""), 10000));
        String rule = "{key:setText,params:['java.lang.CharSequence'],values:[Changed],original_values:['Page 1']}";
        // Sent while page 0 is shown, so the rule for page 1's path must leave page 1 unchanged.
        execute("Activity", pageOne, rule);
        assertNotNull(receive("snapshot", executed, 10000));
        TextView page = (TextView) pager.getChildAt(1);
        assertEquals("Page 1", page.getText().toString());

        pager.setCurrentItem(1, false);
        // The same rule, sent again once page 1 is current, must now change that page's text.
        execute("Activity", pageOne, rule);
        idleUntil(() -> "Changed".equals(page.getText().toString()));
    }

    @Test
    public void test6ScrollSendsOneSnapshot() throws Exception {
        ExampleActivity activity = open(ExampleActivity.class).get();
        // Drains the attach snapshots until 2 s pass with none.
        while (receive("snapshot", ANY, 2000) != null) {
            // snapshots of the attach
        }
        // what the view root does on the first frame after a view scrolled
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
        // Exactly one snapshot must follow the scroll, with none in the next 2 s.
        assertNotNull(receive("snapshot", ANY, 5000));
        assertNull(receive("snapshot", ANY, 2000));
    }

    @Test
    public void test7RemoteImageIsShown() throws Exception {
        // A 3 by 2 PNG; its width of 3 is what identifies it after loading.
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        // JDK HttpServer on a free loopback port serves the image over real HTTP.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/banner.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        http.start();
        try {
            ExampleActivity activity = open(ExampleActivity.class).get();
            // A null text matches the first ImageView, whatever it shows.
            String image = path(receive("snapshot", ANY, 10000), "ImageView", null);
            String url = "http://localhost:" + http.getAddress().getPort() + "/banner.png";
            // The rule's value is the image URL, which the library must fetch and set on the view.
            execute("ExampleActivity", image, "{key:setImageBitmap,params:[image],values:['" + url + "'],original_values:['null']}");
            idleUntil(() -> activity.image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) activity.image.getDrawable()).getBitmap() != null);
            assertEquals(3, ((BitmapDrawable) activity.image.getDrawable()).getBitmap().getWidth());
        } finally {
            // Stops the server even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void test8ComingBackReconnectsAfterTheServerDropped() throws Exception {
        ActivityController<ExampleActivity> controller = open(ExampleActivity.class);
        // Drops the server side of the connection; the 500 ms sleep gives the library time to see
        // the close.
        client.close();
        Thread.sleep(500);
        // Pausing and then resuming must bring a new connect line with the same key.
        controller.pause();
        controller.resume();
        assertEquals("test-key", accept().getString("secret_key"));
    }

    /** Joins the library as a debug build of an app does. */
    private static void joinApp() {
        Application application = RuntimeEnvironment.getApplication();
        // Sets the flag that the release test cleared, so the library accepts this app.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Called by every open, so each call replaces the SDK instance.
        VesselSDK.initialize(application, "test-key");
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        joinApp();
        // setup runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(type).setup();
    }

    /** Opens a plain Activity whose content the given function builds. */
    private static View open(Function<Activity, View> content) {
        joinApp();
        // Only create runs first, so the content can use the activity as its context before
        // setContentView.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        View view = content.apply(controller.get());
        controller.get().setContentView(view);
        // Finishes the lifecycle; resume is the step that attaches the activity.
        controller.start().postCreate(null).resume().visible();
        return view;
    }

    /** Takes the library's connection and returns its first line. */
    private static JSONObject accept() throws Exception {
        // Replaces the previous client; the earlier reader thread stops once its socket closes.
        client = server.accept();
        toLibrary = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
        final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        // Parses each line into received until end of stream or an error.
        new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    received.add(new JSONObject(line));
                }
            } catch (Exception e) {
                // the connection was closed
            }
        }).start();
        return receive("connect", ANY, 10000);
    }

    private static void send(String message) throws Exception {
        // Parsing first turns lenient input into strict JSON on the wire.
        toLibrary.println(new JSONObject(message));
    }

    private static void execute(String screen, String path, String properties) throws Exception {
        // The path and properties go in one view entry inside one view group named after the
        // screen.
        JSONObject view = new JSONObject().put("id", path).put("properties", new JSONArray("[" + properties + "]"));
        JSONObject group = new JSONObject().put("name", screen).put("views", new JSONArray().put(view));
        JSONObject variation = new JSONObject("{name:B,id:2}").put("viewgroups", new JSONArray().put(group));
        // Pre-increment, so executed already matches this id when the snapshot comes back.
        toLibrary.println(new JSONObject("{action:execute,name:Test}").put("id", ++testId).put("variation", variation));
    }

    /**
     * Runs the main looper until the library sends a message of that event type whose body (the
     * snapshot of a snapshot) passes the check; null when none comes in time.
     */
    private static JSONObject receive(String eventType, Predicate<JSONObject> check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each turn idles the main looper for 10 ms and then polls for 10 ms, so library work
            // posted there can run.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            JSONObject message = received.poll(10, TimeUnit.MILLISECONDS);
            if (message != null && eventType.equals(message.getString("event_type"))) {
                // Snapshot messages wrap their body under a key named for the event type, and
                // receive unwraps it.
                JSONObject body = message.has(eventType) ? message.getJSONObject(eventType) : message;
                if (check.test(body)) {
                    return body;
                }
            }
        }
        return null;
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 10 s pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The entryName of the first view of that type (and text, unless null) in a snapshot. */
    private static String path(JSONObject node, String type, String text) throws Exception {
        // A snapshot's root is the first element of its data array.
        if (node.has("data")) {
            return path(node.getJSONArray("data").getJSONObject(0), type, text);
        }
        JSONObject properties = node.optJSONObject("properties");
        // && binds tighter than ||, so a match needs the type plus either a null text or a text
        // property equal to it.
        if (type.equals(node.optString("type"))
                && (text == null || properties != null && text.equals(properties.optString("text")))) {
            return node.getString("entryName");
        }
        JSONArray children = node.optJSONArray("children");
        // Searches depth first and returns the first match in child order, or null.
        for (int i = 0; children != null && i < children.length(); i++) {
            String found = path(children.getJSONObject(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String screenKey(JSONObject snapshot) {
        return snapshot.optJSONArray("data").optJSONObject(0).optString("entryName");
    }

    private static TextView rowText(ListView list, int row) {
        // Each row is a FrameLayout around its TextView; getChildAt indexes only the rows
        // currently laid out.
        return (TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0);
    }
}
