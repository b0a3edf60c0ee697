/*
 * Stand-in for the Facebook SDK 3.x UserSettingsFragment: the login screen. It shows the user's
 * name, or that nobody is logged in, and one Log in / Log out button. Logging in opens a session
 * without Facebook (see Session) and asks the Graph for `me`; logging out forgets the session.
 */
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserSettingsFragment extends Fragment {

	public interface UserInfoCallback {
		void getUserInfo(GraphUser user);
	}

	public UserInfoCallback mUserCallback;

	private List<String> readPermissions = Collections.emptyList();
	private LoginButton.OnErrorListener onErrorListener;
	private Session.StatusCallback sessionStatusCallback;
	private GraphUser user;
	private TextView userName;
	private Button button;

	public void setReadPermissions(String[] permissions) {
		readPermissions = Arrays.asList(permissions);
	}

	public void setOnErrorListener(LoginButton.OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		sessionStatusCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		userName = new TextView(getActivity());
		userName.setTextSize(20);
		button = new Button(getActivity());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
					user = null;
					tell(session);
				} else {
					session = Session.openForRead(getActivity(), readPermissions);
					tell(session);
					fetchUser(session);
				}
				updateView();
			}
		});
		layout.addView(userName);
		layout.addView(button);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// A remembered session shows its user without a new login.
		if (session == null || !session.isOpened())
			session = Session.openActiveSession(getActivity(), false, null);
		if (session != null && session.isOpened() && user == null)
			fetchUser(session);
		updateView();
	}

	private void tell(Session session) {
		if (sessionStatusCallback != null)
			sessionStatusCallback.call(session, session.getState(), null);
	}

	private void fetchUser(Session session) {
		Bundle params = new Bundle();
		params.putString("fields", "id,name");
		new Request(session, "me", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					if (onErrorListener != null)
						onErrorListener.onError(new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				user = new GraphUser(response.getGraphObject().getInnerJSONObject());
				if (mUserCallback != null)
					mUserCallback.getUserInfo(user);
				if (isAdded())
					updateView();
			}
		}).executeAsync();
	}

	private void updateView() {
		Session session = Session.getActiveSession();
		boolean open = session != null && session.isOpened();
		// Only the name is shown here as text, while the SDK's fragment also shows the user's
		// profile picture.
		userName.setText(!open ? "Not logged in" : user != null ? user.getName() : "Logged in");
		button.setText(open ? "Log out" : "Log in");
	}
}
