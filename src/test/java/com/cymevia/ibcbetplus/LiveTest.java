/*
 * Robolectric checks of the live tab. Each test starts the app against the server object held by
 * AppRun, adds an account, switches to the tab, and reads the leagues, matches, sport drawer, pull
 * refresh and images back through the list and its LeaguesAdapter. The shared state the tests
 * change is the server's "live" array. keepLiveData saves it as text before each test, and
 * restoreLiveData parses a fresh copy back afterwards, so one test's edits never reach the next.
 * Every edit of the server data is made while holding the data object's lock.
 */
package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.LeaguesAdapter;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;
import com.cymevia.ibcbetplus.utils.ThumbnailUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import tw.cymevia.atlas.bean.Event;
import tw.cymevia.atlas.bean.League;

public class LiveTest extends AppRun {
	/**
	 * The server's live array saved as a string. The tests edit the very JSONArray the server
	 * holds, so a saved reference would change along with them.
	 */
	private String live;

	@Before
	public void keepLiveData() throws Exception {
		synchronized (server.getData()) {
			live = server.getData().getJSONArray("live").toString();
		}
	}

	@After
	public void restoreLiveData() throws Exception {
		synchronized (server.getData()) {
			// A new JSONArray is parsed from the saved text, so the restored data shares no
			// objects with the array a test edited.
			server.getData().put("live", new JSONArray(live));
		}
		// Sets the GetSports answer back to null, undoing the override that
		// sportsAnsweredWithoutDataShowNoLeagues puts in place.
		server.setAnswer("/Matches/Live/GetSports", null);
	}

	@Test
	public void openingTheTabShowsTheFirstSportWithItsFirstLeagueOpen() throws Exception {
		MainActivity main = openLive(addAccount());
		waitFor("the live matches", () -> texts(list(main)).containsAll(Arrays.asList("Eagles", "Sharks", "Wolves", "Bears")));
		// Kept league IDs are a list in which each ID ends with a comma. One open league reads
		// "101,", and a second opened league makes it "101,102,", as the next tests show.
		assertFirstLeagueOpen(main, "[Premier Cup, Coastal League]", "[5001, 5002]", "soccer", "101,");
		// Only the first league opens by itself; the second stays closed until it is tapped.
		assertFalse(list(main).isGroupExpanded(1));
	}

	@Test
	public void menuShowsSportsWithLiveCountsAndChoosingOneLoadsItsLeagues() throws Exception {
		MainActivity main = openLive(addAccount());
		main.findViewById(R.id.menu).performClick();
		ListView sports = (ListView) main.findViewById(R.id.sport_list);
		// The drawer is the sport list's grandparent, and its visibility shows whether the menu is
		// open.
		View drawer = (View) sports.getParent().getParent();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// Each sport row shows its name and its live match count, so the drawer texts hold Soccer
		// with 3 and Basketball with 2.
		waitFor("the sports", () -> texts(drawer).containsAll(Arrays.asList("Soccer", "3", "Basketball", "2")));

		// Clicks row 1 (Basketball) with id 1. Choosing a sport closes the drawer and loads that
		// sport's leagues.
		sports.performItemClick(sports.getChildAt(1), 1, 1);
		waitFor("the basketball matches", () -> texts(list(main)).contains("Metro Hawks"));
		assertEquals(View.GONE, drawer.getVisibility());
		// Choosing a sport also replaces the kept sport key and the kept league list with
		// basketball and its first league, 201.
		assertFirstLeagueOpen(main, "[City Basketball League]", "[5101, 5102]", "basketball", "201,");
	}

	@Test
	public void openingALeagueLoadsItsMatchesAndClosingItForgetsIt() throws Exception {
		MainActivity main = openLive(addAccount());
		tapLeague(main, 1);
		// 5003 is the only Coastal League match in the live data, so one ID is expected once the
		// league's matches have loaded.
		waitFor("the Coastal League matches", () -> matchIds(main, 1).toString().equals("[5003]"));
		assertTrue(list(main).isGroupExpanded(1));
		// Opening league 102 appends it to the kept IDs. Closing it removes it again, leaving
		// "101,".
		assertEquals("101,102,", prefs().getDefaultLeagueID());

		tapLeague(main, 1);
		// Closing needs no wait; the group collapses at once.
		assertFalse(list(main).isGroupExpanded(1));
		assertEquals("101,", prefs().getDefaultLeagueID());
	}

