/*
 * Tests RuleApplier.applyRules on fresh views in Robolectric's application context. Each rule is
 * lenient JSON with a key naming a setter, its params, its values and its original_values. Each
 * test applies rules and then reads the view back.
 */
package com.obvimex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleApplierTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void apply(View view, String rules) throws Exception {
        RuleApplier.applyRules(view, new JSONArray(rules), context, false);
    }

    /**
     * Setting the state makes the background pick its matching item; this expects that item to be
     * a ColorDrawable. With no state given, the default item is read.
     */
    private static int colorIn(Drawable background, int... state) {
        background.setState(state);
        return ((ColorDrawable) background.getCurrent()).getColor();
    }

    @Test
    public void backgroundStateAddsTheColourForThatStateOverTheOriginal() throws Exception {
        View view = new View(context);
        view.setBackgroundColor(Color.BLUE);
        // A pressed colour is added, and the earlier blue stays as the default state.
        apply(view, "[{key:setBackgroundState,params:[color],values:['#FF0000',state_pressed],original_values:['#FF0000',state_pressed]}]");
        assertEquals(Color.RED, colorIn(view.getBackground(), android.R.attr.state_pressed));
        assertEquals(Color.BLUE, colorIn(view.getBackground()));

        // A state_default colour then shows even in the pressed state, turning it green.
        apply(view, "[{key:setBackgroundState,params:[color],values:['#00FF00',state_default],original_values:['#00FF00',state_default]}]");
        assertEquals(Color.GREEN, colorIn(view.getBackground(), android.R.attr.state_pressed));
    }

    @Test
    public void emptyBackgroundColourRemovesTheBackground() throws Exception {
        View view = new View(context);
        view.setBackgroundColor(Color.BLUE);
        // An empty colour value clears the background rather than setting a colour.
        apply(view, "[{key:setBackgroundColor,params:[color],values:[''],original_values:['#0000FF']}]");
        assertNull(view.getBackground());
    }

    @Test
    public void typefaceAndTypefontParamsSetTheFont() throws Exception {
        TextView view = new TextView(context);
        // The name MONOSPACE resolves to the shared Typeface constant, so it is checked by
        // identity.
        apply(view, "[{key:setTypeface,params:['android.graphics.Typeface'],values:[MONOSPACE],original_values:[DEFAULT]}]");
        assertSame(Typeface.MONOSPACE, view.getTypeface());

        // A second typefont param sets the style; bold_italic gives Typeface.BOLD_ITALIC.
        apply(view, "[{key:setTypeface,params:['android.graphics.Typeface',typefont],values:[SERIF,bold_italic],original_values:[DEFAULT,normal]}]");
        assertEquals(Typeface.BOLD_ITALIC, view.getTypeface().getStyle());
    }

    @Test
    public void ruleForAMissingMethodIsSkippedAndTheNextApplied() throws Exception {
        TextView view = new TextView(context);
        // No setNoSuchThing exists, so that rule is skipped. The next rule's '8' is View.GONE.
        apply(view, "[{key:setNoSuchThing,params:[int],values:['1'],original_values:['0']},"
                + "{key:setVisibility,params:[int],values:['8'],original_values:['0']}]");
        assertEquals(View.GONE, view.getVisibility());
    }
}
