package vessel.collector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Takes the screenshot that goes with each snapshot.
 */
public final class ScreenCapture {

    /**
     * Draws the activity's decor view and returns it as a Base64 JPEG without line breaks.
     */
    public static String captureScreenshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Throws if the view has zero width or height, as before its first layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // The JPEG bytes are already in out, so the bitmap memory can be freed here.
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
