/*
 * Drives the accounts tab of MainActivity through its real views, against the server that AppRun
 * points the app at. Most tests start on the add-account form, add accounts through it, and then
 * click, pull and read list rows, tab badges, dialogs and toasts. waitFor runs the main looper
 * until the asynchronous answers show up. The main field holds the current test's activity, and
 * the helpers frag, accountList and tabs read through it, so they work only after the app is
 * started. Tests that change the server's data do so under its lock and restore it in finally.
 */
package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.AccountListAdapter;
import com.cymevia.ibcbetplus.ui.holder.AccountHolder;
import com.cymevia.ibcbetplus.ui.holder.MachesHolder;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The accounts tab: the list, adding and deleting accounts, and the matches of an account. */
@Config(qualifiers = "h1600dp")
public class AccountsTest extends AppRun {
	/**
	 * The activity of the current test, set anew by each test before any helper uses it.
	 */
	private MainActivity main;

	@Test
	public void listShowsAccountsWithColoursBadgesAndEditMode() throws Exception {
		start();
		// With no account only the first tab is enabled; two accounts enable all four.
		assertEquals(Arrays.asList(true, false, false, false), tabsEnabled());
		addAccount("demo01", "pass01");
		addAccount("demo02", "pass02");

		// The tall screen from the class's qualifiers lets the list lay out every row, so
		// getChildAt reaches all of them.
		ListView list = accountList();
		// Row 0 shows its name and a count, while row 1 shows only its name; these, the icon
		// colours and the tab badges all come from the server's data for these accounts.
		assertEquals(Arrays.asList("demo01", "5"), texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("demo02"), texts(list.getChildAt(1)));
		assertEquals(Color.parseColor("#1E88E5"), iconColour(list.getChildAt(0)));
		assertEquals(Color.parseColor("#43A047"), iconColour(list.getChildAt(1)));
		assertEquals(Arrays.asList("5", "7"), Arrays.asList(badge(0), badge(2)));
		assertEquals(Arrays.asList(true, true, true, true), tabsEnabled());

		View header = frag("account").getView();
		// Edit mode shows each row's delete control and hides row 0's count, which is why its
		// texts shrink to just the name.
		header.findViewById(R.id.edit).performClick();
		// Polled rather than checked at once, since the rows change only after the looper runs.
		waitFor("the delete controls", () -> list.getChildAt(1).findViewById(R.id.action).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, header.findViewById(R.id.done).getVisibility());
		assertEquals(Arrays.asList("demo01"), texts(list.getChildAt(0)));
		header.findViewById(R.id.done).performClick();
		waitFor("the list without them", () -> list.getChildAt(1).findViewById(R.id.action).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, header.findViewById(R.id.edit).getVisibility());
	}

	@Test
	public void aReusedRowShowsNoMessageForAnAccountWithoutOne() throws Exception {
		start();
		addAccount("demo01", "pass01");
		addAccount("demo02", "pass02");
		// A second adapter over the same account list, built with these arguments, shows row 0
		// with a message line between the name and the count.
		AccountListAdapter shown = new AccountListAdapter(main, frag("account"), ConstantUtil.getAccounts().getList(), true, 1);
		View row = shown.getView(0, null, accountList());
		assertEquals(Arrays.asList("demo01", "Red Lions vs Blue Tigers  1 : 0", "5"), texts(row));
		// Row 0's view is passed back in as the recycled view for row 1. demo02 has no message or
		// count, so the reused row must hide what demo01 left in it.
		assertEquals(Arrays.asList("demo02"), texts(shown.getView(1, row, accountList())));
	}

	@Test
	public void addAccountEnablesSubmitAndReturnsToList() throws Exception {
		start();
		View form = frag("AddAccountFragment").getView();
		View submit = form.findViewById(R.id.submit);
		assertFalse(submit.isEnabled());
		((EditText) form.findViewById(R.id.account)).setText("demo01");
		// Submit stays disabled until both the name and the password are filled in.
		assertFalse(submit.isEnabled());
		((EditText) form.findViewById(R.id.password)).setText("pass01");
		assertTrue(submit.isEnabled());
		submit.performClick();
		// A successful add closes the form and returns to the list.
		waitFor("the account list", () -> frag("AddAccountFragment") == null);
		assertEquals(Arrays.asList("demo01", "5"), texts(accountList().getChildAt(0)));
	}

