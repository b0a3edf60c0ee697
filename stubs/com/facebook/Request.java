/*
 * Stand-in for the Facebook SDK 3.x Request: sends the request as real HTTP to the Graph base URL
 * set in the system property "facebook.graph.url" (pointed at this machine; unset, every request
 * fails), with the session's token, and wraps the JSON that comes back in a Response.
 */
package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	final Callback callback;
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final String version;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this(session, graphPath, parameters, httpMethod, callback, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback, String version) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
		this.version = version;
	}

	/** The callback runs later on the main thread, never inside this call. */
	public RequestAsyncTask executeAsync() {
		return new RequestBatch(Collections.singletonList(this)).executeAsync();
	}

	/** Runs on a background thread. */
	Response execute() {
		try {
			String base = System.getProperty("facebook.graph.url");
			if (base == null)
				throw new IOException("facebook.graph.url is not set");
			StringBuilder query = new StringBuilder("access_token=").append(encode(session.getAccessToken()));
			for (String key : parameters.keySet())
				query.append('&').append(encode(key)).append('=').append(encode(String.valueOf(parameters.get(key))));
			String path = (version != null ? version + "/" : "") + graphPath.replaceFirst("^/", "");
			boolean post = httpMethod == HttpMethod.POST;
			URL url = new URL(base.replaceFirst("/$", "") + "/" + path + (post ? "" : "?" + query));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; in != null && (read = in.read(buffer)) != -1;)
				body.write(buffer, 0, read);
			connection.disconnect();
			return Response.fromBody(status, body.toString("UTF-8"));
		} catch (IOException e) {
			return new Response(null, null, new FacebookRequestError(e.toString()));
		}
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
