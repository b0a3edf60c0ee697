/*
 * Drives the app's photo grid, albums list and image pager under Robolectric against the local
 * GraphServer held in graph, and checks the files each download writes under storage() and the
 * toasts shown when nothing is ticked. Each test first registers graph answers, whose keys are
 * matched as substrings of the decoded request path and parameters. It then clicks views or menu
 * items and waits with waitFor or waitForFile, since image loads and downloads finish on other
 * threads. Settings are changed by writing the default SharedPreferences directly, and a later
 * menu action picks them up without the settings screen being opened.
 */
package com.drarimex.photodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.drarimex.photodownloader.fragments.ImagePager;
import com.drarimex.photodownloader.fragments.ListAlbums;
import com.drarimex.photodownloader.fragments.ListPhotos;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.junit.Test;

import java.io.File;

/** Jobs 9 (the photos grid), 10 (albums download) and 11 (the image pager). */
public class PhotosTest extends AppHost {

	@Test
	public void theGridShowsThumbnailsAndDownloadsTheCheckedPhotos() throws Exception {
		GridView grid = openTagged(3);
		for (int i = 0; i < 3; i++) {
			ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.itemImage);
			// Each of the three cells must end up with a drawable whose class is named
			// PicassoDrawable before any box is ticked.
			waitFor(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		}
		// Cells 0 and 2 are ticked but not 1, so the test can show that only checked photos are
		// written: t1 and t3 appear, and t2 must not.
		click(grid.getChildAt(0).findViewById(R.id.itemCheck));
		click(grid.getChildAt(2).findViewById(R.id.itemCheck));
		menu(R.string.menu_download);
		waitForFile(storage("Pictures/FacebookPhotos/Me/t1.jpg"), "photo 1");
		waitForFile(storage("Pictures/FacebookPhotos/Me/t3.jpg"), "photo 3");
		assertFalse(storage("Pictures/FacebookPhotos/Me/t2.jpg").exists());

		// The first Select ticks the one cell still unticked, cell 1, and the second clears every
		// box, so the last download has nothing to do.
		menu(R.string.menu_select);
		waitFor(() -> ((CheckBox) grid.getChildAt(1).findViewById(R.id.itemCheck)).isChecked());
		menu(R.string.menu_select);
		waitFor(() -> !((CheckBox) grid.getChildAt(0).findViewById(R.id.itemCheck)).isChecked());
		menu(R.string.menu_download);
		assertEquals("No photo selected", toast());
	}

	@Test
	public void fileNamesAndFoldersFollowTheSettings() throws Exception {
		GridView grid = openTagged(3);
		// The settings are written after the grid is open, so the download reads them when the
		// menu item is chosen; external_sd moves the root to storage("sd"), and subdir_album adds
		// the Tagged folder under the user's.
		File root = storage("sd");
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("external_sd", root.getPath())
				.putString("download_directory", "Mine").putBoolean("subdir_album", true).putString("filename", "num_old").commit();
		click(grid.getChildAt(0).findViewById(R.id.itemCheck));
		click(grid.getChildAt(1).findViewById(R.id.itemCheck));
		menu(R.string.menu_download);
		// Numbered from the oldest: the first of three photos is the third.
		waitForFile(new File(root, "Mine/Me/Tagged/0003.jpg"), "photo 1");
		waitForFile(new File(root, "Mine/Me/Tagged/0002.jpg"), "photo 2");

		// num_new numbers from the newest, so the same two photos become 0001 and 0002, and
		// subdir_user false drops the Me folder.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("filename", "num_new").putBoolean("subdir_user", false).commit();
		menu(R.string.menu_download);
		waitForFile(new File(root, "Mine/Tagged/0001.jpg"), "photo 1");
		waitForFile(new File(root, "Mine/Tagged/0002.jpg"), "photo 2");
	}

	@Test
	public void fullResolutionAsksForEachPhotosLargestImage() throws Exception {
		GridView grid = openTagged(2);
		// As a Plus build would have it: the free build's settings can't switch it on.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("full_res", true).commit();
		// The full-resolution answer comes in two steps: the query keyed on the photo id returns
		// an images list whose first source is full2.jpg on this server, and that URL answers
		// "full 2", so the file's content proves the first image was taken and not the one named
		// small.
		graph.answer("/full2.jpg", 200, "full 2".getBytes());
		graph.answer("SELECT object_id, images FROM photo WHERE object_id=t2 ",
				"{'data':[{'object_id':'t2','images':[{'source':'" + graph.url("/full2.jpg") + "'},{'source':'small'}]}]}");
		click(grid.getChildAt(1).findViewById(R.id.itemCheck));
		menu(R.string.menu_download);
		waitForFile(storage("Pictures/FacebookPhotos/Me/t2.jpg"), "full 2");
	}

