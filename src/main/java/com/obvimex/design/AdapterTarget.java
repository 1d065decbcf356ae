/*
 * Holds an adapter view that a rule path reached, the views matched beneath it, and, when the path
 * goes deeper than its rows, the remaining path for rows added later.
 */
package com.obvimex.design;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final public class AdapterTarget {
		protected List<View> childViews;
		protected AdapterView adapterView;
		protected RuleList path;
		
		public AdapterTarget(AdapterView adapterView, List<View> childViews) {
			this.adapterView = adapterView;
			this.childViews = childViews;
		}
		
		public AdapterTarget(AdapterView adapterView, List<View> childViews, RuleList path) {
			this(adapterView,childViews);
			this.path = path;
		}
	}
