package com.drarimex.photodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.drarimex.photodownloader.fragments.Feed;
import com.drarimex.photodownloader.fragments.ListPhotos;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would: plays Android's part in binding DownloadService (Robolectric
 * only records it), then creates MainActivity; a Graph server on 127.0.0.1 answers its requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	protected GraphServer graph;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected DownloadService service;

	@Before
	public void startApp() throws Exception {
		graph = new GraphServer();
		// Robolectric keeps the app's static fields from one test to the next.
		setStatic(Session.class, "activeSession", null);
		((List<?>) getStatic(Session.class, "listeners")).clear();
		setStatic(MainActivity.class, "currentPosition", 0);
		setStatic(Feed.class, "feedList", new ArrayList<>());
		setStatic(Feed.class, "HQ", false);
		setStatic(Picasso.class, "singleton", null);
		DownloadService.downloading = DownloadService.paused = false;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stopApp() {
		graph.stop();
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (a little clock time too, for Picasso) until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Logs in on the login screen as the user that `me` answers. */
	void login() throws Exception {
		graph.answer("/me?", "{'id':'1','name':'Ann Example'}");
		drawer(0);
		click(find(screen().getView(), Button.class, "Log in"));
		waitFor(() -> activity.userInfo != null);
	}

	void drawer(int row) {
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(row);
		idle();
		closeDrawer();
	}

	/** Robolectric draws nothing, so the drawer's closing animation never ends: ends it. */
	void closeDrawer() {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(activity.findViewById(R.id.relative_layout_drawer), false);
		idle();
	}

	void click(View view) {
		view.performClick();
		idle();
	}

	/** The first view under root of the given type (and text, for a TextView, when given). */
	static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text)))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	<T extends Fragment> T waitForScreen(Class<T> type) throws InterruptedException {
		waitFor(() -> type.isInstance(screen()) && screen().isResumed());
		return type.cast(screen());
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static void chooseInDialog(int which) {
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text of each row's TextView with the given id (0: the row's first TextView). */
	static List<String> rows(Adapter adapter, ViewGroup parent, int id) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, parent);
			if (row != null)
				rows.add(((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString());
		}
		return rows;
	}

	ListView list() {
		return (ListView) screen().getView().findViewById(R.id.list);
	}

	/** Taps row pos of the screen's list. */
	void tap(int pos) {
		list().performItemClick(null, pos, pos);
		idle();
	}

	/** A Graph batch answer: one entry {code, body} for each body (single quotes for double). */
	static String batch(String... bodies) throws Exception {
		org.json.JSONArray answer = new org.json.JSONArray();
		for (String body : bodies)
			answer.put(new org.json.JSONObject().put("code", 200).put("body", body.replace('\'', '"')));
		return answer.toString();
	}

	/** Serves n photos t1..tn: a thumbnail (a PNG) and the photo's own bytes. */
	String servePhotos(int n) {
		String data = "";
		for (int i = 1; i <= n; i++) {
			graph.answer("/t" + i + ".png", 200, png());
			graph.answer("/t" + i + ".jpg", 200, ("photo " + i).getBytes());
			data += ",{'id':'t" + i + "','picture':'" + graph.url("/t" + i + ".png") + "','source':'" + graph.url("/t" + i + ".jpg") + "'}";
		}
		return "{'data':[" + data.substring(1) + "]}";
	}

	GridView openTagged(int n) throws Exception {
		login();
		graph.answer("/me/photos?", servePhotos(n));
		drawer(3);
		chooseInDialog(1);
		GridView grid = (GridView) waitForScreen(ListPhotos.class).getView().findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() == n);
		return grid;
	}

	static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	static void waitForFile(File file, String content) throws Exception {
		waitFor(() -> file.isFile() && new String(read(file)).equals(content));
	}

	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	static byte[] png() {
		return android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
	}
}