	@Test
	public void albumsDownloadEveryPhotoIntoAFolderPerAlbum() throws Exception {
		login();
		// The album name holds a colon so that the folder name can be checked; the Trip- 2024
		// folder expected below shows the colon turned into a hyphen.
		graph.answer("me/albums", batch("{'data':[{'id':'a1','name':'Trip: 2024','count':2,'cover_photo':'c1'},{'id':'a2','name':'Home','count':1,'cover_photo':'c2'}]}", "{}"));
		graph.answer("/p1.jpg", 200, "p1".getBytes()).answer("/p2.jpg", 200, "p2".getBytes()).answer("/p3.jpg", 200, "p3".getBytes());
		graph.answer("SELECT src_big, object_id FROM photo WHERE album_object_id=a1", "{'data':[{'object_id':'p1','src_big':'" + graph.url("/p1.jpg") + "'},{'object_id':'p2','src_big':'" + graph.url("/p2.jpg") + "'}]}");
		graph.answer("SELECT src_big, object_id FROM photo WHERE album_object_id=a2", "{'data':[{'object_id':'p3','src_big':'" + graph.url("/p3.jpg") + "'}]}");
		// A second query for album a2, keyed on images instead of src_big, serves the
		// full-resolution step at the end; it points p3 at p1.jpg, so the file's content shows
		// which query was used.
		graph.answer("SELECT images, object_id FROM photo WHERE album_object_id=a2", "{'data':[{'object_id':'p3','images':[{'source':'" + graph.url("/p1.jpg") + "'}]}]}");
		drawer(3);
		chooseInDialog(0);
		waitForScreen(ListAlbums.class);
		menu(R.string.menu_download);
		assertEquals("No album selected", toast());

		// The row at position 0 of the wrapping adapter is built with getView and its checkbox is
		// clicked; the downloads that follow show that this is the Trip album.
		click(((HeaderViewListAdapter) list().getAdapter()).getView(0, null, list()).findViewById(R.id.album_checkBox));
		menu(R.string.menu_download);
		waitForFile(storage("Pictures/FacebookPhotos/Me/Trip- 2024/p1.jpg"), "p1");
		waitForFile(storage("Pictures/FacebookPhotos/Me/Trip- 2024/p2.jpg"), "p2");
		// Home was not ticked, so not even its folder may be created.
		assertFalse(storage("Pictures/FacebookPhotos/Me/Home").exists());

		menu(R.string.menu_select);
		menu(R.string.menu_download);
		waitForFile(storage("Pictures/FacebookPhotos/Me/Home/p3.jpg"), "p3");

		// Full resolution (a Plus build's setting) takes each photo's largest image.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("full_res", true).commit();
		// p3 is deleted so that the wait below can only pass on a fresh download, and Select now
		// clears both ticks before Home alone is ticked.
		storage("Pictures/FacebookPhotos/Me/Home/p3.jpg").delete();
		menu(R.string.menu_select);
		click(((HeaderViewListAdapter) list().getAdapter()).getView(1, null, list()).findViewById(R.id.album_checkBox));
		menu(R.string.menu_download);
		// The content p1 shows that the images query, which maps p3 to p1.jpg, was used instead of
		// src_big.
		waitForFile(storage("Pictures/FacebookPhotos/Me/Home/p3.jpg"), "p1");
	}

