/*
 * Parses one experiment entry from JSON into in-memory lookup tables. It holds the name, id, last
 * update time, raw filters and assets keyed by asset key. When a nested "variation" object exists,
 * it also holds the chosen variation plus its key/value settings and named view groups. Callers
 * then read settings through getValue, view groups through getViewGroup, and identity through
 * getId, getVariationId, getTestVariation and toJson. Malformed array entries are skipped silently
 * instead of aborting the parse, and a separate boolean flag can be set and read independently of
 * the parsed data.
 */
package com.obvimex.experiment;

import android.text.TextUtils;

import com.obvimex.enums.VesselEnums;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class Variation
{
    /**
     * Starts false and changes only through setFlag; parsing never touches it.
     */
    private boolean flag = false;
    long id;
    String name;
    long lastUpdate;
    Choice choice;
    /**
     * Maps each setting's key string to its entry; a later entry with the same key replaces an
     * earlier one.
     */
    HashMap<String,Key> keys=new HashMap<String,Key>();
    HashMap<String,Asset> assets=new HashMap<String,Asset>();
    JSONObject  filters = null;
    /**
     * Group name mapped to a table of that group's view JSON objects, keyed by each view's "id".
     */
    HashMap<String,HashMap<String,JSONObject>> viewGroups = new HashMap<String, HashMap<String, JSONObject>>();

    /**
     * Missing top-level fields default to an empty name and zero ids. Without a "variation"
     * object, choice stays null, so getVariationId returns -1 and getTestVariation returns
     * NOTAVAILABLE.
     */
    public Variation(JSONObject jsonObject)
    {
        JSONObject variationObject = jsonObject.optJSONObject("variation");

        this.name = jsonObject.optString("name", "");
        this.id = jsonObject.optLong("id", 0);
        this.lastUpdate =  jsonObject.optLong("last_update", 0);
        filters = jsonObject.optJSONObject("filters");
        parseAssets(jsonObject.optJSONArray("assets")) ;
        if(variationObject != null)
        {
            choice = new Choice(variationObject.optString("name", ""), variationObject.optLong("id", 0),variationObject.optDouble("percentage", 0.0));
            JSONArray jsonArray = variationObject.optJSONArray("keys");
            if(jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    try
                    {
                        // getJSONObject throws for a non-object entry, and the catch below skips
                        // it; a missing "key" becomes the empty string, so such entries share one
                        // slot.
                        JSONObject jKey = jsonArray.getJSONObject(i);
                        Key key = new Key(jKey.optString("key"), jKey.optString("value"), jKey.optString("type"));
                        keys.put(key.key, key);
                    }
                    catch (Exception e)
                    { }
                }
            }
            parseViewGroups(variationObject.optJSONArray("viewgroups"));
            parseKeys(jsonArray);
        }
    }

    /**
     * Groups with no name or no views are skipped, and a later group with the same name replaces
     * the earlier one. For example, [{"name":"home","views":[{"id":"a"},{"id":"b"}]}] yields
     * {"home":{"a":...,"b":...}}. Views without an id share the empty-string key, so the last one
     * wins.
     */
    private void parseViewGroups (JSONArray vg)
    {
        if(vg == null || vg.length() == 0)
        {
            return;
        }

        for(int i = 0; i < vg.length(); i++)
        {
            JSONObject viewGroup = vg.optJSONObject(i);
            if(viewGroup == null || vg.length() == 0)
            {
                continue;
            }

            String key = viewGroup.optString("name");

            if(TextUtils.isEmpty(key))
            {
                continue;
            }

            JSONArray views = viewGroup.optJSONArray("views");
            if(views == null || views.length() == 0)
            {
                continue;
            }

            HashMap<String, JSONObject> list = new HashMap<String, JSONObject>();
            for(int counter = 0; counter < views.length(); counter++)
            {

                JSONObject obj;
                if((obj = views.optJSONObject(counter)) != null)
                {
                    list.put(obj.optString("id"), obj);
                }

            }
            viewGroups.put(key, list);
        }


    }
    private void parseKeys(JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    JSONObject jKey = jsonArray.getJSONObject(i);
                    Key key = new Key(jKey.optString("key"), jKey.optString("value"), jKey.optString("type"));
                    keys.put(key.key, key);
                }
                catch (Exception e)
                { }
            }
        }
    }
    private void parseAssets (JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // The arguments follow the Asset constructor's order of key, url, name, type,
                    // which differs from the order of its fields.
                    Asset asset = new Asset(obj.optString("key"), obj.optString("url"), obj.optString("name"), obj.optString("type"));
                    assets.put(asset.key, asset);
                }
                catch (Exception e)
                { }
            }
        }
    }

    static
    final class Choice
    {
        String name;
        long   id;
        double percentage;

        public Choice(String name, long id, double percentage)
        {
            this.name = name;
            this.id = id;
            this.percentage = percentage;
        }
    }

    /**
     * Returns the id boxed as a Long.
     */
    public final Object getId()
    {
        return id;
    }

    /**
     * Returns the choice id boxed as a Long, or the int -1 when no variation object was parsed.
     */
    public final Object getVariationId()
    {
        if(choice != null)
        {
            return  choice.id;
        }
        return -1;
    }

    public final String getName()
    {
        return name;

    }

    /**
     * Enum.valueOf is case-sensitive and throws IllegalArgumentException when the name matches no
     * constant; only a missing or empty name falls back to NOTAVAILABLE.
     */
    public final VesselEnums.TestVariation getTestVariation()
    {
        if(choice != null && !TextUtils.isEmpty(choice.name))
        {
            return VesselEnums.TestVariation.valueOf(choice.name);
        }
        return VesselEnums.TestVariation.NOTAVAILABLE;
    }


    static final class Key
    {
        String key;
        String value;
        String type;

        public Key(String key, String value, String type)
        {
            this.key = key;
            this.value = value;
            this.type = type;
        }
    }

    public static final class Asset
    {
        String key;
        String name;
        String url;
        String type;

        public Asset(String key, String url, String name, String type)
        {
            this.key = key;
            this.name = name;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Returns null when no setting has this key; otherwise it returns the stored value string.
     */
    public final String getValue(String key){
        String value = null;

        if(keys != null){
            Key entry = keys.get(key);
            if(entry != null){
                value = entry.value;
            }
        }
        return value;
    }

    /**
     * The variation fields are written only when a choice was parsed, and null is returned only if
     * a put throws.
     */
    public final JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("name", name);
            jsonObject.put("test_id", id);
            if (choice != null){
                jsonObject.put("variation", choice.name);
                jsonObject.put("variation_id", choice.id);
            }
            return jsonObject;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public final boolean isFlag()
    {
        return flag;
    }

    public final void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    public final boolean hasViewGroup(String key)
    {
        return viewGroups.containsKey(key);
    }

    /**
     * Returns null for an unknown name, whereas hasViewGroup offers the same check as a boolean.
     */
    public final HashMap<String, JSONObject> getViewGroup(String key)
    {
        if(viewGroups != null && viewGroups.size() > 0)
        {
            if(viewGroups.containsKey(key))
            {
                return viewGroups.get(key);
            }
        }
        return null;
    }
    /**
     * True once parsing stored at least one named group with views.
     */
    public final boolean hasViewGroups()
    {
        if(viewGroups.size() > 0)
        {
            return true;
        }

        return false;
    }
}
