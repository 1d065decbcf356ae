/*
 * Runs a live design session: it keeps a server connection, applies a variation's view rules to
 * the attached activity and reports the screen back as snapshots. Server messages arrive in
 * onResult: a snapshot action sets the session id and calls sendSnapshot, and an execute action
 * restores originals, installs a new Variation, or both, whose rules applyDesignRules renders on
 * the UI thread. Each rule is keyed by a JSON path of child entries that resolvePath walks down
 * from the decor view. Paths that cross an AdapterView are stored on that view's tag, so the
 * listener set by setHierarchyListeners can reapply them to rows added later. Snapshots serialize
 * the view tree with buildViewTree, giving each node such a path, and the one instance shares its
 * activity, variation and session id across these calls.
 */
package com.obvimex.design;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvimex.VesselSDK;
import com.obvimex.experiment.Variation;
import com.obvimex.listeners.ScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.collector.ScreenCapture;
import vessel.utils.AppLog;
import vessel.utils.DeviceInfo;
import vessel.utils.ServerConnection;

public final class DesignManager implements Callback {

	/**
	 * JSON key for a ViewPager's page number inside a path entry; describeView writes it and
	 * resolvePath compares it with the pager's current page.
	 */
	private static String currentItem = "currentItem";
	
	// View tag key under which adapter rules are stored
	public static int adapterRulesTag = 2130903045;
	
	/**
	 * Context of the caller that created the instance; the static render methods pass it to
	 * RuleApplier, and later contexts do not replace it.
	 */
	static Context appContext = null;

	static DesignManager instance = null;
	
	/**
	 * Get the instance of the design manager.
	 */
	public static DesignManager getInstance(Context context) {
		// The instance is created only when AppLog.isEnabled is true for the given context, so
		// until then this returns null and callers must handle null.
		if (AppLog.isEnabled(context)) {
			if (instance == null) {
				instance = new DesignManager();
				appContext = context;
			}
		}
		return instance;
	}

	/**
	 * Created on the first enabled attachActivity and reused afterward; later attaches call retry
	 * and each detach calls armTimeout.
	 */
	ServerConnection connection;

	/**
	 * Set only by the server's snapshot action; while null, sendSnapshot sends nothing and
	 * attachActivity skips its refresh.
	 */
	Integer sessionId = null;
	Activity activity;
	/**
	 * Null until an execute action with a name arrives, and applyDesignRules does nothing while it
	 * is null.
	 */
	Variation variation = null;
	
	private ScrollListener scrollListener = null;
	
	private DesignManager() {
		// The scroll listener holds this manager; attachActivity registers it on each attached
		// window's view tree.
		scrollListener = new ScrollListener(this);
	}

