/*
 * Checks the app's first screen and the login flow: the drawer's rows before and after login, a
 * failed login, a session reopened after its static holder is cleared, and the case with no
 * network, all with Graph answers from the local GraphServer.
 */
package com.drarimex.photodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.widget.UserSettingsFragment;
import com.drarimex.photodownloader.fragments.Feed;

import org.junit.Test;

import java.util.Arrays;

/** Jobs 1 (start) and 2 (log in and out). */
public class StartAndLoginTest extends AppHost {

	@Test
	public void startShowsTheOpenDrawerOverTheLoginScreen() {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Row 0 is the login entry and row 1 is empty; the drawer starts checked on row 0, with
		// the login fragment shown and the downloads panel hidden.
		assertEquals(Arrays.asList("LOGIN", "", "Feed", "My photos", "Friends", "Pages", "Groups", "My pages"), rows(drawer.getAdapter(), drawer, 0));
		assertEquals(0, drawer.getCheckedItemPosition());
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.relative_layout_drawer)));
		assertTrue(screen() instanceof UserSettingsFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.downloader).isHidden());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void logInShowsTheUserInTheDrawerAndLogOutForgetsIt() throws Exception {
		login();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals("Ann Example", rows(drawer.getAdapter(), drawer, 0).get(0));
		// Login reads the user from /me and asks only for id and name.
		assertTrue(graph.requested("/me?").get(0).contains("fields=id,name"));

		click(find(screen().getView(), Button.class, "Log out"));
		// Logging out clears userInfo on another thread, so the test waits for it before it reads
		// the drawer; afterwards, opening row 2 only toasts.
		waitFor(() -> activity.userInfo == null);
		assertEquals("LOGIN", rows(drawer.getAdapter(), drawer, 0).get(0));
		drawer(2);
		assertEquals("You are not logged in", toast());
	}

	@Test
	public void aFailedLoginIsToldAndLeavesNobodyInTheDrawer() throws Exception {
		// A 500 with the body "down" makes the login fail, and the toast must contain that body
		// text.
		graph.answer("/me?", 500, "down".getBytes());
		click(find(screen().getView(), Button.class, "Log in"));
		waitFor(() -> toast() != null && toast().contains("down"));
		assertEquals(null, activity.userInfo);
	}

	@Test
	public void aRememberedSessionReopensWithoutTheLoginScreen() throws Exception {
		login();
		String token = Session.getActiveSession().getAccessToken();
		// The Feed request sent after this must still carry the token from the first login.
		setStatic(Session.class, "activeSession", null); // as after the app was closed
		graph.answer("/fql?", "{'data':[]}");
		drawer(2);
		waitForScreen(Feed.class);
		waitFor(() -> !graph.requested("/fql?").isEmpty());
		assertTrue(graph.requested("/fql?").get(0).contains("access_token=" + token));
	}

	@Test
	public void withoutNetworkNothingIsAskedAndTheUserIsTold() throws Exception {
		login();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the app toasts and sends no /fql request at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		drawer(6);
		assertEquals("No connection", toast());
		assertFalse(graph.requests.stream().anyMatch(r -> r.startsWith("/fql")));
	}
}
