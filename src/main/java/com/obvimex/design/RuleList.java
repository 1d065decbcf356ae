package com.obvimex.design;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of rules
 * 
 * This class holds a {@link JSONArray} of rules
 */
public final class RuleList {
    private JSONArray array;

    /**
     * Instantiates a rule list by parsing a {@link JSONArray} from a string
     * @throws JSONException if the string is not a valid JSON array
     */
    public RuleList (String s) throws JSONException{
        // Throws JSONException if s is not a JSON array.
        this.array = new JSONArray(s);
    }
    
    /**
     * Instantiates a rule list using a {@link JSONArray}
     */
    private RuleList (JSONArray array){
        // Keeps the given array without copying it.
        this.array = array;
    }
    
    /**
     * Return the rule in index
     */
    public Rule getRule(int index){
        try {
            // An out-of-range index or a non-object element prints a stack trace and returns null.
            JSONObject jsonObject = array.getJSONObject(index);
            return new Rule(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Size of the list
     */
    public int size(){
        // A null array reports size 0.
        return this.array != null?this.array.length():0;
    }
    
    @Override
    public String toString(){
        return array.toString();
    }
    
    /**
     * Return a new RuleList using the portion of this list that starts in index
     * 
     * @param index - start index
     */
    public RuleList subArray(int index){
        // Copies element references from index to the end. An index at or past the length gives an
        // empty list.
        JSONArray newArray = new JSONArray();
        for (int i = index; i < this.array.length(); i++) {
            try {
                // A negative index fails here, so that position is skipped with a stack trace.
                newArray.put(array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new RuleList(newArray);
    }
}
