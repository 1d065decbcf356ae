/*
 * Builds a flat JSON object of build and display fields for the given activity; ServerConnection
 * puts it under "device" in its connect line.
 */
package vessel.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the device and app to the design server when a session connects.
 */
public final class DeviceInfo {

    public static JSONObject describe(Activity activity) throws JSONException {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        JSONObject device = new JSONObject();
        device.put("os_version", Build.VERSION.RELEASE);
        device.put("sdk", Build.VERSION.SDK_INT);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("package", activity.getPackageName());
        // Comes from the activity's resource display metrics, not from any view's measured size.
        device.put("width", metrics.widthPixels);
        device.put("height", metrics.heightPixels);
        // Scale factor from dp to pixels; for example, 2.0 means two pixels per dp.
        device.put("density", metrics.density);
        return device;
    }
}
