/*
 * Drives the app's browse screens against the local Graph server. Each test logs in, registers the
 * answers a screen will ask for, opens a drawer row and checks the rows, titles, toasts and
 * requests that result. The tests cover feed paging and refresh, album paging past a timed-out
 * page, search narrowing on the friends, pages and groups lists, the pages cache file, error
 * answers, and the manage_pages permission across a recreation. feedAnswer builds the feed's
 * multi-query reply, and rowsAboveFooter reads only the data rows of lists that carry a "Load
 * more" footer.
 */
package com.drarimex.photodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.drarimex.photodownloader.fragments.Feed;
import com.drarimex.photodownloader.fragments.FriendsList;
import com.drarimex.photodownloader.fragments.ImagePager;
import com.drarimex.photodownloader.fragments.ListAlbums;
import com.drarimex.photodownloader.fragments.ListGroups;
import com.drarimex.photodownloader.fragments.ListPages;
import com.drarimex.photodownloader.fragments.ListPhotos;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 3 to 8: the feed, my photos, friends, pages, groups and my pages. */
public class BrowseTest extends AppHost {

	/** A feed page; its first post has no attachment, and the posts after it still show. */
	static String feedAnswer(long time1, long time2, String... photoIds) {
		// Each id adds one photo with src s<id> and src_big b<id>, led by a comma that
		// substring(1) drops. At least two ids are needed: photoIds[1] is read below, and an empty
		// photos string would make substring(1) throw.
		String photos = "";
		for (String id : photoIds)
			photos += ",{'object_id':" + id + ",'src':'s" + id + "','src_big':'b" + id + "'}";
		// The four posts are: actor 10 with no attachment, actor 10 with the first photo at time1,
		// actor 20 with the second photo at time2, and actor 30 with photo 999 at time2. Actor 20
		// is both a group and a page, only actor 10 has a user name, and photo 999 is in the photo
		// set, so only its actor keeps it out.
		return "{'data':[{'name':'feed','fql_result_set':[{'actor_id':10,'created_time':" + time1 + "},"
				+ "{'actor_id':10,'created_time':" + time1 + ",'attachment':{'media':[{'photo':{'fbid':" + photoIds[0] + "}}]}},"
				+ "{'actor_id':20,'created_time':" + time2 + ",'attachment':{'media':[{'photo':{'fbid':" + photoIds[1] + "}}]}},"
				+ "{'actor_id':30,'created_time':" + time2 + ",'attachment':{'media':[{'photo':{'fbid':999}}]}}]},"
				+ "{'name':'groups','fql_result_set':[{'gid':20,'name':'Cafe group'}]},"
				+ "{'name':'pages','fql_result_set':[{'page_id':20,'name':'Cafe'}]},"
				+ "{'name':'photos','fql_result_set':[" + photos.substring(1) + ",{'object_id':999,'src':'x','src_big':'x'}]},"
				+ "{'name':'users','fql_result_set':[{'uid':10,'name':'Bob'}]}]}";
	}

