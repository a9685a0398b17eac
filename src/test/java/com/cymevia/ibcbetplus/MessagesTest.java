/*
 * Robolectric checks of the Messages tab and of push delivery. They cover the three message
 * categories and their badge counts, the saved copy of personal messages, and whether a push
 * produces a toast, a notification, an alert or nothing. push sends the broadcast a push message
 * arrives as, then takes the GCMIntentService intent it starts and runs it by hand, because
 * Robolectric only records started services. Before each push, inFront and screenOn set the
 * running task and screen state that the ActivityManager and PowerManager shadows report. openWith
 * starts LoadingActivity with an extraInfo string, the way a notification does, and follows it
 * into MainActivity.
 */
package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.cymevia.ibcbetplus.services.AlertService;
import com.cymevia.ibcbetplus.services.GCMIntentService;
import com.cymevia.ibcbetplus.ui.activity.AlertActivity;
import com.cymevia.ibcbetplus.ui.activity.LoadingActivity;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tw.cymevia.atlas.bean.Event;

public class MessagesTest extends AppRun {
	/**
	 * Texts from the server's data that tell which list is on screen. M101 appears in demo01's
	 * first page of personal messages. M104 appears only after a pull loads the week before.
	 */
	private static final String M101 = "Your withdrawal of 500 has been processed.";
	private static final String M104 = "Your password was changed.";
	private static final String A1 = "Live scores for the Coastal League are now available.";
	private static final String S1 = "Double points on all Premier Cup matches this weekend.";

	@Test
	public void messageTabListsEachCategoryAndClearsItsBadge() throws Exception {
		final MainActivity main = startApp();
		addAccount(main, "demo01", "pass01");
		// The badge is the total unread count across the three categories: 3 + 2 + 1 = 6.
		assertEquals(Arrays.asList("Messages", "6"), texts(tab(main, 2)));
		tab(main, 2).performClick();
		assertEquals(Arrays.asList("Messages", "Personal Messages", "3", "Announcements", "2", "Special Announcements", "1"),
				texts(shown(main, "message")));

		// Row 0 is Personal Messages. Its account list shows demo01 with three unread.
		tapRow(shown(main, "message"), R.id.message_category_list, 0);
		assertTrue(texts(shown(main, "MessageAccountFragment")).containsAll(Arrays.asList("demo01", "3")));
		tapRow(shown(main, "MessageAccountFragment"), R.id.account_list, 0);
		final View messages = shown(main, "PersonalMessageFragment");
		waitFor("demo01's messages of this week", () -> texts(messages).contains(M101));
		assertFalse(texts(messages).contains(M104));
		// Opening demo01's messages clears its 3 unread, leaving 6 − 3 = 3 on the badge.
		assertEquals(Arrays.asList("Messages", "3"), texts(tab(main, 2)));
		// Pulling the list adds the week before while keeping this week's messages.
		pull(messages.findViewById(R.id.message_list));
		waitFor("the week before", () -> texts(messages).contains(M104) && texts(messages).contains(M101));

		main.onBackPressed();
		// Two back presses leave the message list and then the account list, returning to the
		// categories.
		main.onBackPressed();
		ListView categories = (ListView) shown(main, "message").findViewById(R.id.message_category_list);
		View reused = categories.getAdapter().getView(1, null, categories);
		// Builds row 1's view, then passes it back in as the convertView for row 0. The recycled
		// row must show only Personal Messages, whose count is now cleared, with no text left over
		// from row 1.
		assertEquals(Arrays.asList("Personal Messages"), texts(categories.getAdapter().getView(0, reused, categories)));
		tapRow(shown(main, "message"), R.id.message_category_list, 1);
		final View announcements = shown(main, "NormalAnnounmentsFragment");
		waitFor("the announcements", () -> texts(announcements).contains(A1));
		// Opening announcements clears their 2, leaving 1.
		assertEquals(Arrays.asList("Messages", "1"), texts(tab(main, 2)));
		main.onBackPressed();
		tapRow(shown(main, "message"), R.id.message_category_list, 2);
		final View special = shown(main, "SpecialAnnounmentsFragment");
		waitFor("the special announcements", () -> texts(special).contains(S1));
		// The special announcements clear the last one, so the tab shows no number.
		assertEquals(Arrays.asList("Messages"), texts(tab(main, 2)));
		main.onBackPressed();
		// Back on the categories, every count is gone.
		assertEquals(Arrays.asList("Messages", "Personal Messages", "Announcements", "Special Announcements"), texts(shown(main, "message")));
	}

