/*
 * Applies design rules, given as JSON objects, to a view or another object at run time. Each rule
 * names a method in "key", parameter type names in "params" and arguments in "values" or
 * "original_values". Background states and background colors are handled directly; any other key
 * is found by reflection, and each argument is converted from its string form according to its
 * declared type name. Image arguments are fetched through the shared RequestManager image loader
 * and applied in a callback rather than by reflection. A rule that throws is logged and skipped,
 * so later rules in the array still run.
 */
package com.obvimex.design;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obvimex.interfaces.VesselImageListener;
import com.obvimex.network.volley.RequestManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.utils.AppLog;

/**
 * Applies styles/rules to views.
 */
public final class RuleApplier {

    /**
     * Applies each rule in a JSON array of rules to the given target object.
     * @param targetObj - the object to which to apply the rules.
     * @param jArray - the JsonArray of rules to apply 
     * @param context - context used to load images
     * @param displayOriginalValues - if true, each rule's original values are applied instead of its values
     */
    public static void applyRules(Object targetObj, JSONArray jArray, Context context, boolean displayOriginalValues) {
        // The outer catch covers a null array, which fails at the first length() call and is only
        // logged.
        try {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject rule = jArray.optJSONObject(i);
                // isNull is true both for a missing key and for an explicit JSON null, so a rule
                // lacking any of the three keys, or a null target, is skipped without an error.
                if (rule != null && !rule.isNull("params") && !rule.isNull("values") && !rule.isNull("key") && targetObj != null) {
                    Class clazz = targetObj.getClass();
                    // Every exception thrown for one rule (missing arrays, bad colors, unknown
                    // classes, bad casts, number parsing) lands in the catch below, so only that
                    // rule is lost.
                    try {
                        JSONArray methodParams = rule.getJSONArray("params");
                        //get the values associated with current rule
                        JSONArray values; 
                        if (displayOriginalValues) {
                            // When original values are requested but the rule has no
                            // "original_values" array, getJSONArray throws and the rule is
                            // skipped.
                            values = rule.getJSONArray("original_values");
                        } else {
                            values = rule.getJSONArray("values");
                        }
                        String methodName = rule.getString("key");
                        
                        // Background state rules build a StateListDrawable that shows the rule's
                        // drawable in one state and the view's current background otherwise.
                        if ("setBackgroundState".equals(methodName)) {
                            AppLog.log("Apply background rule " + rule.toString());

                            // The cast throws for a target that is not a View; the exception
                            // reaches the per-rule catch.
                            View view = (View) targetObj;
                            try {
                                Drawable originalDrawable = view.getBackground();
                                StateListDrawable drawable = new StateListDrawable();

                                JSONArray paramJArray = rule.getJSONArray("params");
                                
                                Drawable paramDrawable = null;
                                // Only the first parameter type is checked: "color" turns
                                // values[0] into a ColorDrawable, for example "#FF0000" becomes
                                // opaque red; any other type leaves the drawable null.
                                if ("color".equals(paramJArray.getString(0))) {
                                    int color = Color.parseColor(values.getString(0));
                                    paramDrawable = new ColorDrawable(color);
                                } else if ("asset".equals(paramJArray.getString(0))) {
                                    // asset backgrounds are not loaded: the state gets no drawable
                                    paramDrawable = null;
                                }
                                
                                // The state name is read from index 1 of the rule's "values"
                                // array, whichever array supplied the color.
                                String stateValue = rule.getJSONArray("values").getString(1);
                                // A state name outside the list below leaves -1 as the state id.
                                int stateId = -1;
                                if ("state_pressed".equals(stateValue)) {
                                    stateId = android.R.attr.state_pressed;
                                } else if ("state_focused".equals(stateValue)) {
                                    stateId = android.R.attr.state_focused;
                                } else if ("state_selected".equals(stateValue)) {
                                    stateId = android.R.attr.state_selected;
                                } else if ("state_enabled".equals(stateValue)) {
                                    stateId = android.R.attr.state_enabled;
                                } else if ("state_disabled".equals(stateValue)) {
                                    // A negative attribute id makes StateListDrawable match when
                                    // that state is off, so this entry applies while the view is
                                    // disabled.
                                    stateId = -android.R.attr.state_enabled;
                                } 
                                
                                if ("state_default".equals(stateValue)) {
                                    // An empty state set matches every state, so the rule's
                                    // drawable becomes the whole background.
                                    drawable.addState(new int[0], paramDrawable);
                                    view.setBackgroundDrawable(drawable);
                                } else {
                                    // StateListDrawable uses the first state set that matches, so
                                    // the specific state must be added before the empty catch-all
                                    // set that keeps the old background.
                                    drawable.addState(new int[]{stateId}, paramDrawable);
                                    drawable.addState(new int[0], originalDrawable);
                                    view.setBackgroundDrawable(drawable);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }  else if ("setBackgroundColor".equals(methodName)) {
                            // Targets that are not Views are ignored for this key.
                            if (targetObj instanceof View) {
                                try {
                                    String color = values.getString(0);

                                    // A non-empty string goes through Color.parseColor, which
                                    // throws for an unknown format and skips the rule.
                                    if (color != null && !"".equals(color)) {
                                        ((View)targetObj).setBackgroundColor(Color.parseColor(color));
                                    } else {
                                        // An empty color removes the background.
                                        ((View)targetObj).setBackgroundResource(0);
                                    }
                                } catch (JSONException e) {
                                    // This continue moves on to the next rule, not to another
                                    // parameter.
                                    continue;
                                }
                            }
                        } else {
                            // The two arrays are sized separately; if "values" is shorter than
                            // "params", values.getString(j) throws and the rule is skipped.
                            Class<?>[] methodParamsClass = new Class[methodParams.length()];
                            Object[] paramsValue = new Object[values.length()];

                            for (int j = 0; j < methodParams.length(); j++) {
                                String value = methodParams.optString(j);
                                // An empty type name leaves both the class slot and the value slot
                                // for that position as null.
                                if (!TextUtils.isEmpty(value)) {
                                    // "color", "typefont" and "image" are not Java types; they
                                    // describe how the string value is converted, and all three
                                    // are passed to a method taking an int.
                                    if (methodParams.optString(j).equalsIgnoreCase("int") || methodParams.optString(j).equalsIgnoreCase("color") ||methodParams.optString(j).equalsIgnoreCase("typefont") || methodParams.optString(j).equalsIgnoreCase("image")){
                                        methodParamsClass[j] = int.class;
                                    } else if (methodParams.optString(j).equalsIgnoreCase("boolean")){
                                        methodParamsClass[j] = boolean.class;
                                    } else if (methodParams.optString(j).equalsIgnoreCase("float")){
                                        methodParamsClass[j] = float.class;
                                    } else if (methodParams.optString(j).equalsIgnoreCase("double")){
                                        methodParamsClass[j] = double.class;
                                    } else {
                                        // Any other name must be a fully qualified class name;
                                        // Class.forName throws for an unknown one and the rule is
                                        // skipped.
                                        methodParamsClass[j] = Class.forName(methodParams.optString(j));
                                    } 

                                    if (value.equalsIgnoreCase("color")){
                                        // An empty color string leaves the argument null.
                                        if (!"".equals(values.getString(j))){
                                            paramsValue[j] = Color.parseColor(values.getString(j));
                                        }
                                    } else if(value.equalsIgnoreCase("typefont")){
                                        int typeface = Typeface.NORMAL;
                                        String valueFont;
                                        // Example: params ["typefont"] with values ["bold"] gives
                                        // int.class and Typeface.BOLD; an empty or unrecognised
                                        // style stays Typeface.NORMAL.
                                        if (!TextUtils.isEmpty(valueFont = values.getString(j))){
                                            if (valueFont.equalsIgnoreCase("bold")){
                                                typeface = Typeface.BOLD;
                                            } else if (valueFont.equalsIgnoreCase("bold_italic")){
                                                typeface = Typeface.BOLD_ITALIC;
                                            } else if (valueFont.equalsIgnoreCase("italic")){
                                                typeface = Typeface.ITALIC;
                                            }
                                        }
                                        paramsValue[j] = typeface;
                                    } else if(value.equalsIgnoreCase("float")){
                                        paramsValue[j] = Float.parseFloat(values.getString(j));
                                    } else if(value.equalsIgnoreCase("int")){
                                        paramsValue[j] = Integer.parseInt(values.getString(j));
                                    } else if (value.equalsIgnoreCase("android.graphics.Typeface")){
                                        // Unrecognised or empty names keep Typeface.DEFAULT.
                                        Typeface typeface = Typeface.DEFAULT;
                                        String valueFont;
                                        if (!TextUtils.isEmpty(valueFont = values.getString(j))){
                                            if (valueFont.equalsIgnoreCase("SANS_SERIF")){
                                                typeface = Typeface.SANS_SERIF;
                                            } else if (valueFont.equalsIgnoreCase("default_bold")){
                                                typeface = Typeface.DEFAULT_BOLD;
                                            } else if (valueFont.equalsIgnoreCase("SERIF")){
                                                typeface = Typeface.SERIF;
                                            } else if (valueFont.equalsIgnoreCase("MONOSPACE")){
                                                typeface = Typeface.MONOSPACE;
                                            }
                                        }
                                        paramsValue[j] = typeface;
                                    } else if (value.equalsIgnoreCase("image")){
                                        RequestManager requestManager = RequestManager.getInstance(context);
                                        // The string "null" or a JSON null counts as no image: no
                                        // request is made and this argument is left unset.
                                        if (values.getString(j) == null || "null".equals(values.getString(j))){
                                            //leave the value as no image and don't make the url call!
                                            continue;
                                        }
                                        // Only setImageBitmap on an ImageView and
                                        // setBackgroundDrawable on a View are loaded
                                        // asynchronously.
                                        if(methodName.equals("setImageBitmap") && targetObj instanceof ImageView){
                                            // Clearing the method name stops the reflective call
                                            // below, since the bitmap is applied by the listener
                                            // when the image loader delivers it.
                                            methodName = null;
                                            requestManager.getImageLoader().get(values.getString(j), new VesselImageListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) { }
                                                
                                                @SuppressWarnings("synthetic-access")
                                                @Override
                                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                    ((ImageView)targetObj).setImageBitmap(response.getBitmap());
                                                }
                                            });
                                        } else if(methodName.equals("setBackgroundDrawable") && targetObj instanceof View){
                                            methodName = null;
                                            // For backgrounds an empty URL also skips the request,
                                            // in addition to the "null" string checked above.
                                            if (values.getString(j) == null || "".equals(values.getString(j))){
                                                //leave the value as no image and don't make the url call!
                                                continue;
                                            }
                                            requestManager.getImageLoader().get(values.getString(j), new VesselImageListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) { }

                                                // The API level check sits inside
                                                // AppLog.isJellyBeanOrLater, which lint cannot see,
                                                // hence the suppression.
                                                @SuppressLint("NewApi" /* isJellyBeanOrLater() */)
                                                @SuppressWarnings("synthetic-access")
                                                @Override
                                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                    // setBackground exists from Jelly Bean on; older
                                                    // platforms use setBackgroundDrawable with the same
                                                    // drawable.
                                                    if (AppLog.isJellyBeanOrLater()) {
                                                        ((View)targetObj).setBackground(new BitmapDrawable(response.getBitmap()));
                                                    } else { 
                                                        ((View)targetObj).setBackgroundDrawable(new BitmapDrawable(response.getBitmap()));
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Types such as "boolean" and "double" take the JSON value
                                        // as parsed, so it must already box to the matching
                                        // primitive for invoke to accept it.
                                        paramsValue[j] = values.get(j);
                                    }
                                }
                            }
                            // The method name is null only after an image was handed to the
                            // loader.
                            if (methodName != null) {
                                invokeMethod(clazz, targetObj, methodName, methodParamsClass, paramsValue);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.log(e);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.log(e);
        }        
    }

    /**
     * Looks up a public method, inherited ones included, with exactly the given parameter types
     * and calls it; the result, or null on any failure, is returned though applyRules ignores it.
     */
    private static Object invokeMethod(Class clazz, Object obj, String method, Class<?>[] methodParamsClass, Object[] paramsValue) {
        try {
            // Example: key "setTextSize", params ["float"] and values ["14"] look up
            // setTextSize(float) and invoke it with 14.0f.
            Method m = clazz.getMethod(method, methodParamsClass);
            // A null slot in the argument array for a primitive parameter makes invoke throw
            // IllegalArgumentException, which is logged below.
            return m.invoke(obj, paramsValue);
        } catch (NoSuchMethodException e) {
            AppLog.log(e);
        } catch (IllegalArgumentException e) {
            AppLog.log(e);
        } catch (IllegalAccessException e) {
            AppLog.log(e);
        } catch (InvocationTargetException e) {
            AppLog.log(e);
        } catch (Exception e) {
            AppLog.log(e);
        }
        return null;
    }
}