	@Test
	public void recreatedScreensKeepTheirTicks() throws Exception {
		openTagged(2);
		menu(R.string.menu_select);
		// recreate destroys and rebuilds the activity, so activity is read again from the
		// controller, and the ticks set by Select must survive it.
		controller.recreate();
		activity = controller.get();
		waitForScreen(ListPhotos.class);
		menu(R.string.menu_select); // all were selected: this deselects them
		menu(R.string.menu_download);
		assertEquals("No photo selected", toast());

		graph.answer("me/albums", batch("{'data':[{'id':'a1','name':'Trip','count':1,'cover_photo':'c1'}]}", "{}"));
		// The key album_object_id=a1 matches whichever photo query the download sends for the
		// album, and the photo points at t1.jpg, so its file holds "photo 1".
		graph.answer("album_object_id=a1", "{'data':[{'object_id':'p1','src_big':'" + graph.url("/t1.jpg") + "'}]}");
		drawer(3);
		chooseInDialog(0);
		waitForScreen(ListAlbums.class);
		click(((HeaderViewListAdapter) list().getAdapter()).getView(0, null, list()).findViewById(R.id.album_checkBox));
		// The tick on the album row must outlive this recreate too, since the download afterwards
		// writes Trip/p1.jpg.
		controller.recreate();
		activity = controller.get();
		waitForScreen(ListAlbums.class);
		menu(R.string.menu_download);
		waitForFile(storage("Pictures/FacebookPhotos/Me/Trip/p1.jpg"), "photo 1");
	}

	/**
	 * Sends a horizontal swipe at y 100: a down event, ten moves 10 ms apart that each cover a
	 * tenth of the distance, and an up at 110 ms, then idles so that the view handles it. For a
	 * width of 480, a drag from 470 to 10 moves in steps of 46 pixels.
	 */
	static void drag(View view, float fromX, float toX) {
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	@Test
	public void thePagerSwipesZoomsDownloadsAndShares() throws Exception {
		GridView grid = openTagged(3);
		click(grid.getChildAt(0).findViewById(R.id.itemImage));
		ImagePager pager = waitForScreen(ImagePager.class);
		ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pager);
		waitFor(() -> viewPager.getWidth() > 0);
		// A right-to-left drag turns the pager to the next page, item 1.
		drag(viewPager, viewPager.getWidth() - 10, 10);
		waitFor(() -> viewPager.getCurrentItem() == 1);

		// Each page is found by a tag equal to its position.
		ImageViewTouch image = (ImageViewTouch) viewPager.findViewWithTag(1);
		waitFor(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		// Once the image is zoomed to three times, a drag on it must pan the image rather than
		// turn the page, so the current item stays 1.
		image.zoomTo(3f, 0);
		waitFor(() -> image.getScale() > 1f);
		drag(image, viewPager.getWidth() - 10, 10);
		assertEquals(1, viewPager.getCurrentItem());

		// Download in the pager saves only the current photo, t2.
		menu(R.string.menu_download);
		waitForFile(storage("Pictures/FacebookPhotos/Me/t2.jpg"), "photo 2");

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("full_res", true).commit();
		// With full_res on, the pager asks /t2 for its images; the answer points at t1.jpg, so a
		// file holding "photo 1" proves that the asked images were used.
		graph.answer("/t2?", "{'images':[{'source':'" + graph.url("/t1.jpg") + "'}]}");
		storage("Pictures/FacebookPhotos/Me/t2.jpg").delete();
		// The answer comes after a swipe to the next photo: the file still takes the asked id.
		shadowOf(activity).clickMenuItem(R.string.menu_download);
		// setCurrentItem without smooth scrolling jumps straight to the third photo, t3, whose
		// file must not appear.
		viewPager.setCurrentItem(2, false);
		waitForFile(storage("Pictures/FacebookPhotos/Me/t2.jpg"), "photo 1");
		assertFalse(storage("Pictures/FacebookPhotos/Me/t3.jpg").exists());
		// requested keeps the arrival order, so get(0) is the pager's request, and it must ask for
		// the images field.
		assertTrue(graph.requested("/t2?").get(0).contains("fields=images"));

		// A collection while the shared photo loads doesn't lose the share.
		graph.answerHeld("/t3.jpg");
		// answerHeld makes /t3.jpg send one KiB and then stall, so the shared photo is still
		// loading when System.gc runs; release lets the rest through.
		menu(R.string.menu_share);
		System.gc();
		graph.release();
		// The share starts an activity for result, and its chooser wraps the share intent itself
		// in EXTRA_INTENT.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		// The photo is shared from a file named photo.jpeg in storage, and delivering the
		// chooser's result must delete it.
		File shared = storage("photo.jpeg");
		assertTrue(shared.isFile());
		shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
		idle();
		assertFalse(shared.exists());
	}
}
