/*
 * Runs photo downloads through the DownloadService that AppHost binds. Each test opens tagged
 * photos, holds some photo answers at the server to stop a download partway, selects and downloads
 * everything, and then checks the panel fragment, the notifications, the downloads list's row
 * states and the files under Pictures/FacebookPhotos/Me. The helpers read the first notification's
 * text, the panel fragment, a view's text and each row's state text.
 */
package com.drarimex.photodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarimex.photodownloader.fragments.DownloaderList;
import com.drarimex.photodownloader.fragments.ListPhotos;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 12: the download service, its panel and the downloads list. */
public class DownloadsTest extends AppHost {

	/**
	 * Returns null while no notification is posted; only the first notification's text is read.
	 */
	String notification() {
		List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	Fragment panel() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.downloader);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	List<String> states() {
		return rows(list().getAdapter(), list(), R.id.videoDown_text);
	}

	void downloadAll() {
		menu(R.string.menu_select);
		menu(R.string.menu_download);
	}

	/** One photo whose download has begun and is held by the server until released. */
	File startOneHeldDownload() throws Exception {
		openTagged(1);
		graph.answerHeld("/t1.jpg");
		downloadAll();
		// The user's tagged photos go to the Me folder, named by photo id. The file exists once
		// the download has begun, before the held bytes arrive.
		File file = storage("Pictures/FacebookPhotos/Me/t1.jpg");
		waitFor(file::exists);
		return file;
	}

	@Test
	public void progressGoesToThePanelAndTheNotificationAndDownloadsPauseAndResume() throws Exception {
		// t1 is answered at once and t2 is held, so progress stops at 1 of 2, which is 50.0%.
		openTagged(2);
		graph.answerHeld("/t2.jpg");
		downloadAll();
		assertFalse(panel().isHidden());
		assertEquals("Download in progress: 0/2", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitFor(() -> text(R.id.partialDownload).equals("1/2"));
		assertEquals("50.0%", text(R.id.percentage));
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progressBarDownload)).getProgress());
		assertEquals("Download in progress: 1/2", notification());

		// Pausing while t2 is held removes the progress notification after the release. Resuming
		// fetches t2 again, and the finished file is 65536 bytes long.
		click(activity.findViewById(R.id.pauseDownload));
		assertEquals("Resume", text(R.id.pauseDownload));
		graph.release();
		waitFor(() -> notification() == null);
		click(activity.findViewById(R.id.pauseDownload));
		assertEquals("Pause", text(R.id.pauseDownload));
		waitFor(() -> read(storage("Pictures/FacebookPhotos/Me/t2.jpg")).length == 65536);
		waitFor(() -> "Download completed".equals(notification()) && panel().isHidden());
	}

	@Test
	public void filesResumedWhileTheLastTaskEndsAreStillDownloaded() throws Exception {
		File file = startOneHeldDownload();
		click(activity.findViewById(R.id.pauseDownload));
		graph.release();
		// The paused task gives its file back and ends; the main looper, not run meanwhile, still
		// counts it when the downloads are resumed.
		Thread.sleep(500);
		click(activity.findViewById(R.id.pauseDownload));
		waitFor(() -> read(file).length == 65536);
	}

	@Test
	public void theDownloadsListShowsEachStateRemovesAQueuedOneAndHidesTheDownloaded() throws Exception {
		// Three answers are held, so three downloads stay in flight and the fourth is queued.
		// Cancelling that queued row removes it, so t4 is never written.
		openTagged(4);
		graph.answerHeld("/t1.jpg").answerHeld("/t2.jpg").answerHeld("/t3.jpg");
		downloadAll();
		click(activity.findViewById(R.id.openDownloadsDrawer));
		waitForScreen(DownloaderList.class);
		// Three at a time: the fourth waits.
		waitFor(() -> states().equals(Arrays.asList("Downloading...", "Downloading...", "Downloading...", "Queued")));
		click(list().getAdapter().getView(3, null, list()).findViewById(R.id.videoDown_canc));
		assertEquals(3, states().size());
		graph.release();
		waitFor(() -> states().equals(Collections.nCopies(3, "Downloaded")) && panel().isHidden());
		assertFalse(storage("Pictures/FacebookPhotos/Me/t4.jpg").exists());

		// After every row is hidden, the info text takes the list's place.
		menu(R.string.menu_hide_downloaded);
		assertEquals(0, states().size());
		assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.infoText).getVisibility());

		// The panel's button closes the list and opens it again.
		click(activity.findViewById(R.id.showAllDownloads));
		waitForScreen(ListPhotos.class);
		click(activity.findViewById(R.id.showAllDownloads));
		waitForScreen(DownloaderList.class);
	}

	@Test
	public void aFileOfTheSameSizeIsSkippedFailuresToastOnceAndRetry() throws Exception {
		openTagged(4);
		File dir = storage("Pictures/FacebookPhotos/Me");
		dir.mkdirs();
		// "PHOTO 1" has the same 7-byte length as the served "photo 1", so t1 is skipped and keeps
		// its content. "old" differs in size, so t2 is fetched again. t3 is a directory and cannot
		// be written, so its state names t3.jpg.
		Files.write(new File(dir, "t1.jpg").toPath(), "PHOTO 1".getBytes());
		Files.write(new File(dir, "t2.jpg").toPath(), "old".getBytes());
		new File(dir, "t3.jpg").mkdir();
		graph.answer("/t4.jpg", 404, "not found".getBytes());
		int toasts = ShadowToast.shownToastCount();
		downloadAll();
		click(activity.findViewById(R.id.openDownloadsDrawer));
		waitForScreen(DownloaderList.class);
		waitFor(() -> states().get(1).equals("Downloaded") && !states().get(2).equals("Queued") && !states().get(3).equals("Queued"));
		assertEquals("Downloaded", states().get(0));
		assertEquals("PHOTO 1", new String(read(new File(dir, "t1.jpg"))));
		assertEquals("photo 2", new String(read(new File(dir, "t2.jpg"))));
		assertTrue(states().get(2), states().get(2).contains("t3.jpg"));
		// An error status fails the file instead of saving the error page as the photo.
		assertTrue(states().get(3), states().get(3).startsWith("HTTP 404"));
		assertFalse(new File(dir, "t4.jpg").exists());
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Some downloads failed", toast());

		new File(dir, "t3.jpg").delete();
		// With the blocking directory deleted, the failed row's button retries the download
		// instead of removing the row.
		click(list().getAdapter().getView(2, null, list()).findViewById(R.id.videoDown_canc));
		waitForFile(new File(dir, "t3.jpg"), "photo 3");
		waitFor(() -> states().get(2).equals("Downloaded"));
	}

	@Test
	public void cancelStopsTheBatchAndDropsThePartialFile() throws Exception {
		File file = startOneHeldDownload();
		click(activity.findViewById(R.id.cancelDownload));
		graph.release();
		// Cancelling hides the panel and clears the downloading flag at once; the partial file is
		// deleted once the released task ends.
		assertTrue(panel().isHidden());
		assertFalse(DownloadService.downloading);
		waitFor(() -> !file.exists());
	}
}
