/*
 * Stand-in for the Facebook SDK 3.x Session. Sign-in happens without Facebook: logging in opens a
 * session with a token made here and the asked permissions, remembered in the app's private
 * preferences so that openActiveSession can reopen it without any UI. Status callbacks are told
 * later on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	private static final String CACHE = "com.facebook.SessionCache";
	private static Session activeSession;
	/** The callbacks of the app's screens, told of every change of the active session. */
	static final List<StatusCallback> listeners = new CopyOnWriteArrayList<StatusCallback>();

	private final Context context;
	private final String token;
	private final Set<String> permissions;
	private SessionState state = SessionState.CREATED;
	private boolean requestPending;

	private Session(Context context, String token, Collection<String> permissions) {
		this.context = context.getApplicationContext();
		this.token = token;
		this.permissions = new LinkedHashSet<String>(permissions);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Reopens the session remembered from the last login; without one, returns null. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		SharedPreferences cache = activity.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		String token = cache.getString("token", null);
		if (token == null)
			return null;
		activeSession = new Session(activity, token, Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
		activeSession.setState(SessionState.OPENED, callback);
		return activeSession;
	}

	/** A login: a new session with the read permissions asked for, remembered for later. */
	public static Session openForRead(Context context, List<String> permissions) {
		activeSession = new Session(context, UUID.randomUUID().toString(), permissions);
		activeSession.remember();
		activeSession.setState(SessionState.OPENED, null);
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return token;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		if (requestPending)
			throw new UnsupportedOperationException("Session: a permission request is already pending.");
		requestPending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				requestPending = false;
				permissions.addAll(request.permissions);
				remember();
				setState(SessionState.OPENED_TOKEN_UPDATED, null);
			}
		});
	}

	/** A logout: closes the session and forgets it. */
	public void closeAndClearTokenInformation() {
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().commit();
		setState(SessionState.CLOSED, null);
	}

	private void remember() {
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().putString("token", token)
				.putString("permissions", TextUtils.join(",", permissions)).commit();
	}

	private void setState(final SessionState newState, final StatusCallback callback) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.call(Session.this, newState, null);
				for (StatusCallback listener : listeners)
					listener.call(Session.this, newState, null);
			}
		});
	}
}