	@Test
	public void offlinePersonalMessagesAreTheSavedOnes() throws Exception {
		final MainActivity main = startApp();
		addAccount(main, "demo01", "pass01");
		tab(main, 2).performClick();
		tapRow(shown(main, "message"), R.id.message_category_list, 0);
		tapRow(shown(main, "MessageAccountFragment"), R.id.account_list, 0);
		waitFor("demo01's messages", () -> texts(shown(main, "PersonalMessageFragment")).contains(M101));
		main.onBackPressed();
		// With the network off, the same account still shows M101, from what the earlier visit
		// saved.
		setNetwork(false);
		tapRow(shown(main, "MessageAccountFragment"), R.id.account_list, 0);
		waitFor("the saved messages", () -> texts(shown(main, "PersonalMessageFragment")).contains(M101));
	}

	@Test
	public void pushWithScreenOffAlertsAndShowOpensTheApp() throws Exception {
		addAccount(startApp(), "demo01", "pass01");
		inFront(MainActivity.class.getName());
		// The app is in front but the screen is off. A push must then post a notification and also
		// start AlertActivity.
		screenOn(false);
		push("New announcements", "type=2", registrationId());
		Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("New announcements", shadowOf(posted).getContentText());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), started.getComponent().getClassName());
		// Runs the recorded intent in a real AlertActivity, whose dialog shows the pushed text.
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New announcements", shadowOf(dialog).getMessage().toString());
		// In this dialog the negative button opens the app. It leads through LoadingActivity into
		// MainActivity with the announcements, and the notification is cleared.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		final MainActivity main = follow(follow(alert, LoadingActivity.class), MainActivity.class);
		waitFor("the announcements", () -> texts(shown(main, "NormalAnnounmentsFragment")).contains(A1));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void pushShowsToastNotificationOrNothingAsTheDeviceIs() throws Exception {
		final MainActivity main = startApp();
		addAccount(main, "demo01", "pass01");
		inFront(MainActivity.class.getName());
		screenOn(true);
		push("Goal!", "type=1", registrationId());
		waitFor("the toast", () -> "Goal!".equals(ShadowToast.getTextOfLatestToast()));
		// The app is in front with the screen on, so a toast is shown and no notification is
		// posted.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		// With another app in front, the push shows a toast and also posts a notification. Its
		// intent opens LoadingActivity carrying the same extraInfo.
		inFront("com.android.launcher3.Launcher");
		push("Half time", "type=3", registrationId());
		waitFor("the toast", () -> "Half time".equals(ShadowToast.getTextOfLatestToast()));
		Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(LoadingActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("type=3", opens.getStringExtra("extraInfo"));
		// Clears the notifications so the counts below start again from zero.
		notifications().cancelAll();

		tab(main, 3).performClick();
		// Tab 3 is settings. Clicking the broadcast row turns alerts off, so a push with the
		// screen off posts a notification but starts no activity.
		shown(main, "setting").findViewById(R.id.broadcast).performClick();
		screenOn(false);
		push("Full time", "type=3", registrationId());
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A push carrying a different registration ID adds no notification and starts no activity.
		push("For another phone", "type=3", "another-registration-id");
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pushWithoutAlertStillNotifies() throws Exception {
		startApp();
		inFront("com.android.launcher3.Launcher");
		screenOn(true);
		// Even without an account, and with no alert text, the push still posts a notification
		// carrying extraInfo.
		push(null, "type=2", registrationId());
		Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("type=2", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("extraInfo"));
	}

	@Test
	public void extraInfoOpensTheScreenItNames() throws Exception {
		addAccount(startApp(), "demo01", "pass01");
		// type=0 with an=1 and id=1003 opens tab 0 on demo01's matches, with match 1003 as the
		// first visible row.
		MainActivity main = openWith("type=0&an=1&id=1003");
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		final View matches = shown(main, "MatchesFragment");
		final ListView matchList = (ListView) matches.findViewById(R.id.match_list);
		waitFor("demo01's matches at match 1003", () -> texts(matches).contains("demo01") && matchList.getCount() > 1
				&& ((Event) matchList.getItemAtPosition(matchList.getFirstVisiblePosition())).getID().equals("1003"));
		// type=1 with an=1 opens tab 2 on demo01's personal messages. Types 2 and 3 below open the
		// announcements and the special announcements.
		main = openWith("type=1&an=1");
		assertEquals(2, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		final View personal = shown(main, "PersonalMessageFragment");
		waitFor("demo01's messages", () -> texts(personal).contains(M101));
		main = openWith("type=2");
		final View announcements = shown(main, "NormalAnnounmentsFragment");
		waitFor("the announcements", () -> texts(announcements).contains(A1));
		main = openWith("type=3");
		final View special = shown(main, "SpecialAnnounmentsFragment");
		waitFor("the special announcements", () -> texts(special).contains(S1));
	}

	@Test
	public void alertServiceShowsTheMessageItIsStartedWith() throws Exception {
		Intent intent = new Intent(app, AlertService.class).putExtra("message", "Match starts soon").putExtra("extraInfo", "type=2");
		// Started directly, with no push involved. The service itself shows the dialog with the
		// message it was given.
		Robolectric.buildService(AlertService.class, intent).create().startCommand(0, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Match starts soon", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets any work posted by the click run before the started activity is read.
		ShadowLooper.idleMainLooper();
		Intent opens = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), opens.getComponent().getClassName());
		// The dialog passes its extraInfo on unchanged to LoadingActivity.
		assertEquals("type=2", opens.getStringExtra("extraInfo"));
	}

	/** LoadingActivity started as a notification starts it, followed into MainActivity. */
	private MainActivity openWith(String extraInfo) throws Exception {
		Intent intent = new Intent(app, LoadingActivity.class).putExtra("extraInfo", extraInfo);
		return follow(Robolectric.buildActivity(LoadingActivity.class, intent).setup().get(), MainActivity.class);
	}

	/** Delivers a message as the push service does, and runs the service it starts as a device would. */
	private void push(String alert, String extraInfo, String regid) throws Exception {
		String pkg = app.getPackageName();
		// The c2dm RECEIVE action, addressed to this app's package both as category and as target,
		// carrying the alert, extraInfo, a default sound and the registration ID.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg).setPackage(pkg)
				.putExtra("alert", alert).putExtra("extraInfo", extraInfo).putExtra("sound", "default").putExtra("regid", regid));
		waitFor("the push service started", () -> shadowOf(app).peekNextStartedService() != null);
		// Takes the recorded service start, checks that it targets GCMIntentService, and runs
		// handleIntent on a service built from that intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		// Lets toasts, notifications and activity starts posted by the service take effect before
		// the caller checks them.
		ShadowLooper.idleMainLooper();
	}

	private String registrationId() {
		return SharedPreferenceUtil.getInstance(app).getRegistrationId();
	}

	private void inFront(String activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Names starting with com.cymevia are this app's activities and sit under its package
		// name. Any other name is placed under the launcher's package, which puts another app on
		// top.
		task.topActivity = ComponentName.unflattenFromString(activity.startsWith("com.cymevia") ? app.getPackageName() + "/" + activity : "com.android.launcher3/" + activity);
		task.baseActivity = task.topActivity;
		// Makes this single task the only running one, so its top activity is the one the device
		// reports in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	private void screenOn(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Fragment fragment(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The view of the fragment with that tag, once shown and laid out. */
	private View shown(final MainActivity main, final String tag) throws Exception {
		// Idles the main looper for 20 ms on each poll so fragment transactions and layout can
		// run. A fragment counts only once it exists, has a view, and that view is shown.
		waitFor(tag, () -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return fragment(main, tag) != null && fragment(main, tag).getView() != null && fragment(main, tag).getView().isShown();
		});
		return fragment(main, tag).getView();
	}

	private static View tab(MainActivity main, int index) {
		return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index);
	}

	private void tapRow(View parent, int listId, final int position) throws Exception {
		final ListView list = (ListView) parent.findViewById(listId);
		// Waits for the row to exist. Using the child index as the position holds only while the
		// list is scrolled to the top. The position is also passed as the row id.
		waitFor("row " + position, () -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, position);
	}
}
