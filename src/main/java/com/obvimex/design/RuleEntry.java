/*
 * Pairs an adapter rule's JSON with the path replayed on each newly added row.
 */
package com.obvimex.design;

import org.json.JSONObject;

public final class RuleEntry {
	protected JSONObject ruleData;
	protected RuleList path;
	
	public RuleEntry(JSONObject ruleData, RuleList path) {
		this.ruleData = ruleData;
		this.path = path;
	}
}
