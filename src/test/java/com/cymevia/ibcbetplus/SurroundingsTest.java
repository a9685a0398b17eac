/*
 * Drives the whole app under Robolectric through AppRun's helpers. Each test changes what the
 * device network or the server reports, then waits for the dialogs, views and ConstantUtil flags
 * the app should show. The server is one object shared by the whole run. The tests that set it out
 * of order or change its store version put it back in a finally block, and the maintenance tests
 * end with the window over.
 */
package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.ConstantUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.cymevia.atlas.bean.UMBean;

/** The app's reactions to the network, to the server's maintenance and to a newer store version. */
public class SurroundingsTest extends AppRun {
	private static final String NEW_VERSION = "A new version is available. Update now?";

	/**
	 * Returns only the newest AlertDialog Robolectric has recorded, once it is showing; an older
	 * dialog that is still open is never returned.
	 */
	private AlertDialog shownDialog() throws Exception {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The network state is set before the CONNECTIVITY_ACTION broadcast goes out, so whatever
	 * reacts to the broadcast already reads the new state.
	 */
	private void networkChanges(boolean connected) {
		setNetwork(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void networkLossAsksThenOfflineUntilItComesBack() throws Exception {
		MainActivity main = startApp();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The account is added while online so the offline screen has a saved account to list.
		addAccount(main, "demo01", "pass01");

		networkChanges(false);
		AlertDialog dialog = shownDialog();
		assertEquals("No network", shadowOf(dialog).getTitle().toString());
		// Here the negative button is the one that goes offline, as the checks below prove.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the offline line", () -> main.findViewById(R.id.offline).getVisibility() == View.VISIBLE);
		assertTrue(ConstantUtil.isOfflineMode());
		assertFalse(tabs.getTabWidget().getChildAt(1).isEnabled());
		assertFalse(main.findViewById(R.id.edit).isEnabled());
		assertTrue(texts(main.findViewById(R.id.account_list)).contains("demo01"));

		// No dialog is answered on the way back: the broadcast alone brings the app online.
		networkChanges(true);
		waitFor("the online screen", () -> main.findViewById(R.id.offline).getVisibility() == View.GONE);
		assertFalse(ConstantUtil.isOfflineMode());
		assertTrue(tabs.getTabWidget().getChildAt(1).isEnabled());
		assertTrue(main.findViewById(R.id.edit).isEnabled());
	}

	@Test
	public void serverErrorAsksToGoOffline() throws Exception {
		MainActivity main = startApp();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		addAccount(main, "demo01", "pass01");
		// The out-of-order flag makes every API path answer HTTP 500, and it stays set for the
		// whole run until the finally block clears it.
		server.setOutOfOrder(true);
		try {
			// Leaving for tab 3 and returning to tab 0 makes the app call the server again and
			// meet the error.
			tabs.setCurrentTab(3);
			tabs.setCurrentTab(0);
			AlertDialog dialog = shownDialog();
			assertEquals("No network", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("offline mode", () -> ConstantUtil.isOfflineMode());
			waitFor("the saved account list", () -> texts(main.findViewById(R.id.account_list)).contains("demo01"));
		} finally {
			server.setOutOfOrder(false);
		}
	}

	@Test
	public void maintenanceScreenUntilTheWindowHasPassed() throws Exception {
		startApp();
		// For example, a window from one minute ago to one minute ahead puts the current time
		// inside it, so the server answers code 510 with both times.
		long start = System.currentTimeMillis() - 60000;
		long end = System.currentTimeMillis() + 60000;
		server.setMaintenance(start, end);
		MainActivity main = startApp();
		waitFor("the maintenance screen", () -> main.findViewById(R.id.um_text) != null);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("en_US"));
		assertTrue(texts(main.findViewById(R.id.realtabcontent)).contains("Under maintenance"));
		assertTrue(texts(main.findViewById(R.id.realtabcontent)).contains("The service is under maintenance from "
				+ format.format(start) + " to " + format.format(end) + "."));

		// Moving the end one millisecond into the past ends the window, because the server reports
		// maintenance only while now is at most umEnd.
		server.setMaintenance(start, System.currentTimeMillis() - 1);
		// Advances the main looper clock by 61 seconds and runs the tasks due in that span, so a
		// check the app scheduled runs without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor("the tab back", () -> main.findViewById(R.id.um_text) == null && !ConstantUtil.isUM());
	}

	@Test
	public void maintenanceWithoutEndIsCheckedUntilOver() throws Exception {
		startApp();
		Field umData = ConstantUtil.class.getDeclaredField("umData");
		umData.setAccessible(true);
		// An empty UMBean goes into the private static umData, because answers in a no-end window
		// carry no start or end times.
		umData.set(null, new UMBean());
		server.setMaintenance(System.currentTimeMillis() - 60000, Long.MAX_VALUE);
		MainActivity main = startApp();
		waitFor("the maintenance screen", () -> main.findViewById(R.id.um_text) != null);

		// An end of 0 turns maintenance off, because the server tests umEnd > 0 first.
		server.setMaintenance(0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("the tab back", () -> main.findViewById(R.id.um_text) == null && !ConstantUtil.isUM());
	}

	@Test
	public void newerStoreVersionOffersTheUpdate() throws Exception {
		try {
			server.setStoreVersion("1.0.1");
			MainActivity main = startApp();
			AlertDialog dialog = shownDialog();
			assertEquals(NEW_VERSION, shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent store = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertTrue(store.getDataString().endsWith("id=com.cymevia.ibcbetplus"));

			server.setStoreVersion(ConstantUtil.getAppVersionName(app));
			startApp();
			// Real time passes for work outside the main looper before idle() runs what that work
			// posted.
			Thread.sleep(1500);
			shadowOf(Looper.getMainLooper()).idle();
			// Every recorded dialog is checked, not just the newest, and a match fails only if it
			// is still showing.
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				assertFalse(shown.isShowing() && shown instanceof AlertDialog && NEW_VERSION.equals(shadowOf((AlertDialog) shown).getMessage()));
			}
		} finally {
			server.setStoreVersion("1.0.0");
		}
	}
}
