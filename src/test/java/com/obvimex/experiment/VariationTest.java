/*
 * Checks how Variation reads an experiment's JSON: key values, the chosen TestVariation, view
 * groups, and the JSON it writes back. Inputs use unquoted keys, which org.json's lenient parser
 * accepts.
 */
package com.obvimex.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvimex.enums.VesselEnums.TestVariation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VariationTest {

    @Test
    public void readsKeysViewGroupsAndChoiceOfAnExperiment() throws Exception {
        // The second view group has an empty name and the third has no views, and the assertions
        // expect neither to count as present.
        Variation variation = new Variation(new JSONObject("{name:Checkout,id:7,variation:{name:B,id:2,"
                + "keys:[{key:color,value:red,type:string}],"
                + "viewgroups:[{name:Main,views:[{id:title,properties:[]}]},{name:'',views:[{id:x}]},{name:Empty,views:[]}]}}"));

        assertEquals("red", variation.getValue("color"));
        assertNull(variation.getValue("size"));
        assertEquals(TestVariation.B, variation.getTestVariation());
        assertTrue(variation.hasViewGroups());
        // A view group comes back as a map keyed by view id.
        assertTrue(variation.getViewGroup("Main").containsKey("title"));
        assertFalse(variation.hasViewGroup(""));
        assertFalse(variation.hasViewGroup("Empty"));
        assertNull(variation.getViewGroup("Other"));

        // toJson renames fields: the experiment id becomes test_id, and the variation's name and
        // id become variation and variation_id.
        JSONObject json = variation.toJson();
        assertEquals("Checkout", json.getString("name"));
        assertEquals(7, json.getLong("test_id"));
        assertEquals("B", json.getString("variation"));
        assertEquals(2, json.getLong("variation_id"));
    }

    @Test
    public void withoutAVariationNothingIsChosen() throws Exception {
        // With no variation object, the id falls back to -1 and toJson leaves out variation_id.
        Variation variation = new Variation(new JSONObject("{name:Checkout,id:7}"));

        assertEquals(TestVariation.NOTAVAILABLE, variation.getTestVariation());
        assertEquals(-1, variation.getVariationId());
        assertFalse(variation.hasViewGroups());
        assertFalse(variation.toJson().has("variation_id"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aChoiceThatIsNoTestVariationIsRefused() throws Exception {
        // Z names no TestVariation constant, so reading the choice must throw.
        new Variation(new JSONObject("{name:Checkout,id:7,variation:{name:Z,id:3}}")).getTestVariation();
    }
}
