package vessel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * Logging, messages and platform checks shared by the library. The design session runs only
 * where this is enabled, which is in debuggable apps.
 */
public final class AppLog {

    private static final String TAG = "Vessel";

    /**
     * True only when the context's app is debuggable.
     */
    public static boolean isEnabled(Context context) {
        // A null context counts as disabled rather than failing.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String message) {
        // A null message is logged as the text null instead of being passed to Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        // Warns with the throwable's text only; logException keeps the stack trace.
        Log.w(TAG, throwable.toString());
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }

    /**
     * Whether the support library's ViewPager is on the app's class path.
     */
    public static boolean hasViewPagerSupport() {
        try {
            // Looked up by name so the library loads without the support library on the class
            // path.
            Class.forName("android.support.v4.view.ViewPager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows a short toast; may be called from any thread.
     */
    public static void showMessage(final Activity activity, final String message) {
        // Runs at once when already on the main thread, otherwise posts to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String visibilityName(int visibility) {
        if (visibility == View.GONE) {
            return "gone";
        }
        // Any value other than GONE or INVISIBLE reads as visible.
        return visibility == View.INVISIBLE ? "invisible" : "visible";
    }

    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * View.getAlpha needs API 11.
     */
    public static boolean hasAlphaSupport() {
        return sdkVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * TextView.getMaxLines needs API 16.
     */
    public static boolean isSdkSupported() {
        return isJellyBeanOrLater();
    }

    /**
     * View.setBackground needs API 16.
     */
    public static boolean isJellyBeanOrLater() {
        return sdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
