/*
 * Checks the settings screen, which locks the navigation drawer and hides menu items while it is
 * open, together with the menu's feedback, FAQ, about and upgrade entries of MainActivity. The
 * helpers reach the activity's options menu by reflection and open settings by waiting for the
 * preference fragment and its list adapter, so that tests can tap rows by preference key. Dialog
 * contents are read through Robolectric's ShadowAlertDialog, and started activities through the
 * activity's shadow.
 */
package com.drarimex.photodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import com.drarimex.photodownloader.fragments.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** Jobs 13 (settings) and 14 (the menu's dialogs). */
public class SettingsAndMenuTest extends AppHost {

	Menu optionsMenu() throws Exception {
		// The activity keeps its menu in the private field mMenu, which is read by reflection so
		// that item visibility can be checked; if the field is renamed, getDeclaredField throws
		// NoSuchFieldException.
		Field field = MainActivity.class.getDeclaredField("mMenu");
		field.setAccessible(true);
		return (Menu) field.get(activity);
	}

	PreferenceFragment openSettings() throws Exception {
		menu(R.id.menu_settings);
		waitForScreen(Preferences.class);
		// The preference fragment is looked up in the framework fragment manager, and tapping rows
		// needs its list view and adapter, which exist only once its view is built.
		waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.preferences_container) != null);
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences_container);
		waitFor(() -> settings.getListView() != null && settings.getListView().getAdapter() != null);
		return settings;
	}

	/** Taps the settings row of the preference with that key. */
	static void tapSetting(PreferenceFragment settings, String key) {
		// row keeps the last index whose key matches; with no match it stays 0 and the first row
		// is tapped.
		int row = 0;
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++)
			if (settings.getPreferenceScreen().getPreference(i).getKey().equals(key))
				row = i;
		// The view argument is null, and both the position and the id equal the row index; idle
		// lets the resulting dialog or change settle.
		settings.getListView().performItemClick(null, row, row);
		idle();
	}

	@Test
	public void settingsLockTheDrawerAndBackRestoresItAndRereadsTheLimit() throws Exception {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		closeDrawer();
		PreferenceFragment settings = openSettings();
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.relative_layout_drawer)));
		assertFalse(optionsMenu().findItem(R.id.menu_about).isVisible());
		assertFalse(optionsMenu().findItem(R.id.menu_settings).isVisible());

		// The free build can't switch full resolution on.
		tapSetting(settings, "full_res");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("full_res", false));
		tapSetting(settings, "query_limit_NEW");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("query_limit_NEW", false));
		// The tap stores true and the open screen shows a limit of 1000; back then sets 5000, the
		// value that the grid below asks for.
		assertEquals(1000, activity.limit);

		activity.onBackPressed();
		idle();
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.relative_layout_drawer)));
		assertTrue(optionsMenu().findItem(R.id.menu_about).isVisible());
		assertEquals(5000, activity.limit);
		assertNull(activity.getFragmentManager().findFragmentById(R.id.preferences_container));

		// Without the limit, photo lists ask for 5000 and reach the grid another way.
		GridView grid = openTagged(2);
		assertEquals(2, grid.getAdapter().getCount());
		// The first /me/photos request is the one the grid sent, and its decoded query must carry
		// limit=5000.
		assertTrue(graph.requested("/me/photos?").get(0).contains("limit=5000"));
	}

	@Test
	public void theDownloadFolderIsCleanedBeforeItIsSaved() throws Exception {
		PreferenceFragment settings = openSettings();
		tapSetting(settings, "download_directory");
		EditTextPreference folder = (EditTextPreference) settings.findPreference("download_directory");
		AlertDialog dialog = (AlertDialog) folder.getDialog();
		// The input has leading and trailing spaces, a colon, a backslash, an asterisk and a
		// question mark; the expected text shows the spaces trimmed, the colon and the last two
		// characters turned into hyphens, and the backslash turned into a slash.
		folder.getEditText().setText(" my:photos\\2024*? ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Some illegal characters have been replaced.", toast());
		assertEquals("my-photos/2024--", folder.getEditText().getText().toString());
		// The first OK only rewrites the text and keeps the dialog open; the second one, with
		// clean text, saves the value and closes the dialog.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("my-photos/2024--", PreferenceManager.getDefaultSharedPreferences(activity).getString("download_directory", null));
	}

	@Test
	public void thumbnailsFollowTheQualityAndSizeSettings() throws Exception {
		// hq_gallery makes the grid load each photo's jpg with no .png request, and thumb 120 sets
		// the column width to 120 dp in pixels, which is 120 at density 1.0 and 180 at 1.5.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hq_gallery", true).putString("thumb", "120").commit();
		GridView grid = openTagged(2);
		waitFor(() -> !graph.requested("/t2.jpg").isEmpty());
		assertTrue(graph.requested(".png").isEmpty());
		assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, activity.getResources().getDisplayMetrics()), grid.getColumnWidth());
	}

	@Test
	public void feedbackWantsTwentyCharactersThenOpensAnEmailChooser() throws Exception {
		menu(R.id.menu_feedback);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
		// "It stops" has 8 characters, under the minimum of 20, so OK only toasts and the dialog
		// stays; the second text has 24.
		input.setText("It stops");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("You must write at least 20 characters", toast());
		assertTrue(dialog.isShowing());

		input.setText("The album download stops");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("PhotoDownloader 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body starts with the user's text and a blank line, and whatever follows is not
		// checked.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("The album download stops\n\n"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void faqAboutAndUpgradeToPlus() throws Exception {
		menu(R.id.menu_faq);
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Where are my photos saved?"));
		menu(R.id.menu_about);
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Version 1.0"));

		// The upgrade item is visible in this build, and it opens the store page of the Plus
		// package.
		assertTrue(optionsMenu().findItem(R.id.menu_plus).isVisible());
		menu(R.id.menu_plus);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.drarimex.photodownloaderplus", market.getDataString());
	}
}
