/* Stand-in for the Facebook SDK 3.x GraphUser: the `me` object (id, name). */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getName() {
		return getInnerJSONObject().optString("name");
	}
}