	@Test
	public void eachRefusalShowsItsMessage() throws Exception {
		start();
		addAccount("demo01", "pass01");
		// Each entry holds a name, a password and the expected toast. The second re-adds demo01,
		// which was already added above.
		String[][] refusals = { { "demo01", "wrong", "Incorrect account name or password." },
				{ "demo01", "pass01", "This account has already been added." }, { "closed01", "pass", "This account is closed." },
				{ "suspended01", "pass", "This account is suspended." }, { "other01", "pass", "This account belongs to another site." },
				{ "deposit01", "pass", "Please make a deposit before adding this account." } };
		frag("account").getView().findViewById(R.id.add).performClick();
		// Runs the transaction now so the form exists before submit looks it up.
		main.getSupportFragmentManager().executePendingTransactions();
		for (String[] refusal : refusals) {
			// Clears the last toast so the wait below sees only this submission's answer.
			ShadowToast.reset();
			submit(refusal[0], refusal[1]);
			waitFor(refusal[0], () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
			assertTrue(frag("AddAccountFragment").isVisible());
		}
		assertEquals(1, accountList().getAdapter().getCount());
	}

	@Test
	public void deleteConfirmsThenListAndBadgesFollow() throws Exception {
		start();
		addAccount("demo01", "pass01");
		addAccount("demo02", "pass02");
		frag("account").getView().findViewById(R.id.edit).performClick();

		// Deleting demo02 leaves demo01 and lowers the tab 2 badge from 7 to 6, while tab 0 stays
		// at 5.
		delete(1);
		assertEquals(Arrays.asList("demo01"), texts(accountList()));
		assertEquals(Arrays.asList("5", "6"), Arrays.asList(badge(0), badge(2)));

		// With the last account gone, only the first tab is enabled and both badges are hidden.
		delete(0);
		assertTrue(texts(accountList()).isEmpty());
		assertEquals(Arrays.asList(true, false, false, false), tabsEnabled());
		assertEquals(Arrays.asList(null, null), Arrays.asList(badge(0), badge(2)));
	}

	@Test
	public void tappingAnAccountShowsItsMatchesByStatus() throws Exception {
		start();
		addAccount("demo01", "pass01");
		ListView matches = openMatches(0);
		View screen = frag("MatchesFragment").getView();
		assertEquals("demo01", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals(Color.parseColor("#1E88E5"), ((ColorDrawable) screen.findViewById(R.id.background).getBackground()).getColor());

		// Kick-off times are read from the server's data and formatted here with the JVM's default
		// time zone, as the rows are expected to show them.
		long kickOff1002 = match(1).getLong("start_time");
		long kickOff1003 = match(2).getLong("start_time");
		// Child 0 is the list's pull-to-refresh header, so match rows start at child 1. A running
		// match shows both scores and its minute. A match not yet started shows its date with no
		// away score, and status words such as Postponed take the score's place.
		assertRow(matches, 1, "Red Lions", "1", "0", "63'");
		assertRow(matches, 2, "Harbor City", new SimpleDateFormat("MM / dd").format(new Date(kickOff1002)), null,
				new SimpleDateFormat("HH:mm").format(new Date(kickOff1002)));
		assertRow(matches, 3, "Metro Hawks", "Postponed", null, new SimpleDateFormat("HH:mm").format(new Date(kickOff1003)));
		assertRow(matches, 4, "Green Rovers", "2", "2", "FT");
		assertRow(matches, 5, "Desert Suns", "Abandoned", null, "Q3");
	}

	@Test
	public void functionIconOpensDetailOrPlayLink() throws Exception {
		start();
		addAccount("demo01", "pass01");
		// The first match row's function icons: the first opens a detail dialog, the second a play
		// link.
		ViewGroup functions = ((MachesHolder) openMatches(0).getChildAt(1).getTag()).frame_function;

		functions.getChildAt(0).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final WebView web = (WebView) dialog.findViewById(R.id.webview);
		waitFor("the detail page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// The detail page is the first match's stats page on the server, loaded with exactly these
		// extra headers.
		assertEquals(server.getUrl() + "/OneServer/Detail/Stats?match=1001", shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals(new TreeSet<String>(Arrays.asList("Authorization", "Resolution", "SiteID", "UUID", "tz")), headers.keySet());
		assertEquals(SharedPreferenceUtil.getInstance(app).getRegistrationId(), headers.get("UUID"));
		// A link off the server: the check fails only if that page was loaded and still carried
		// the Authorization header.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/news");
		assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("https://elsewhere.example/")
				&& shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Authorization"));
		// A link back on the server loads with the UUID header again.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getUrl() + "/OneServer/Detail/Stats?match=1002");
		assertEquals(SharedPreferenceUtil.getInstance(app).getRegistrationId(), shadowOf(web).getLastAdditionalHttpHeaders().get("UUID"));
		dialog.dismiss();

		functions.getChildAt(1).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The play link is built from the first entry of the ';'-separated play domain list.
		assertEquals(SharedPreferenceUtil.getInstance(app).getPlayDomainList().split(";")[0] + "/match/1001", play.getDataString());
	}

	@Test
	public void pullingDownReloadsMatches() throws Exception {
		start();
		addAccount("demo01", "pass01");
		ListView matches = openMatches(0);
		JSONObject live = match(0);
		// The original values are kept so that finally can put them back for later tests.
		Object score = live.get("home_score");
		Object red = live.get("away_red");
		Object changed = live.get("last_update");
		try {
			synchronized (server.getData()) {
				// A newer last_update marks the match as changed, and a JSON null away_red must
				// hide the red-card view.
				live.put("home_score", 3).put("away_red", JSONObject.NULL).put("last_update", System.currentTimeMillis());
			}
			pullDown(matches);
			assertRow(matches, 1, "Red Lions", "3", "0", "63'");
			assertEquals(View.INVISIBLE, ((MachesHolder) matches.getChildAt(1).getTag()).away_redcard.getVisibility());
			// A second pull with no new change keeps the header plus five match rows, with no row
			// repeated.
			pullDown(matches);
			assertEquals(6, matches.getChildCount());
			assertRow(matches, 1, "Red Lions", "3", "0", "63'");
		} finally {
			synchronized (server.getData()) {
				live.put("home_score", score).put("away_red", red).put("last_update", changed);
			}
		}
	}

	@Test
	public void pullingDownAddsANewMatchListedAfterAChangedOne() throws Exception {
		start();
		addAccount("demo01", "pass01");
		final ListView matches = openMatches(0);
		JSONObject live = match(0);
		Object changed = live.get("last_update");
		try {
			synchronized (server.getData()) {
				live.put("last_update", System.currentTimeMillis());
				// A copy of the second match, made by a round trip through its text so the
				// original is not shared, given a new id and home team.
				server.getData().getJSONArray("matches").put(new JSONObject(match(1).toString()).put("id", "1009")
						.put("home", "Night Owls").put("last_update", System.currentTimeMillis()));
			}
			pullDown(matches);
			waitFor("the new match", () -> texts(matches).contains("Night Owls"));
		} finally {
			synchronized (server.getData()) {
				live.put("last_update", changed);
				// Removes the last match, which is the one appended above.
				server.getData().getJSONArray("matches").remove(server.getData().getJSONArray("matches").length() - 1);
			}
		}
	}

	@Test
	public void noMatchRowAndOfflineFallback() throws Exception {
		start();
		addAccount("demo01", "pass01");
		addAccount("demo02", "pass02");
		ListView matches = openMatches(1);
		// demo02 has no matches, so its list shows the empty-state row; only that row's first two
		// texts are checked.
		assertEquals(Arrays.asList("No information", "There is nothing to show yet."), texts(matches.getChildAt(1)).subList(0, 2));
		frag("MatchesFragment").getView().findViewById(R.id.back).performClick();

		// Loads demo01's matches while online, then reopens them with the network off, where the
		// same five rows must still show.
		pullDown(openMatches(0));
		frag("MatchesFragment").getView().findViewById(R.id.back).performClick();
		setNetwork(false);
		matches = openMatches(0);
		assertEquals(6, matches.getChildCount());
		assertRow(matches, 5, "Desert Suns", "Abandoned", null, "Q3");
	}

	@Test
	public void noAccountAnswerAfterTheAppWentToTheBackground() throws Exception {
		// Starts from the launcher activity and takes the MainActivity intent it sends, instead of
		// using startApp, so the new activity can be paused, saved and stopped right after setup.
		Activity loading = launch();
		waitFor("MainActivity", () -> shadowOf(loading).peekNextStartedActivity() != null);
		ActivityController<MainActivity> controller;
		// Setup and the move to the background happen while holding the lock on the server's data,
		// the same lock the tests take to change it.
		synchronized (server.getData()) {
			controller = Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
			controller.pause().saveInstanceState(new Bundle()).stop();
		}
		main = controller.get();
		// The no-account answer arrives while the activity is stopped; tab 1 turning disabled
		// shows that it was handled.
		waitFor("the no-account answer", () -> !tabs().getChildAt(1).isEnabled());
		controller.restart().resume();
		waitFor("the add-account form", () -> frag("AddAccountFragment") != null && frag("AddAccountFragment").isResumed());
	}

	@Test
	public void editAndAddOnAnEmptyAccountList() throws Exception {
		// The server answers the account lookup with an empty list for this start only; setting
		// null in finally restores its normal answer.
		server.setAnswer("/Account/Get", new JSONObject("{\"code\":200,\"data\":{\"account_list\":{\"account\":[]}}}"));
		try {
			main = startApp();
			waitFor("the empty list", () -> !tabs().getChildAt(1).isEnabled());
		} finally {
			server.setAnswer("/Account/Get", null);
		}
		View header = frag("account").getView();
		// Entering and leaving edit mode on an empty list must not prevent the next add.
		header.findViewById(R.id.edit).performClick();
		header.findViewById(R.id.done).performClick();
		addAccount("demo01", "pass01");
		assertEquals(Arrays.asList("demo01", "5"), texts(accountList().getChildAt(0)));
	}

	/**
	 * A start with no account ends on the add-account form; waiting until it is resumed means its
	 * views can be filled in.
	 */
	private void start() throws Exception {
		main = startApp();
		waitFor("the add-account form", () -> frag("AddAccountFragment") != null && frag("AddAccountFragment").isResumed());
	}

	private Fragment frag(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private ListView accountList() {
		return (ListView) frag("account").getView().findViewById(R.id.account_list);
	}

	private void submit(String name, String password) {
		View form = frag("AddAccountFragment").getView();
		((EditText) form.findViewById(R.id.account)).setText(name);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.submit).performClick();
	}

	/**
	 * Opens the form from the list's add button only when it is not already showing, as it is
	 * right after start().
	 */
	private void addAccount(String name, String password) throws Exception {
		if (frag("AddAccountFragment") == null) {
			frag("account").getView().findViewById(R.id.add).performClick();
			main.getSupportFragmentManager().executePendingTransactions();
		}
		submit(name, password);
		waitFor("the account list", () -> frag("AddAccountFragment") == null);
	}

	private void delete(final int row) throws Exception {
		final int count = accountList().getAdapter().getCount();
		((AccountHolder) accountList().getChildAt(row).getTag()).action_bg.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this account?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count read before the click lets the wait tell when exactly one row is gone.
		waitFor("the deletion", () -> accountList().getAdapter().getCount() == count - 1);
	}

	private ListView openMatches(int row) throws Exception {
		ListView list = accountList();
		// Position and id are both the row index.
		list.performItemClick(list.getChildAt(row), row, row);
		// More than one child means rows beyond the pull-to-refresh header have been laid out.
		waitFor("the matches", () -> frag("MatchesFragment") != null && frag("MatchesFragment").isResumed()
				&& ((ListView) frag("MatchesFragment").getView().findViewById(R.id.match_list)).getChildCount() > 1);
		return (ListView) frag("MatchesFragment").getView().findViewById(R.id.match_list);
	}

	/** A finger pulling the list down from its top and letting go; waits until the reload is done. */
	private void pullDown(ListView list) throws Exception {
		pull(list);
		final TextView state = (TextView) list.findViewById(R.id.refreshable_list_text);
		// The loading text must show as soon as the finger lifts; the pull text returns only once
		// the reload has finished and the header has collapsed.
		assertEquals("Loading...", state.getText().toString());
		waitFor("the reload", () -> state.getText().toString().equals("Pull down to refresh"));
	}

	private void assertRow(ListView list, int child, String home, String left, String right, String time) {
		MachesHolder row = (MachesHolder) list.getChildAt(child).getTag();
		assertEquals(home, row.home_name.getText().toString());
		assertEquals(left, row.home_score.getText().toString());
		// A null right score means the away score view is hidden rather than left empty.
		assertEquals(right == null ? View.GONE : View.VISIBLE, row.away_score.getVisibility());
		if (right != null) {
			assertEquals(right, row.away_score.getText().toString());
		}
		assertEquals(time, row.time.getText().toString());
	}

	private JSONObject match(int index) throws Exception {
		// Reads under the same lock the tests use to change the data.
		synchronized (server.getData()) {
			return server.getData().getJSONArray("matches").getJSONObject(index);
		}
	}

	private TabWidget tabs() {
		return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
	}

	private List<Boolean> tabsEnabled() {
		List<Boolean> enabled = new ArrayList<Boolean>();
		for (int i = 0; i < tabs().getTabCount(); i++) {
			enabled.add(tabs().getChildAt(i).isEnabled());
		}
		return enabled;
	}

	/** The badge of a tab, null when hidden. */
	private String badge(int tab) {
		TextView badge = (TextView) tabs().getChildAt(tab).findViewById(R.id.badges);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	/** The colour that the shape behind the row's icon paints. */
	private static int iconColour(View row) {
		final int[] colour = new int[1];
		((ShapeDrawable) row.findViewById(R.id.icon).getBackground()).getShape().draw(new Canvas() {
			@Override
			public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
				colour[0] = paint.getColor();
			}
		}, new Paint());
		return colour[0];
	}
}
