/*
 * Robolectric checks of the settings screen and the passcode screen. Each change is verified in
 * the app's stored settings, and also in the settings the server keeps for this device.
 * openSettings stores the activity in main, which fragment, view and text read, so tests using
 * those helpers call it first. The two passcode-at-start tests instead save a passcode, then use
 * launch and follow. serverSettings reads the server through a separate messenger client set up
 * with the app's key store, site ID and registration ID. type presses keypad buttons through KEYS,
 * then lets 200 ms of main-looper time pass.
 */
package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.activity.PasscodeActivity;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.cymevia.atlas.adapter.MessengerAdapter;

/** The settings tab: switches, language, passcode lock, feedback, about and contact. */
public class SettingsTest extends AppRun {
	/**
	 * Keypad button IDs indexed by digit. KEYS[0] is button11, and KEYS[1] to KEYS[9] are button1
	 * to button9, so a digit character c maps to KEYS[c - '0'].
	 */
	private static final int[] KEYS = { R.id.button11, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	/**
	 * Set by openSettings. Tests that do not call it must not use fragment, view or text.
	 */
	private MainActivity main;

	@Test
	public void switchesShowTheSettingsAndSaveThemHereAndOnTheServer() throws Exception {
		openSettings();
		// keys, rows and boxes line up by index: the settings key, the row to click, and that
		// row's check box.
		String[] keys = { "is_enable_sound", "is_enable_alert", "is_enable_announcements", "is_enable_personal_messenger",
				"is_enable_notifications" };
		int[] rows = { R.id.sound, R.id.broadcast, R.id.announcement, R.id.personal_message, R.id.notifications };
		int[] boxes = { R.id.soundCheckBox, R.id.broadcastCheckBox, R.id.announcementCheckBox,
				R.id.personalMessageCheckBox, R.id.notificationsCheckBox };
		for (int i = 0; i < rows.length; i++) {
			// Every switch starts on for a new device.
			assertTrue(keys[i], ((CheckBox) main.findViewById(boxes[i])).isChecked());
			main.findViewById(rows[i]).performClick();
			assertFalse(keys[i], ((CheckBox) main.findViewById(boxes[i])).isChecked());
			// The click saves the off state locally at once. The server copy is polled until it
			// also reads off.
			assertFalse(keys[i], stored().getJSONObject("settings").getBoolean(keys[i]));
			final String key = keys[i];
			waitFor(key + " off on the server", () -> !serverSettings().getBoolean(key));
		}
		// Notifications are switched off last, and afterwards the four other rows are hidden.
		for (int row : new int[] { R.id.sound, R.id.broadcast, R.id.announcement, R.id.personal_message }) {
			assertEquals(View.GONE, main.findViewById(row).getVisibility());
		}
	}

	@Test
	public void languageUpdatesServerTextsAndSports() throws Exception {
		openSettings();
		assertEquals("English", text(R.id.language_current));
		main.findViewById(R.id.language).performClick();
		final ListView list = (ListView) view("LanguageFragment", R.id.language_list);
		// Two locales are offered, and the current one is marked by a visible check image.
		waitFor("the locales", () -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("English", "繁體中文"), Arrays.asList(itemText(list, 0), itemText(list, 1)));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.check_img).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.check_img).getVisibility());

		// Choosing row 1 closes the language list and stores zh_TW both on the server and locally.
		// The stored sports then hold names in that language.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor("the settings again", () -> fragment("LanguageFragment") == null);
		assertEquals("zh_TW", serverSettings().getString("locale"));
		assertEquals("zh_TW", SharedPreferenceUtil.getInstance(app).getLocale());
		assertTrue(SharedPreferenceUtil.getInstance(app).getSports().contains("足球"));
		// The settings texts and the tab label are drawn again in zh_TW.
		assertTrue(texts(main.findViewById(R.id.setting_fragment)).containsAll(
				Arrays.asList("設定", "推播通知", "語言", "繁體中文", "密碼鎖", "意見回饋", "比分與時間僅供參考。")));
		assertEquals(Arrays.asList("設定"), texts(((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(3)));
	}

	@Test
	public void passcodeIsSetChangedAndTurnedOff() throws Exception {
		openSettings();
		CheckBox lock = (CheckBox) main.findViewById(R.id.passwordCheckBox);
		// The change row stays hidden while no passcode is set.
		assertEquals(View.GONE, main.findViewById(R.id.change_password).getVisibility());

		main.findViewById(R.id.password).performClick();
		// Saving 1234 turns is_enable_password on both locally and on the server, checks the lock
		// box, and shows the change row.
		submitPasscode("1234", "1234");
		waitFor("the passcode saved", () -> SharedPreferenceUtil.getInstance(app).getPassword().equals("1234"));
		waitFor("the form closed", () -> fragment("SetPasswrodFragment") == null);
		assertTrue(serverSettings().getBoolean("is_enable_password"));
		assertTrue(stored().getJSONObject("settings").getBoolean("is_enable_password"));
		assertTrue(lock.isChecked());
		assertEquals(View.VISIBLE, main.findViewById(R.id.change_password).getVisibility());

		main.findViewById(R.id.change_password).performClick();
		submitPasscode("5678", "5678");
		waitFor("the new passcode", () -> SharedPreferenceUtil.getInstance(app).getPassword().equals("5678"));
		waitFor("the form closed", () -> fragment("SetPasswrodFragment") == null);
		main.findViewById(R.id.change_password).performClick();
		// Leaving the change form by back saves nothing, so 5678 stays.
		view("SetPasswrodFragment", R.id.back).performClick();
		waitFor("the form closed", () -> fragment("SetPasswrodFragment") == null);
		assertEquals("5678", SharedPreferenceUtil.getInstance(app).getPassword());

		// With a passcode set, clicking the lock row turns it off at once, with no form. The
		// passcode becomes empty and the change row is hidden.
		main.findViewById(R.id.password).performClick();
		assertFalse(lock.isChecked());
		assertEquals("", SharedPreferenceUtil.getInstance(app).getPassword());
		assertEquals(View.GONE, main.findViewById(R.id.change_password).getVisibility());
		waitFor("the lock off on the server", () -> !serverSettings().getBoolean("is_enable_password"));
	}

	@Test
	public void passcodeAtStartShakesOnWrongCodeAndOpensMainOnRightOne() throws Exception {
		SharedPreferenceUtil.getInstance(app).savePassword("1234");
		PasscodeActivity passcode = follow(launch(), PasscodeActivity.class);
		// A wrong code starts an animation on frame_pass, shows the retry message and a toast, and
		// empties all four digit fields. The screen stays open.
		type(passcode, "1243");
		assertFalse(shadowOf((View) passcode.findViewById(R.id.frame_pass)).getAnimations().isEmpty());
		assertEquals("Wrong passcode, please try again", ((TextView) passcode.findViewById(R.id.textView2)).getText().toString());
		assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.nCopies(4, ""), Arrays.asList(field(passcode, R.id.editText1), field(passcode, R.id.editText2),
				field(passcode, R.id.editText3), field(passcode, R.id.editText4)));
		assertFalse(passcode.isFinishing());

		type(passcode, "1234");
		assertTrue(passcode.isFinishing());
		// After the right code, follow expects MainActivity to be the next activity started.
		follow(passcode, MainActivity.class);
	}

	@Test
	public void feedbackIsSentAndThanked() throws Exception {
		openSettings();
		main.findViewById(R.id.feedback).performClick();
		TextView content = (TextView) view("FeedBackFragment", R.id.content);
		View submit = view("FeedBackFragment", R.id.submit);
		assertFalse(submit.isEnabled());
		content.setText("   ");
		// Clicks with spaces only. The server later holds a single entry, so this click sent
		// nothing.
		submit.performClick();
		content.setText("");
		assertFalse(submit.isEnabled());
		content.setText("Scores load fast. ");
		// Submit is enabled once the content has text. The trailing space is trimmed before
		// sending, as the server's copy shows.
		assertTrue(submit.isEnabled());
		submit.performClick();
		waitFor("the thank-you", () -> "Thank you for your feedback.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(fragment("FeedBackFragment"));
		assertEquals(Collections.singletonList("Scores load fast."),
				server.getFeedback(SharedPreferenceUtil.getInstance(app).getRegistrationId()));
	}

	@Test
	public void aboutShowsVersionAndDisclaimerAndContactOpensItsLink() throws Exception {
		openSettings();
		main.findViewById(R.id.contact_us).performClick();
		Intent contact = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		// Contact opens an ACTION_VIEW intent on the app's contact link.
		assertEquals("http://contact.example/ti/p/ContactId", contact.getDataString());

		main.findViewById(R.id.about_us).performClick();
		assertEquals("Version:1.0.0", ((TextView) view("AboutUsFragment", R.id.app_version)).getText().toString());
		assertEquals("Scores and times are for reference only.",
				((TextView) view("AboutUsFragment", R.id.about_us)).getText().toString());
	}

	@Test
	public void passcodeFormRefusesMismatchShortAndNonDigits() throws Exception {
		openSettings();
		main.findViewById(R.id.password).performClick();
		// Each case holds the code, its repeat, and the expected toast. A mismatch and a code with
		// a letter both give the mismatch toast, and three digits ask for a password.
		String[][] cases = { { "1234", "1235", "The passwords do not match." }, { "12a4", "12a4", "The passwords do not match." },
				{ "123", "123", "Enter password" } };
		for (String[] c : cases) {
			// Reset so each case reads only its own toast; a case that showed none would read
			// null.
			ShadowToast.reset();
			submitPasscode(c[0], c[1]);
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
		}
		// After all three refusals, nothing is saved, the form is still open, and the server still
		// has the lock off.
		assertEquals("", SharedPreferenceUtil.getInstance(app).getPassword());
		assertNotNull(fragment("SetPasswrodFragment"));
		assertFalse(serverSettings().getBoolean("is_enable_password"));
	}

	/** MainActivity's System.currentTimeMillis() runs on Robolectric's clock: its package is instrumented. */
	@Test
	@Config(instrumentedPackages = "com.cymevia.ibcbetplus.ui.activity")
	public void passcodeIsAskedAgainOnlyAfterTwoMinutesAway() throws Exception {
		SharedPreferenceUtil.getInstance(app).savePassword("1234");
		PasscodeActivity passcode = follow(launch(), PasscodeActivity.class);
		type(passcode, "1234");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
				shadowOf(passcode).getNextStartedActivity()).setup();

		// Exactly two minutes away does not ask again. Two minutes and one second does.
		away(home, Duration.ofMinutes(2));
		assertNull(shadowOf(home.get()).getNextStartedActivity());

		away(home, Duration.ofMinutes(2).plusSeconds(1));
		Intent ask = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(PasscodeActivity.class.getName(), ask.getComponent().getClassName());
		passcode = Robolectric.buildActivity(PasscodeActivity.class, ask).setup().get();
		// MainActivity is stopped while the passcode screen covers it. Once the right code is
		// typed, the screen finishes without starting anything, and MainActivity must not ask
		// again on return.
		home.pause().stop();
		type(passcode, "1234");
		assertTrue(passcode.isFinishing());
		assertNull(shadowOf(passcode).getNextStartedActivity());
		home.restart().start().resume();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	private void away(ActivityController<MainActivity> home, Duration time) {
		home.pause().stop();
		// Advances the main looper's clock by the given time while the activity is stopped.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		home.restart().start().resume();
	}

	/** Starts the app on a new device, adds an account as a user does (the other tabs are off till then), opens settings. */
	private void openSettings() throws Exception {
		main = startApp();
		final TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		addAccount(main, "demo02", "pass02");
		// Tab 3 is settings; waits until it is enabled before clicking it.
		waitFor("the settings tab on", () -> tabs.getChildAt(3).isEnabled());
		tabs.getChildAt(3).performClick();
		waitFor("the settings", () -> main.findViewById(R.id.setting_fragment) != null);
	}

	private void submitPasscode(String code, String again) throws Exception {
		waitFor("the passcode form", () -> fragment("SetPasswrodFragment") != null);
		((TextView) view("SetPasswrodFragment", R.id.password)).setText(code);
		((TextView) view("SetPasswrodFragment", R.id.confirm_password)).setText(again);
		view("SetPasswrodFragment", R.id.submit).performClick();
		// Lets the toast or the save triggered by the submit run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(PasscodeActivity passcode, String code) {
		for (char c : code.toCharArray()) {
			// Only digits may be passed. Any other character gives an index outside 0 to 9 and
			// throws.
			passcode.findViewById(KEYS[c - '0']).performClick();
		}
		// Lets 200 ms of delayed main-thread work run before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static String field(PasscodeActivity passcode, int id) {
		return ((TextView) passcode.findViewById(id)).getText().toString();
	}

	private Fragment fragment(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment counts only once it has a view, so callers keep waiting while it is added but
		// has not yet created its view.
		return f != null && f.getView() != null ? f : null;
	}

	private View view(String tag, int id) throws Exception {
		waitFor(tag, () -> fragment(tag) != null);
		return fragment(tag).getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String itemText(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.language)).getText().toString();
	}

	private JSONObject stored() throws Exception {
		return new JSONObject(SharedPreferenceUtil.getInstance(app).getSettings());
	}

	/** The device's settings as the server keeps them. */
	private JSONObject serverSettings() throws Exception {
		// Builds a new client on each call from the server URL, the app's key store asset and its
		// password resource. It then identifies itself as this device through the site ID and
		// registration ID, so every read is a fresh fetch of the server's copy.
		MessengerAdapter adapter = new MessengerAdapter(server.getUrl(), app.getAssets().open(ConstantUtil.getBKSFile(app)),
				app.getString(R.string.passwd), false);
		adapter.setIdentifier(ConstantUtil.getSiteID(app), "YOUR_APP_KEY",
				SharedPreferenceUtil.getInstance(app).getRegistrationId(), "xhdpi", 671);
		return adapter.getSettings().getData().getJSONObject("settings");
	}
}
