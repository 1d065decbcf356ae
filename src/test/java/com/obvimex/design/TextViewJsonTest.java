/*
 * Checks, under Robolectric, the JSON that TextViewJson.describe builds from a TextView: text,
 * pixel text size, colour, alignment, typefont and font. Each test sets properties on a fresh
 * view, describes it, then reads the keys back.
 */
package com.obvimex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewJsonTest {

    @Test
    public void describesTextSizeColourAlignmentAndFont() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Price");
        // Pixel units make the size the view reports exactly 20, which the textSize check expects.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        // ARGB colour with alpha 0x80, while the expected #FF8800 carries only the red, green and
        // blue bytes.
        view.setTextColor(0x80FF8800);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.MONOSPACE);

        JSONObject json = TextViewJson.describe(view);
        assertEquals("Price", json.getString("text"));
        assertEquals(20.0, json.getDouble("textSize"), 0);
        assertEquals("#FF8800", json.getString("textColor"));
        assertEquals("center", json.getString("alignment"));
        assertEquals("normal", json.getString("typefont"));
        assertEquals("monospace", json.getString("font"));
    }

    @Test
    public void combinedGravityHasNoAlignmentAndAnOwnTypefaceIsTheDefaultFont() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Two gravities combined are expected to yield no alignment key at all, not some value.
        view.setGravity(Gravity.LEFT | Gravity.TOP);
        view.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));

        JSONObject json = TextViewJson.describe(view);
        assertFalse(json.has("alignment"));
        assertEquals("default", json.getString("font"));
    }
}
