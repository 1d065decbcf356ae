/*
 * Snapshots a TextView's text and styling into a JSONObject so it can be serialized. describe
 * reads the view once and writes text, size, color, line count, link and scale settings,
 * alignment, max lines when the SDK check passes, and style and font-family labels. It uses
 * toHexColor to render the color. A JSONException is logged, and the partly filled object is still
 * returned.
 */
package com.obvimex.design;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import vessel.utils.AppLog;

public final class TextViewJson
{

    public static JSONObject describe(TextView view)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("text", view.getText());
            object.put("textSize", view.getTextSize());
            object.put("textColor", toHexColor(view.getCurrentTextColor()));
            object.put("numlines", view.getLineCount());
            object.put("linksClickable", view.getLinksClickable());
            object.put("textScaleX", view.getTextScaleX());
            // Maps the gravity to a label.
            switch (view.getGravity())
            {
                // The whole gravity value must match exactly, so combined values such as LEFT|TOP,
                // or START, write no alignment key at all.
                case Gravity.LEFT:
                    object.put("alignment", "left");
                    break;
                case Gravity.RIGHT:
                    object.put("alignment", "right");
                    break;
                case Gravity.CENTER:
                    object.put("alignment", "center");
                    break;
            }
            // getMaxLines is not available on every API level
            if(AppLog.isSdkSupported())
            {
                object.put("maxLines", view.getMaxLines());
            }

            Typeface font = view.getTypeface();
            if (font != null)
            {
                // The bold and italic check runs first, because a bold-italic face would also
                // satisfy each single-style test below.
                if(font.isBold() && font.isItalic())
                {
                    object.put("typefont", "bold_italic");
                }
                else if(font.isItalic())
                {
                    object.put("typefont", "italic");
                }
                else if(font.isBold())
                {
                    object.put("typefont", "bold");
                }
                else
                {
                    object.put("typefont","normal");
                }
                // Typefaces are compared by identity against the four built-in constants. Any
                // other instance, such as DEFAULT_BOLD, lands in the final branch and is labelled
                // default.
                if (font == Typeface.MONOSPACE)
                {
                    object.put("font", "monospace");
                }
                else if (font == Typeface.DEFAULT)
                {
                    object.put("font", "default");
                }
                else if (font == Typeface.SANS_SERIF)
                {
                    object.put("font", "sans_serif");
                }
                else if (font == Typeface.SERIF)
                {
                    object.put("font", "serif");
                }
                else
                {
                    object.put("font", "default");
                }
            }
            else
            {
                // With no typeface, only the style label is written, and no font key appears.
                object.put("typefont", "normal");
            }
        }
        catch (JSONException e)
        {
            AppLog.logException(e);
        }

        return object;
    }
    // Converts color to hex
    static String toHexColor(int color)
    {
        // Masking with 0xFFFFFF drops the alpha byte, so 0x80FF0000 becomes "#FF0000", and the
        // %06X pad keeps short values six digits long, so 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }
}