	@Test
	public void pullingTheListDownRefreshesTheOpenedLeagues() throws Exception {
		MainActivity main = openLive(addAccount());
		synchronized (server.getData()) {
			JSONArray matches = server.getData().getJSONArray("live");
			// Match 5001 gets a new score and a current last_update. The second entry, the match
			// with Wolves, is then removed, so one refresh has to both update a match and drop
			// one.
			matches.getJSONObject(0).put("home_score", 3).put("last_update", System.currentTimeMillis());
			matches.remove(1);
		}
		pull(list(main));
		waitFor("the refreshed league", () -> matchIds(main, 0).toString().equals("[5001]"));
		// 5001 came back from the refresh with changed data, and the adapter flags it as updated.
		assertTrue(((Event) adapter(main).getChild(0, 0)).isUpdate());
		// Waits until the header reads its idle text again and the new score is drawn.
		waitFor("the new score shown", () -> texts(list(main)).containsAll(Arrays.asList("Pull down to refresh", "Eagles", "3")));
		assertFalse(texts(list(main)).contains("Wolves"));
	}

	@Test
	public void nothingLiveShowsTheNoLiveRow() throws Exception {
		synchronized (server.getData()) {
			// With an empty live array, openLive does not wait for a leagues adapter.
			server.getData().put("live", new JSONArray());
		}
		MainActivity main = openLive(addAccount());
		// When nothing is live, a separate list, no_data_list, shows a single message row.
		ListView none = (ListView) main.findViewById(R.id.no_data_list);
		waitFor("the no-live row", () -> none.getVisibility() == View.VISIBLE && texts(none).contains("No live games at the moment."));
	}

	@Test
	public void sportsAnsweredWithoutDataShowNoLeagues() throws Exception {
		// A GetSports answer with code 200 but no data field. The tab must then list no leagues.
		server.setAnswer("/Matches/Live/GetSports", new JSONObject("{\"code\":200}"));
		MainActivity main = openLive(addAccount());
		// The adapter exists, because openLive waited for it since the live array is not empty,
		// but it holds no leagues.
		assertEquals("[]", leagueNames(main).toString());
	}

	@Test
	public void sportIconsAndFunctionButtonsComeFromTheServerAndAreCached() throws Exception {
		synchronized (server.getData()) {
			JSONObject data = server.getData();
			// Copies the function-button list from the first entry of the server's "matches" data
			// onto live match 5001, so that match's row has buttons to draw.
			data.getJSONArray("live").getJSONObject(0).put("func", data.getJSONArray("matches").getJSONObject(0).getJSONArray("func"));
		}
		// Starts without any image ThumbnailUtil already holds in memory from earlier tests.
		newThumbnailUtil();
		MainActivity main = openLive(addAccount());
		waitFor("the match rows", () -> list(main).getChildCount() > 2);
		// Child 2 is read as a match row. It must hold frame_function with the two buttons copied
		// above.
		ViewGroup row = (ViewGroup) list(main).getChildAt(2);
		ViewGroup buttons = (ViewGroup) row.findViewById(R.id.frame_function);
		assertEquals(2, buttons.getChildCount());
		// Images arrive asynchronously, so each check polls until a BitmapDrawable has been set.
		waitFor("the function buttons", () -> bitmap(buttons.getChildAt(0)) != null && bitmap(buttons.getChildAt(1)) != null);
		waitFor("the match's sport icon", () -> bitmap(row.findViewById(R.id.icon)) != null);

		main.findViewById(R.id.menu).performClick();
		ListView sports = (ListView) main.findViewById(R.id.sport_list);
		waitFor("the sports", () -> sports.getChildCount() == 2);
		waitFor("the basketball icon", () -> bitmap(sports.getChildAt(1).findViewById(R.id.icon)) != null);
		Bitmap fetched = bitmap(sports.getChildAt(1).findViewById(R.id.icon));
		// The fetched icon is 24 pixels wide. The same width is expected from the disk cache
		// below, which shows the stored file is this image.
		assertEquals(24, fetched.getWidth());

		ImageView again = new ImageView(main);
		ThumbnailUtil.getInstance(main).loadThumbnail(again, 0, 0, "images/sport_basketball.png");
		// Loading the same path into a new view yields the very same Bitmap object, so the second
		// load is served from the in-memory cache.
		assertSame(fetched, bitmap(again));

		newThumbnailUtil();
		ThumbnailUtil next = ThumbnailUtil.getInstance(app);
		// Cache keys are file names without the images/ folder. A fresh ThumbnailUtil has an empty
		// memory cache but still finds both images on disk, so the disk cache outlives the
		// instance.
		assertNull(next.getBitmapFromMemCache("sport_basketball.png"));
		assertEquals(24, next.getBitmapFromDiskCache("sport_basketball.png").getWidth());
		assertEquals(24, next.getBitmapFromDiskCache("btn_stats.png").getWidth());
	}

