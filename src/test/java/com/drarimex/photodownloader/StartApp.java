/*
 * Prints, without asserting anything, what MainActivity shows at start: the title, the drawer
 * state, the drawer rows plus the downloads link, the screen fragment with its texts, and whether
 * the downloads panel is hidden.
 */
package com.drarimex.photodownloader;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start (see README): MainActivity created as Android starts it, and what its screen
 * shows printed.
 */
public class StartApp extends AppHost {

	@Test
	public void show() {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		System.out.println("Title:     " + activity.getSupportActionBar().getTitle());
		System.out.println("Drawer:    " + (layout.isDrawerOpen(activity.findViewById(R.id.relative_layout_drawer)) ? "open" : "closed"));
		System.out.println("Rows:      " + rows(drawer.getAdapter(), drawer, 0) + " + "
				+ ((TextView) activity.findViewById(R.id.openDownloadsDrawer)).getText());
		System.out.println("Container: " + screen().getClass().getSimpleName() + " " + texts(screen().getView()));
		System.out.println("Downloads panel hidden: " + activity.getSupportFragmentManager().findFragmentById(R.id.downloader).isHidden());
	}

	/**
	 * Walks the view tree depth first and joins each TextView's text in brackets; buttons count
	 * too, since they extend TextView, and any other view adds only what its children add.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return "[" + ((TextView) view).getText() + "]";
		StringBuilder out = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
