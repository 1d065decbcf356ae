package com.obvimex.design;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a rule
 * 
 * This class provides some methods to manipulate the {@link JSONObject} containing information of a rule
 */
public final class Rule {

    public static String KEY_CLASS_NAME = "className";
    public static String KEY_LEVEL = "level";
    
    protected JSONObject json;
    
    /**
     * Builds a rule holding only a class name and a level. putOpt skips null values, so a null
     * className leaves no "className" entry. The level is always stored.
     */
    public Rule(String className, int level){
        json = new JSONObject();
        
        try {
            json.putOpt(KEY_CLASS_NAME, className);
            json.putOpt(KEY_LEVEL, level);
        } catch (JSONException e) {
            // ignored
        }
    }

    /**
     * Wraps the given object without copying, so setValue writes into the caller's JSONObject.
     */
    public Rule(JSONObject jsonObject) {
        json = jsonObject;
    }

    /**
     * Return the level of this rule, or null if it has none
     */
    public Integer getLevel(){
        try {
            // A missing or non-numeric level yields null instead of an exception.
            return this.json.getInt(KEY_LEVEL);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Set a value to use for this rule
     * @param key - type of value
     * @param value - value
     */
    public void setValue(String key, int value){
        try {
            // Replaces any value already stored under key.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the string representation of this rule. 
     */
    @Override
    public String toString(){
        return json == null ? null : json.toString();
    }
}