	/** The rows above the list's "Load more" footer. */
	List<String> rowsAboveFooter(int id) {
		// The footer makes the list's adapter a HeaderViewListAdapter. Its wrapped adapter holds
		// only the data rows, so the footer is never read as a row.
		return rows(((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter(), list(), id);
	}

	/**
	 * The first page is asked with created_time<9999999999. Load more then asks for posts older
	 * than the oldest time shown, 1700000100 for the first page, so the second answer below serves
	 * that request.
	 */
	@Test
	public void feedListsPhotosLoadsOlderPagesRefreshesAndOpensThePager() throws Exception {
		login();
		graph.answer("created_time<9999999999", feedAnswer(1700000200, 1700000100, "101", "102"));
		graph.answer("created_time<1700000100", feedAnswer(1700000050, 1700000040, "103", "104"));
		drawer(2);
		waitForScreen(Feed.class);
		waitFor(() -> rowsAboveFooter(R.id.feedActor).size() == 2);
		// The photo of an actor with no name (30) is left out; a group's name wins over a page's.
		assertEquals(Arrays.asList("Bob", "Cafe group"), rowsAboveFooter(R.id.feedActor));
		// The date row is created_time in seconds times 1000, as a local date: 1700000200 becomes
		// 1700000200000 ms.
		assertEquals(new Date(1700000200000L).toLocaleString(), rowsAboveFooter(R.id.feedDate).get(0));
		assertEquals("Feed", activity.getSupportActionBar().getTitle());

		click(find(screen().getView(), android.widget.Button.class, "Load more"));
		// The second page's two rows are added below the first page's two.
		waitFor(() -> rowsAboveFooter(R.id.feedActor).size() == 4);

		menu(R.string.menu_refresh);
		// Refresh starts from the first page again, so the list drops back to two rows and the
		// first-page request has now been made twice.
		waitFor(() -> rowsAboveFooter(R.id.feedActor).size() == 2);
		assertEquals(2, graph.requested("created_time<9999999999").size());

		// Row 1 is the Cafe group post with photo 102. The pager gets every row's big URL in row
		// order and opens at the tapped index.
		tap(1);
		ImagePager pager = waitForScreen(ImagePager.class);
		assertEquals(Arrays.asList("b101", "b102"), Arrays.asList(pager.getArguments().getStringArray("images_urls")));
		assertEquals(1, ((android.support.v4.view.ViewPager) pager.getView().findViewById(R.id.pager)).getCurrentItem());

		// A reopened feed's rows open the pager before its first page comes; that page then
		// replaces the rows instead of adding to them.
		graph.answerHeld("created_time<9999999999");
		drawer(2);
		waitForScreen(Feed.class);
		tap(0);
		assertEquals(Arrays.asList("b101", "b102"), Arrays.asList(waitForScreen(ImagePager.class).getArguments().getStringArray("images_urls")));
		graph.answer("created_time<9999999999", feedAnswer(1700000200, 1700000100, "101", "102"));
		graph.release();
		drawer(2);
		waitForScreen(Feed.class);
		// The footer is the adapter's last position, and getView returns that footer view. It
		// becomes visible once the page has arrived.
		android.view.View more = list().getAdapter().getView(list().getAdapter().getCount() - 1, null, list()); // the footer
		waitFor(() -> more.getVisibility() == android.view.View.VISIBLE);
		// Two rows, not four: the late first page replaced the rows kept from before.
		assertEquals(Arrays.asList("Bob", "Cafe group"), rowsAboveFooter(R.id.feedActor));
	}

	/**
	 * Two photos with FQL field names; the Graph edge tests rename them to id, picture and source
	 * with replace.
	 */
	static final String PHOTOS = "{'data':[{'object_id':'p1','src':'s1','src_big':'b1'},{'object_id':'p2','src':'s2','src_big':'b2'}]}";

	@Test
	public void myPhotosOffersAlbumsTaggedAndTimeline() throws Exception {
		login();
		// The next-page request also contains me/albums, as the version check below shows; its own
		// answer is keyed by the CUR1 cursor. In each batch, the first body is the album page and
		// the second maps each cover_photo id to its picture.
		graph.answer("after=CUR1", batch("{'data':[{'id':'a2','name':'Beach','count':1,'cover_photo':'c2'}]}", "{'c2':{'picture':''}}"));
		graph.answer("me/albums", batch("{'data':[{'id':'a1','name':'Trip','count':2,'cover_photo':'c1'}],'paging':{'cursors':{'after':'CUR1'}}}",
				"{'c1':{'picture':'" + graph.url("/c1.png") + "'}}"));
		graph.answer("album_object_id=a1", PHOTOS);
		drawer(3);
		chooseInDialog(0);
		waitForScreen(ListAlbums.class);
		assertEquals(Arrays.asList("Trip"), rowsAboveFooter(R.id.albumName));
		// A page that times out gives the "Load more" button back.
		graph.answerHeld("after=CUR1");
		android.widget.Button more = find(screen().getView(), android.widget.Button.class, "Load more");
		click(more);
		// Moving the main looper's clock 45 seconds on lets the page's wait run out while the
		// server still holds the request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertEquals(android.view.View.VISIBLE, more.getVisibility());
		graph.answer("after=CUR1", batch("{'data':[{'id':'a2','name':'Beach','count':1,'cover_photo':'c2'}]}", "{'c2':{'picture':''}}"));
		graph.release();
		click(more);
		// Three: the two albums plus the footer, since list() returns the wrapping adapter.
		waitFor(() -> list().getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Trip", "Beach"), rowsAboveFooter(R.id.albumName));
		// Both pages of my own albums are asked of the same Graph version.
		for (String request : graph.requested("me/albums"))
			assertTrue(request, request.startsWith("/v2.2/"));

		tap(0);
		ListPhotos photos = waitForScreen(ListPhotos.class);
		assertEquals("Trip", photos.getSubtitle());
		assertEquals(2, ((GridView) photos.getView().findViewById(R.id.grid)).getAdapter().getCount());

		// Tagged photos come from the Graph edge, so PHOTOS is renamed to id, picture and source.
		// The assertion below checks that field list.
		graph.answer("/me/photos?", PHOTOS.replace("object_id", "id").replace("'src'", "'picture'").replace("src_big", "source"));
		drawer(3);
		chooseInDialog(1);
		waitFor(() -> screen() instanceof ListPhotos && "Tagged".equals(((ListPhotos) screen()).getSubtitle()));
		assertTrue(graph.requested("/me/photos?").get(0).contains("fields=id,picture,source"));

		// A photo without its thumbnail link shows the placeholder.
		graph.answer("source_id=me()", PHOTOS.replace("'src':'s1',", ""));
		drawer(3);
		chooseInDialog(2);
		waitFor(() -> screen() instanceof ListPhotos && "Timeline".equals(((ListPhotos) screen()).getSubtitle()));
		GridView grid = (GridView) screen().getView().findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() == 2);
	}

	/** Types into the screen's search box in the action bar. */
	void search(String text) {
		// The search box sits in the action bar, outside the fragment's view, so the whole window
		// is searched. Passing false only changes the text and does not submit it.
		find(activity.getWindow().getDecorView(), SearchView.class, null).setQuery(text, false);
	}

	/** Types a shorter query: the rows shown stay until its results reach the main thread. */
	void searchShorter(String text) throws InterruptedException {
		int shown = list().getAdapter().getCount();
		search(text);
		// The pause gives the filter time to run off the main thread without letting the main
		// looper deliver its result.
		Thread.sleep(300);
		assertEquals(shown, list().getAdapter().getCount());
	}

	@Test
	public void friendsAreSortedSearchableAndOfferTheirOldGraphAlbums() throws Exception {
		login();
		// Friend 5 has neither a name nor a picture and does not appear among the rows. "amelia"
		// sorts after "Zed" because the order is case-sensitive: every upper-case letter comes
		// before any lower-case one.
		graph.answer("/me/friends?", "{'data':[{'id':'3','name':'Zed','picture':{'data':{'url':''}}},"
				+ "{'id':'2','name':'Amy','picture':{'data':{'url':''}}},{'id':'4','name':'amelia','picture':{'data':{'url':''}}},{'id':'5'}]}");
		graph.answer("4/albums", batch("{'data':[{'id':'a4','name':'Old','count':1,'cover_photo':'c'}]}", "{}"));
		drawer(4);
		waitForScreen(FriendsList.class);
		assertEquals(Arrays.asList("Amy", "Zed", "amelia"), rows(list().getAdapter(), list(), R.id.name));

		// A query that contains the last one narrows its results; any other starts again from all
		// friends.
		search("am");
		waitFor(() -> list().getAdapter().getCount() == 2);
		search("ame");
		waitFor(() -> list().getAdapter().getCount() == 1);
		// Traced: "am" matches Amy and amelia regardless of case; "ame" contains "am", so only
		// amelia is left; "z" does not contain "ame", so it starts from all friends and finds Zed;
		// "e" gives Zed and amelia; "my" gives Amy; "m" gives Amy and amelia.
		search("z");
		waitFor(() -> rows(list().getAdapter(), list(), R.id.name).equals(Arrays.asList("Zed")));
		search("e");
		waitFor(() -> rows(list().getAdapter(), list(), R.id.name).equals(Arrays.asList("Zed", "amelia")));
		search("my");
		waitFor(() -> rows(list().getAdapter(), list(), R.id.name).equals(Arrays.asList("Amy")));
		searchShorter("m");
		waitFor(() -> rows(list().getAdapter(), list(), R.id.name).equals(Arrays.asList("Amy", "amelia")));

		// After the "m" search the rows are Amy and amelia, so row 1 is amelia, id 4. Dialog item
		// 0 opens her albums.
		tap(1);
		chooseInDialog(0);
		waitForScreen(ListAlbums.class);
		// A friend's albums are asked of Graph v1.0, while the user's own and a page's albums use
		// v2.2.
		assertTrue(graph.requested("4/albums").get(0).startsWith("/v1.0/"));

		graph.answer("/4/photos?", PHOTOS.replace("object_id", "id").replace("'src'", "'picture'").replace("src_big", "source"));
		graph.answer("source_id=4", PHOTOS);
		activity.onBackPressed();
		waitForScreen(FriendsList.class);
		tap(1); // still the last search's rows: Amy, amelia
		chooseInDialog(1);
		waitFor(() -> screen() instanceof ListPhotos && "Tagged".equals(((ListPhotos) screen()).getSubtitle()));
		// The photo screen's title is the friend's name; its subtitle names the kind of photos.
		assertEquals("amelia", ((ListPhotos) screen()).getTitle());
		activity.onBackPressed();
		waitForScreen(FriendsList.class);
		tap(1);
		chooseInDialog(2);
		waitFor(() -> screen() instanceof ListPhotos && "Timeline".equals(((ListPhotos) screen()).getSubtitle()));
	}

	@Test
	public void pagesAreCachedSortedSearchableAndRefreshed() throws Exception {
		login();
		graph.answer("me/likes", batch("{'data':[{'id':'p2','name':'Zoo'},{'id':'p1','name':'Art'}]}", "{'data':[]}"));
		graph.answer("p1/albums", batch("{'data':[{'id':'a5','name':'Works','count':1,'cover_photo':'c'}]}", "{}"));
		drawer(5);
		waitForScreen(ListPages.class);
		// Rows are sorted by name, while the cache file keeps the answer's order, one
		// "id:page_delim:name" line each.
		assertEquals(Arrays.asList("Art", "Zoo"), rows(list().getAdapter(), list(), 0));
		File cache = new File(activity.getFilesDir(), "pcache");
		assertEquals(Arrays.asList("p2:page_delim:Zoo", "p1:page_delim:Art"), Files.readAllLines(cache.toPath()));

		drawer(2);
		drawer(5);
		waitForScreen(ListPages.class);
		// Reopening the screen reads the cache, so me/likes is still asked only once.
		assertEquals(1, graph.requested("me/likes").size());

		search("oo");
		waitFor(() -> list().getAdapter().getCount() == 1);
		searchShorter("o");

		graph.answer("me/likes", batch("{'data':[{'id':'p3','name':'Music'}]}", "{'data':[{'id':'p1','name':'Art'}]}", "{'data':[]}"));
		menu(R.string.menu_refresh);
		// Refresh replaces the cached list: Zoo is gone and Music comes from the new answer,
		// sorted before nothing else but after Art.
		waitFor(() -> rows(list().getAdapter(), list(), 0).equals(Arrays.asList("Art", "Music")));

		tap(0);
		waitForScreen(ListAlbums.class);
		assertTrue(graph.requested("p1/albums").get(0).startsWith("/v2.2/"));
	}

	@Test
	public void aBrokenPagesCacheIsFetchedAgainAndABrokenAnswerKeepsIt() throws Exception {
		login();
		// Written before the screen opens, so the first read finds a line without the delimiter.
		Files.write(new File(activity.getFilesDir(), "pcache").toPath(), "no delimiter here\n".getBytes());
		graph.answer("me/likes", batch("{'data':[{'id':'p1','name':'Art'}]}", "{'data':[]}"));
		drawer(5);
		waitForScreen(ListPages.class);
		assertEquals(Arrays.asList("Art"), rows(list().getAdapter(), list(), 0));

		graph.answer("me/likes", batch("not json"));
		menu(R.string.menu_refresh);
		waitFor(() -> graph.requested("me/likes").size() == 2);
		waitFor(() -> "Facebook error".equals(toast()));
		// The failed refresh leaves the cache exactly as the first good answer wrote it.
		assertEquals(Arrays.asList("p1:page_delim:Art"), Files.readAllLines(new File(activity.getFilesDir(), "pcache").toPath()));
	}

	@Test
	public void groupsAreListedAndOfferTheirTaggedPhotos() throws Exception {
		login();
		// Answered in the order Walkers, Hikers and shown sorted. Search traced: "walk" gives
		// Walkers; "hikers" does not contain "walk", so it starts from all groups; "s" matches
		// both; "" restores both.
		graph.answer("FROM group WHERE gid IN", "{'data':[{'gid':'g2','name':'Walkers'},{'gid':'g1','name':'Hikers'}]}");
		graph.answer("subject=g1", PHOTOS);
		drawer(6);
		waitForScreen(ListGroups.class);
		assertEquals(Arrays.asList("Hikers", "Walkers"), rows(list().getAdapter(), list(), 0));
		assertEquals("Groups", activity.getSupportActionBar().getTitle());
		search("walk");
		waitFor(() -> list().getAdapter().getCount() == 1);
		search("hikers");
		waitFor(() -> rows(list().getAdapter(), list(), 0).equals(Arrays.asList("Hikers")));
		searchShorter("s");
		waitFor(() -> list().getAdapter().getCount() == 2);
		search("");
		waitFor(() -> list().getAdapter().getCount() == 2);

		// Dialog item 0 on a group only shows a toast; item 1 opens the group's tagged photos
		// through subject=g1.
		tap(0);
		chooseInDialog(0);
		assertEquals("Coming soon...", toast());
		tap(0);
		chooseInDialog(1);
		ListPhotos photos = waitForScreen(ListPhotos.class);
		assertEquals("Hikers", photos.getTitle());
	}

	@Test
	public void aFailedEmptyOrUnreadableAnswerIsToldAndOpensNothing() throws Exception {
		login();
		// Three bad answers in turn: a 500 status, an empty data array, and an object without
		// data. Each gives its own toast, and the login screen stays on top throughout.
		graph.answer("FROM group WHERE gid IN", 500, "{}".getBytes());
		drawer(6);
		waitFor(() -> "Facebook error".equals(toast()));
		graph.answer("FROM group WHERE gid IN", "{'data':[]}");
		drawer(6);
		waitFor(() -> "Nothing found".equals(toast()));
		graph.answer("FROM group WHERE gid IN", "{'groups':[]}");
		drawer(6);
		waitFor(() -> "Error reading the data".equals(toast()));
		assertTrue(screen() instanceof com.facebook.widget.UserSettingsFragment);
	}

	@Test
	public void myPagesAsksForManagePagesThenListsThem() throws Exception {
		login();
		graph.answer("/me/accounts?", "{'data':[{'id':'mp1','name':'My Shop'}]}");
		graph.answer("mp1/albums", batch("{'data':[{'id':'a6','name':'Goods','count':1,'cover_photo':'c'}]}", "{}"));
		drawer(7);
		ListGroups pages = waitForScreen(ListGroups.class);
		// Opening My pages leaves manage_pages among the session's permissions before the list is
		// shown.
		assertTrue(Session.getActiveSession().getPermissions().contains("manage_pages"));
		assertEquals(Arrays.asList("My Shop"), rows(list().getAdapter(), list(), 0));
		assertEquals("My pages", pages.getTitle());
		tap(0);
		waitForScreen(ListAlbums.class);
	}

	@Test
	public void aPermissionGrantAfterRecreationStillOpensMyPages() throws Exception {
		login();
		graph.answer("/me/accounts?", "{'data':[{'id':'mp1','name':'My Shop'}]}");
		// Called directly rather than through drawer(), so the main looper does not run before the
		// recreation.
		activity.onItemClick(null, null, 7, 7); // the grant arrives only after the recreation
		controller.recreate();
		// recreate replaces the activity instance, so the field is read again from the controller.
		activity = controller.get();
		waitForScreen(ListGroups.class);
	}
}
