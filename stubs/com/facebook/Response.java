/*
 * Stand-in for the Facebook SDK 3.x Response: a JSON object answer as a GraphObject, a JSON array
 * answer (a batch) as a GraphObjectList, and an error for an HTTP error status, an "error" object
 * or an answer that is not JSON.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Response {

	private final GraphObject graphObject;
	private final GraphObjectList<GraphObject> graphObjectList;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, GraphObjectList<GraphObject> graphObjectList, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.graphObjectList = graphObjectList;
		this.error = error;
	}

	static Response fromBody(int status, String body) {
		try {
			Object json = new JSONTokener(body).nextValue();
			JSONObject errorObject = json instanceof JSONObject ? ((JSONObject) json).optJSONObject("error") : null;
			if (errorObject != null)
				return new Response(null, null, new FacebookRequestError(errorObject.optString("message")));
			if (status >= 400)
				return new Response(null, null, new FacebookRequestError("HTTP " + status + ": " + body));
			if (json instanceof JSONArray) {
				GraphObjectList<GraphObject> list = new GraphObjectList<GraphObject>();
				for (int i = 0; i < ((JSONArray) json).length(); i++)
					list.add(new GraphObject(((JSONArray) json).optJSONObject(i)));
				return new Response(null, list, null);
			}
			return new Response(new GraphObject((JSONObject) json), null, null);
		} catch (JSONException | ClassCastException e) {
			return new Response(null, null, new FacebookRequestError("Not a Graph answer: " + body));
		}
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public GraphObjectList<GraphObject> getGraphObjectList() {
		return graphObjectList;
	}
}