	@Test
	public void aReusedImageViewShowsOnlyItsLastPicture() throws Exception {
		startApp();
		final List<Bitmap> shown = new ArrayList<Bitmap>();
		// Records each non-null bitmap actually set on the view, so the number of pictures shown
		// can be counted.
		ImageView view = new ImageView(app) {
			@Override
			public void setImageBitmap(Bitmap bitmap) {
				super.setImageBitmap(bitmap);
				if (bitmap != null) {
					shown.add(bitmap);
				}
			}
		};
		final ThumbnailUtil util = ThumbnailUtil.getInstance(app);
		// The nanoTime suffix keeps these names apart from anything cached by earlier runs. The
		// suffixes a, b and c then name three different images.
		final String name = "red_card.png?" + System.nanoTime();
		final CountDownLatch queued = new CountDownLatch(1);
		// Keeps AsyncTask's serial executor busy until the latch opens, so any load queued on it
		// cannot finish while the three requests are being made.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				queued.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			util.loadThumbnail(view, 0, 0, "images/" + name + "a");
			util.loadThumbnail(view, 0, 0, "images/" + name + "b");
			// Runs pending main-thread work between the second and third requests, so the third
			// request arrives after the first two have been handled.
			ShadowLooper.idleMainLooper();
			util.loadThumbnail(view, 0, 0, "images/" + name + "c");
		} finally {
			// Released in finally, so the blocked executor is freed even if a load call throws.
			queued.countDown();
		}
		waitFor("the last picture", () -> shown.contains(util.getBitmapFromMemCache(name + "c")));
		// Exactly one bitmap was set, so the loads for a and b never reached the view once newer
		// requests replaced them.
		assertEquals(1, shown.size());
	}

	@Test
	public void refreshMarksNewAndChangedMatchesAndDropsAllThatLeft() throws Exception {
		MainActivity main = openLive(addAccount());
		synchronized (server.getData()) {
			JSONArray matches = server.getData().getJSONArray("live");
			// Adds a copy of the second match as a new match, 5004, with Foxes at home and a
			// current last_update. The copy keeps the other fields, including its league.
			matches.put(new JSONObject(matches.getJSONObject(1).toString()).put("id", "5004").put("home", "Foxes")
					.put("last_update", System.currentTimeMillis()));
		}
		pull(list(main));
		waitFor("the new match", () -> matchIds(main, 0).toString().equals("[5001, 5002, 5004]"));
		assertFalse(((Event) adapter(main).getChild(0, 0)).isUpdate());
		assertFalse(((Event) adapter(main).getChild(0, 1)).isUpdate());
		// Only the new match is flagged; the two unchanged matches are not.
		assertTrue(((Event) adapter(main).getChild(0, 2)).isUpdate());

		synchronized (server.getData()) {
			JSONArray matches = server.getData().getJSONArray("live");
			matches.remove(matches.length() - 1);
			// Takes out 5004 and 5002, leaving 5001 and the Coastal League's 5003.
			matches.remove(1);
		}
		// The second pull is made only after the header shows its idle text again.
		waitFor("the pull header back", () -> texts(list(main)).contains("Pull down to refresh"));
		pull(list(main));
		// Both matches that left must be dropped, not just one of them.
		waitFor("the matches that left gone", () -> matchIds(main, 0).toString().equals("[5001]"));
	}

	@Test
	public void theOpenedLeaguesAreReopenedAtTheNextStartWhileLive() throws Exception {
		MainActivity main = openLive(addAccount());
		tapLeague(main, 1);
		waitFor("the Coastal League matches", () -> matchIds(main, 1).size() == 1);

		// A second MainActivity from startApp reads the same stored preferences, so both kept
		// leagues should open with their matches.
		MainActivity second = openLive(startApp());
		waitFor("both leagues open", () -> list(second).isGroupExpanded(0) && list(second).isGroupExpanded(1));
		assertEquals("[5001, 5002]", matchIds(second, 0).toString());
		assertEquals("[5003]", matchIds(second, 1).toString());

		synchronized (server.getData()) {
			// Index 2 holds 5003, the only Coastal League match, so after this removal that league
			// has nothing live.
			server.getData().getJSONArray("live").remove(2);
		}
		MainActivity third = openLive(startApp());
		waitFor("Premier Cup open", () -> list(third).isGroupExpanded(0));
		assertEquals("[Premier Cup]", leagueNames(third).toString());
		// The league that is no longer shown is also dropped from the kept IDs.
		assertEquals("101,", prefs().getDefaultLeagueID());
	}

	private MainActivity addAccount() throws Exception {
		MainActivity main = startApp();
		addAccount(main, "demo02", "pass02");
		return main;
	}

	private MainActivity openLive(MainActivity main) throws Exception {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab 1 is the live tab. The wait covers the time before the tab is enabled, when a click
		// would do nothing.
		waitFor("the live tab enabled", () -> tabs.getTabWidget().getChildAt(1).isEnabled());
		tabs.getTabWidget().getChildAt(1).performClick();
		waitFor("the live tab", () -> main.findViewById(R.id.live_list) != null);
		// Waits for a leagues adapter only when the server has live matches. With an empty array,
		// the caller checks the no-data list instead.
		if (server.getData().getJSONArray("live").length() > 0) {
			waitFor("the leagues", () -> adapter(main) != null);
		}
		return main;
	}

	/** The leagues shown, the first open with its matches, and the sport and leagues kept for the next start. */
	private void assertFirstLeagueOpen(MainActivity main, String leagues, String matches, String sport, String kept) {
		assertEquals(leagues, leagueNames(main).toString());
		assertTrue(list(main).isGroupExpanded(0));
		assertEquals(matches, matchIds(main, 0).toString());
		assertEquals(sport, prefs().getDefaultSportKey());
		assertEquals(kept, prefs().getDefaultLeagueID());
	}

	private static ExpandableListView list(MainActivity main) {
		return (ExpandableListView) main.findViewById(R.id.live_list);
	}

	private static LeaguesAdapter adapter(MainActivity main) {
		return (LeaguesAdapter) list(main).getExpandableListAdapter();
	}

	private static List<String> leagueNames(MainActivity main) {
		List<String> names = new ArrayList<String>();
		for (League league : adapter(main).getGroupList()) {
			names.add(league.getName());
		}
		return names;
	}

	private static List<String> matchIds(MainActivity main, int league) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter(main).getChildrenCount(league); i++) {
			ids.add(((Event) adapter(main).getChild(league, i)).getID());
		}
		return ids;
	}

	private static Bitmap bitmap(View image) {
		return ((ImageView) image).getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() : null;
	}

	private static void tapLeague(MainActivity main, int group) {
		ExpandableListView list = list(main);
		// Turns the group index into its flat row position. The first visible position is then
		// subtracted, because getChildAt counts only rows on screen. The group index is passed as
		// the row id.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
	}

	private SharedPreferenceUtil prefs() {
		return SharedPreferenceUtil.getInstance(app);
	}


	/** Drops the app's image loader, as a new process of the app starts without it. */
	private static void newThumbnailUtil() throws Exception {
		// Clears the private static instance field by reflection, so the next getInstance call
		// builds a new ThumbnailUtil with empty in-memory state.
		Field instance = ThumbnailUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