	/**
	 * Attaches the design session to the given activity.
	 * 
	 * @param activity
	 */
	public void attachActivity(Activity activity) {
		// Listeners are installed only on AdapterViews present now, and this happens before the
		// AppLog.isEnabled check that guards the rest.
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				// Add proxies for views that include adapters
				View rootView = activity.getWindow().getDecorView();
				AppLog.log("Setting proxies");
				setHierarchyListeners(rootView);
				rootView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
			}
		}
		if (AppLog.isEnabled(activity)) {
			// The previous activity is kept so that a snapshot is resent only when a different
			// activity attaches to an existing session.
			Activity oldActivity = this.activity;
			this.activity = activity;
			// Reapplies the current variation to the new activity; applyDesignRules also queues a
			// snapshot when it applies.
			applyDesignRules(false);
			try {
				// The first enabled attach opens the connection with this manager as its result
				// callback.
				if (this.connection == null) {
					this.connection = new ServerConnection(
							VesselSDK.getInstance().getSecretKey(),
							DeviceInfo.describe(activity), this);

				} else {
					connection.retry();

					// refresh the page
					if (oldActivity != this.activity && this.sessionId != null)
						sendSnapshot(this.activity, this.variation);
				}
			} catch (NullPointerException e) {
				AppLog.logException(e);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Enumerates all views with adapters and set listeners to added views.
	 * 
	 * @param parentView
	 */

	private void setHierarchyListeners(final View parentView) {

		if (parentView == null) {
			return;
		}
		
		// setOnHierarchyChangeListener keeps one listener per ViewGroup, so this replaces any
		// listener already set on the AdapterView.
		if (parentView instanceof AdapterView) {
			AdapterView adapterView = (AdapterView) parentView;

			adapterView
					.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
						@Override
						public void onChildViewRemoved(View parent, View child) {

						}

						@Override
						public void onChildViewAdded(View parent, View child) {
							try {
								
								// renderRules stores this map under adapterRulesTag; without one,
								// new rows are left untouched.
								HashMap<Long,RuleEntry> rules = (HashMap<Long, RuleEntry>) parent
										.getTag(adapterRulesTag);
								
								if (rules == null)
									return;
	
								// for all views that have rules
								for (RuleEntry entry : rules.values()) {
									if (entry.path != null) {
										// Stored paths start below the row, so they are resolved
										// from the new row at index 0; for example, a one-entry
										// path with child index 2 reaches the third child of each
										// row as it is added.
										View entryView = (View) resolvePath(child, entry.path,0);
										DesignManager.applyRules(entryView, entry.ruleData, false);
									}
								}
							} catch (Exception e) {
								AppLog.log("Error applying rule inside adapter");
								AppLog.logException(e);
							}
						}
					});
		}

		// Add proxies to UI elements
		if (parentView instanceof ViewGroup) {
			ViewGroup parentViewGroup = (ViewGroup) parentView;
			// Recursing over every child, AdapterViews included, gives nested AdapterViews their
			// own listener too.
			for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
				setHierarchyListeners(parentViewGroup.getChildAt(i));
			}
		}

	}

	public void detachActivity(Activity activity) {
		// Clears the activity only if it is the one attached, so a late detach of an older
		// activity cannot drop a newer one.
		if (this.activity == activity) {
			this.activity = null;
		}
		if (this.connection != null) {
			this.connection.armTimeout();
		}
	}

	/**
	 * Finds an object target given the rules.
	 * 
	 * @param parentView
	 * @param value
	 * @return Either the view itself or an AdapterTarget with the holding view
	 *         and list of children views
	 */
	private static Object findTarget(View parentView, String value) {

		RuleList keys;
		try {
			keys = new RuleList(value);
			AppLog.log("Key is " + keys.toString());
			// In keys of the form sendSnapshot builds, entry 0 names the screen and entry 1 is the
			// decor view itself, so resolving starts at entry 2, which picks a child of the decor
			// view.
			return resolvePath(parentView, keys,2);
		} catch (JSONException e) {
			// A key that cannot be parsed yields null, which renderRules skips.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Resolves the view or an AdapterTarget of children views that match the
	 * given rules path
	 * 
	 * @param parentView
	 * @param ruleArray
	 * @param level
	 * @return Either the view itself or an AdapterTarget with the holding view
	 *         and list of children views
	 */
	protected static Object resolvePath(View parentView, RuleList ruleArray, int level) {
		
		// level indexes the key entry that picks a child of nextView; each loop pass descends one
		// child and advances level. Example: a four-entry key starting at level 2 uses entry 2 to
		// pick a decor child, and entry 3, the last, picks and returns that child's child.
		View nextView = parentView;

		while (nextView != null) {

			// When nextView is an AdapterView, the entry at level stands for one of its rows and
			// its index is not read, so the rule covers every row shown.
			if (nextView instanceof AdapterView) {
				AdapterView adapterView = (AdapterView) nextView;
				List<View> childViews = new ArrayList<View>();
				// If the row entry is the last, the rows themselves are the target and no path is
				// stored, so the hierarchy listener skips this entry.
				if (level == ruleArray.size()-1) {
					
					// we hit an end rule, so apply to all children views
					for (int j = 0; j < adapterView.getChildCount(); j++) {
						childViews.add(adapterView.getChildAt(j));
					}
					return (new AdapterTarget(adapterView,childViews));
					
				} else {

					// Otherwise each row is walked with the following entries, and rows where the
					// path does not resolve are left out.
					for (int j = 0; j < adapterView.getChildCount(); j++) {
						View childView = (View) resolvePath(
								adapterView.getChildAt(j), ruleArray, level+1);

						if (childView != null) {
							childViews.add(childView);
						}
					}
					
					// The entries after the row entry become the path that the hierarchy listener
					// replays on rows added later.
					RuleList subrules = ruleArray.subArray(level + 1);
					return (new AdapterTarget(adapterView, childViews, subrules));
				}
			}

			// The entry's level gives the child index to descend into.
			Rule rule = ruleArray.getRule(level);
			Integer childIndex = rule.getLevel();
			
			if (!(nextView instanceof ViewGroup)) {
				return null;
			}

			ViewGroup viewGroup = (ViewGroup) nextView;
			
			// An index beyond the children ends the match here or, when it equals the count,
			// through the null check below, since getChildAt returns null out of range.
			if (childIndex == null || viewGroup.getChildCount() < childIndex) {
				return null;
			}

			nextView = viewGroup.getChildAt(childIndex);

			if (nextView == null)
				return null;
			
			// The last entry returns the reached view even if it is not a ViewGroup; any earlier
			// entry must lead to a ViewGroup for the walk to go on.
			if (level == ruleArray.size()-1) {
				return nextView;
			} else {
				if (!(nextView instanceof ViewGroup)) {
					return null;
				}
			}
			
			// A ViewPager on the path matches only while it shows the page stored in this entry
			// under currentItem, so one page's rules are not applied to another; an entry without
			// that value also ends the match.
			if (AppLog.hasViewPagerSupport() && nextView instanceof ViewPager) {
				ViewPager viewPager = (ViewPager) nextView;
				AppLog.log("ViewPager is parentView");
				
				int itemKey;
				try {
					itemKey = rule.json.getInt(currentItem);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
				
				if (itemKey != viewPager.getCurrentItem()) {
					AppLog.log("Current item != given item in Pager, returning");
					return null;
				}else {
					AppLog.log("Current item matches item in Pager passing through");
				}
			}
			level++;
		}

		return null;
	}

	/**
	 * Put rules on the screen.
	 * 
	 * @param rules
	 * @param rootView
	 * @param applyOriginal
	 */
	public static void renderRules(HashMap<String, JSONObject> rules,
			View rootView, boolean applyOriginal) {

		AppLog.log("Starting to render views, applyOriginal is " + applyOriginal);

		// A null map renders nothing but still logs the end marker.
		if (rules == null) {
			AppLog.log("End rendering of views, applyOriginal is " + applyOriginal);
			return;
		}

		Set<Entry<String, JSONObject>> entries = rules.entrySet();

		Iterator<Entry<String, JSONObject>> it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry<String, JSONObject> pairs = it.next();
			String ruleKey = pairs.getKey();

			// Each key is a path string and each value a rule with a properties array; an
			// exception in one entry is logged and the loop moves on.
			try {
				Object target = findTarget(rootView, ruleKey);
				
				if (target == null) {
					continue;
				}
				
				// If the target is a linear layout
				if (!(target instanceof View)
						&& target instanceof ViewGroup) {
					ViewGroup viewGroup = ((ViewGroup) target);
					JSONObject groupRule = pairs.getValue();

					if (viewGroup != null && groupRule != null && !groupRule.isNull("properties")) {
						try {
							RuleApplier.applyRules(viewGroup, groupRule.getJSONArray("properties"), appContext, applyOriginal);
						} catch (JSONException e) {
							AppLog.logException(e);
						}
					}
				}

				// we match a view
				if (target instanceof View) {
					// A plain view gets the rule directly, in both applying and restoring passes.
					applyRules((View) target, pairs.getValue(), applyOriginal);
				} else if (target instanceof AdapterTarget) {
					AdapterTarget adapterTarget = (AdapterTarget) target;

					// Adapter rules collect in a map on the AdapterView's tag, keyed by db_id;
					// optLong gives 0 when db_id is missing, so such rules share key 0 and replace
					// one another, and rendering a rule again overwrites its entry.
					HashMap<Long, RuleEntry> adapterRules = (HashMap<Long, RuleEntry>)adapterTarget.adapterView.getTag(adapterRulesTag);
					if (adapterRules == null) {
						adapterRules = new HashMap<Long, RuleEntry>();
					}
					
					RuleEntry entry = new RuleEntry(pairs.getValue(), adapterTarget.path);
					adapterRules.put(entry.ruleData.optLong("db_id"), entry);
				
					adapterTarget.adapterView.setTag(adapterRulesTag, adapterRules);
					AppLog.log("Set rules on view");
					// The stored entry covers rows added later, while this call styles the views
					// already on screen.
					applyRulesToAdapter(adapterTarget, pairs.getValue(), applyOriginal);
				}
				
			} catch (Exception e) {
				
				// catch rule exception
				AppLog.logException(e);
			}
		}
		AppLog.log("End rendering of views, applyOriginal is " + applyOriginal);
	}

	/**
	 * Applies rules to the children of an adapter view.
	 * 
	 * @param target
	 * @param jsonObject
	 * @param restore
	 */
	private static void applyRulesToAdapter(AdapterTarget target, JSONObject jsonObject,
			boolean restore) {

		// These are the views the path matched, which are the rows only when the row entry was the
		// last.
		List<View> childViews = target.childViews;
		if (childViews == null) {
			return;
		}

		// An empty list or a rule without properties changes nothing.
		if (childViews.size() > 0 && jsonObject != null
				&& !jsonObject.isNull("properties")) {
			try {
				JSONArray props = jsonObject.getJSONArray("properties");
				// The same properties array goes to every matched view, with restore passed
				// through to RuleApplier.
				for (int i = 0; i < childViews.size(); i++) {
					RuleApplier.applyRules(childViews.get(i), props, appContext,
							restore);
				}
			} catch (JSONException e) {
				// malformed properties are ignored
			}
		}

	}

	/**
	 * Applies the rule's properties to a view.
	 * 
	 * @param v
	 * @param rule
	 * @param restore
	 */
	public static void applyRules(View v, JSONObject rule, boolean restore) {

		// Null views, such as a stored path that does not resolve in a new row, are ignored.
		if (v == null) {
			return;
		}

		try {
			// A missing or JSON-null properties field is skipped without error.
			if (rule != null && !rule.isNull("properties"))
				RuleApplier.applyRules(v, rule.getJSONArray("properties"), appContext, restore);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Applies the variation's rules to the current activity on the UI thread.
	 * @param original whether original state should be applied or variations
	 */
	private void applyDesignRules(final boolean original) {

		// Both a variation and an attached activity are required, so this does nothing before the
		// first named execute action.
		if (this.variation == null ||    this.activity == null) {
			return;
		}

		// getSimpleName drops the package, so activities sharing a simple name in different
		// packages share rules.
		final String className = this.activity.getClass().getSimpleName();

		// Rules and root view are read now on the calling thread, while the Runnable reads the
		// activity and variation fields when it runs; a reset followed by a new variation
		// therefore restores with the old variation's rules.
		final HashMap<String, JSONObject> rules = this.variation
				.getViewGroup(className);

		final View rootView = this.activity.getWindow().getDecorView();

		// Views may only be changed on the UI thread, so rendering is posted there.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AppLog.log("Apply original is " + original);
					// fails when the activity has been released meanwhile
					activity.getResources();
					renderRules(rules, rootView, original);

					// Only the applying pass reports the new screen; restoring originals sends no
					// snapshot.
					if (!original) {
						sendSnapshot(activity, variation);
					}
				} catch (Exception e) {
					AppLog.log("Unable to apply rule in design mode. Probably the activity was switched.");
					AppLog.logException(e);
				}
			}
		});

	}

	/**
	 * Sends a new snapshot of the current activity.
	 */
	public void refresh() {
		// Uses the current fields, so the snapshot carries test and variation ids once a variation
		// is set.
		sendSnapshot(activity, variation);
	}

	public void sendSnapshot(final Activity activity, final Variation variation) {

		// Waits 750 ms so the rendered changes and layout settle before capture, then reads the
		// views on the UI thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {

				// Activity and variation are the values passed at call time, but the session is
				// checked only when the delayed task runs.
				if (activity == null || !isSessionActive()) {

					AppLog.log("Activity is null or session id does not exist");
					return;
				}

				View decorView = null;
				try {
					decorView = activity.getWindow().getDecorView();
				} catch (Exception e) {
					AppLog.logException(e);
					return;
				}

				JSONObject snapshot = new JSONObject();
				try {
					// sessionId is non-null here because isSessionActive was checked above.
					snapshot.put("sessionid", sessionId.intValue());
					AppLog.log("Session id is " + sessionId);
					String screenName = activity.getClass().getSimpleName();

					if (variation != null) {
						AppLog.log("Start recording " + variation.getId() + " "
								+ variation.getVariationId());
						snapshot.put("test_id", variation.getId());
						snapshot.put("variation_id", variation.getVariationId());
					} else {
						AppLog.log("Start recording no test available");
					}

					// The first ViewPager's page joins the screen key: with page 2 on a screen
					// named MainActivity the entry is named MainActivity2, so each page is
					// reported as its own screen.
					Integer pagerIndex = findPagerIndex(decorView);
					snapshot.put("name", screenName);
					snapshot.put("image",
							ScreenCapture.captureScreenshot(activity));

					JSONArray screenKeyArr = new JSONArray();
					
					if (pagerIndex != null) {
						// The screen entry is built with -1 where view entries carry their child
						// index.
						JSONObject refEntry = new Rule(screenName+pagerIndex, -1).json;
						screenKeyArr.put(refEntry);
					} else {
						JSONObject refEntry = new Rule(screenName, -1).json;
						screenKeyArr.put(refEntry);
					}
					AppLog.log("Screen Key is "+screenKeyArr.toString());
					// The tree starts at 0 below the screen entry, so every node's key begins with
					// the screen entry and then the decor view's entry.
					JSONObject data = buildViewTree(screenKeyArr, decorView, activity.getResources(), 0);

					JSONArray dataArr = new JSONArray();
					dataArr.put(data);

					snapshot.put("data", dataArr);
					JSONObject message = new JSONObject();
					message.put("event_type", "snapshot");
					message.put("snapshot", snapshot);
					// The message is handed to the connection's queue rather than sent here.
					ServerConnection.enqueueMessage(message);

					AppLog.showMessage(activity, "Design session activated");

				} catch (JSONException e) {
					AppLog.showMessage(activity, "Design session, failed to activate.");
					AppLog.logException(e);
				} catch (Exception e) {
					AppLog.showMessage(activity, "Design session, failed to activate.");
					AppLog.logException(e);
				}
			}
		}, 750);

	}

	public Integer findPagerIndex(View parent) {

		// Returns null without ViewPager support, for a null view, or when no pager exists.
		if (!AppLog.hasViewPagerSupport()) {
			return null;
		}

		if (parent == null) {
			return null;
		}

		if (parent instanceof ViewPager) {
			ViewPager pager = (ViewPager) parent;
			return pager.getCurrentItem();
		}

		if (!(parent instanceof ViewGroup)) {
			return null;
		}

		ViewGroup group = (ViewGroup) parent;
		// Depth-first in child order, stopping at the first ViewPager, so with several pagers only
		// the first one's page counts.
		for (int i = 0; i < group.getChildCount(); i++) {
			Integer pagerIndex = findPagerIndex(group.getChildAt(i));
			if (pagerIndex != null) {
				return pagerIndex;
			}
		}

		return null;
	}

	/**
	 * Builds a JSON tree describing the view and its children.
	 * 
	 * @param parentKey
	 * @param rootView
	 * @param res
	 * @param depth
	 * @return
	 */
	public static JSONObject buildViewTree(JSONArray parentKey,
			View rootView, Resources res, int depth) {
		if (rootView == null) {
			return null;
		}
		
		// The depth argument is the view's index among its parent's children, and the root gets 0.
		String className = rootView.getClass().getSimpleName();
		
		Rule rule = new Rule(className, depth);
		
		// Create local parent key from new JSONArray as we don't want this to rub off on other JSONArray call that may follow in sequence.
		JSONArray newParentKey;
		try {
			newParentKey = parentKey == null ? new JSONArray() : new JSONArray(parentKey.toString());
		} catch (JSONException e2) {
			e2.printStackTrace();
			return null;
		}

		// This node's entry goes after the copied ancestors, forming the path that describeView
		// stores as entryName and that children copy.
		newParentKey.put(rule.json);

		// Description of the view itself
		JSONObject retObject = describeView(rootView, newParentKey, res, rule);

		// We get a view and we must go deeper on children items
		if (rootView instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) rootView;

			JSONArray childrenArr = new JSONArray();
			for (int i = 0; i < parent.getChildCount(); i++) {
				// Each child's index i is stored in its entry, the child index a path needs for
				// resolvePath to reach that child.
				childrenArr.put(buildViewTree(newParentKey, parent.getChildAt(i), res, i));
			}
			try {
				retObject.put("children", childrenArr);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		return retObject;
	}

	private static JSONObject describeView(View view, JSONArray newParentKey, Resources res, Rule rule) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("entryName", newParentKey.toString());
			try {
				int id = view.getId();
				// Views without an id have View.NO_ID, which is -1, and get no resource names; ids
				// missing from resources throw NotFoundException, which is logged while the rest
				// of the description continues.
				if (id >= 0) {
					String resourceName = res.getResourceName(id);
					String packageName = res.getResourcePackageName(id);
					String typeName = res.getResourceTypeName(id);
					obj.put("resourceName", resourceName);
					obj.put("packageName", packageName);
					obj.put("typeName", typeName);
				}
			} catch (Resources.NotFoundException e) {
				AppLog.log(e.getMessage());
			}

			obj.put("name", view.getClass().getName());
			obj.put("width", view.getWidth());
			obj.put("height", view.getHeight());
			obj.put("visibility",
					AppLog.visibilityName(view.getVisibility()));


			// ColorDrawable.getColor needs Honeycomb; other backgrounds report an empty string.
			if (AppLog.sdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				obj.put("bgColor",
						view != null
								&& view.getBackground() instanceof ColorDrawable ? TextViewJson
								.toHexColor(((ColorDrawable) view
										.getBackground()).getColor()) : "");
			}
			int[] xy = new int[2];
			// Coordinates are absolute screen positions, not offsets within the parent.
			view.getLocationOnScreen(xy);
			obj.put("x", xy[0]);
			obj.put("y", xy[1]);
			obj.put("soundEffectsEnabled", view.isSoundEffectsEnabled());
			obj.put("verticalScrollBarEnabled", view.isVerticalScrollBarEnabled());
			obj.put("horizontalScrollBarEnabled", view.isHorizontalScrollBarEnabled());
			obj.put("clickable", view.isClickable());
			obj.put("scrollBarFadingEnabled", view.isScrollbarFadingEnabled());
			if (AppLog.hasAlphaSupport()) {
				obj.put("alpha", view.getAlpha());
			}

			// Button is tested before TextView because Button extends TextView.
			if (view instanceof Button) {
				obj.put("type", "Button");
				obj.put("properties", TextViewJson.describe((Button) view));
			} else if (view instanceof TextView) {
				obj.put("type", "TextView");
				obj.put("properties", TextViewJson.describe((TextView) view));
			} else if (view instanceof ImageView) {
				obj.put("type", "ImageView");
			}

		} catch (JSONException e) {
			AppLog.logException(e);
		}

		if (AppLog.hasViewPagerSupport() && view instanceof ViewPager) {
			ViewPager viewPager = (ViewPager) view;
			
			// Set after entryName was written, so the page number reaches this pager's entry only
			// in the keys of its descendants, where resolvePath checks it.
			rule.setValue(currentItem, viewPager.getCurrentItem());

			try {
				// The app's own listener is read from ViewPager's private field by reflection so
				// the wrapper can keep forwarding to it; if the field is missing, the failure is
				// only logged.
				Field listenerField = ViewPager.class
						.getDeclaredField("mOnPageChangeListener");

				listenerField.setAccessible(true);
				ViewPager.OnPageChangeListener appListener = (ViewPager.OnPageChangeListener) listenerField
						.get(viewPager);

				// Skipping an existing wrapper keeps repeated snapshots from wrapping the listener
				// more than once.
				if (!(appListener instanceof PageChangeWrapper)) {
					viewPager.setOnPageChangeListener(new PageChangeWrapper(
							instance, appListener));
				}

			} catch (NoSuchFieldException e) {
				AppLog.logException(e);
			} catch (IllegalAccessException e) {
				AppLog.logException(e);
			} catch (IllegalArgumentException e) {
				AppLog.logException(e);
			}
		}
		return obj;
	}

	public boolean isSessionActive() {
		return sessionId != null;
	}

	@Override
	public void onResult(String result) {

		JSONObject message;
		try {
			// Results that are not valid JSON are dropped.
			message = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		if ("snapshot".equals(message.optString("action"))) {
			AppLog.log("Got snapshot action");
			// optInt gives 0 when sessionid is missing, which still marks the session active.
			sessionId = Integer.valueOf(message.optInt("sessionid"));
			// send the requested snapshot
			AppLog.log("Snapshot message for session "
					+ sessionId + " ts " + System.currentTimeMillis());

			// Sent without a variation, so this snapshot carries no test or variation ids.
			sendSnapshot(activity, null);

		} else if ("execute".equals(message.optString("action"))) {

			AppLog.log("Got execute action "+message .toString());
			// Reset runs first so the old variation's views are restored before a new variation
			// replaces it and is applied.
			if (message.optBoolean("reset")) {
				applyDesignRules(true);
			}

			AppLog.log("name is null ? " + message.isNull("name"));
			if (!message.isNull("name")) {

				// The whole message is used to build the Variation when it has a name.
				this.variation = new Variation(message);
				applyDesignRules(false);
			}

		}
	}

}
