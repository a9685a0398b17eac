/*
 * Checks how the app starts: what a first start saves, how it falls back when the UI texts fail to
 * load, and which screen a saved passcode or a missing network leads to. startApp and follow fail
 * the test unless the expected activity is the next one started.
 */
package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TabHost;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.activity.PasscodeActivity;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.cymevia.atlas.bean.Settings;
import tw.cymevia.atlas.bean.TransMap;

public class AppStartTest extends AppRun {

	@Test
	public void firstStartRegistersLoadsAndOpensMain() throws Exception {
		MainActivity main = startApp();

		SharedPreferenceUtil prefs = SharedPreferenceUtil.getInstance(app);
		// A first start saves the registration id, the server's domain, the play domains, the
		// locale settings, the settings and the UI texts.
		assertFalse(prefs.getRegistrationId().isEmpty());
		assertTrue(prefs.getAdapterDomainList().startsWith(server.getUrl()));
		assertFalse(prefs.getPlayDomainList().isEmpty());
		assertEquals("en_US", prefs.getLocale());
		assertTrue(prefs.getLocaleList().contains("zh_TW"));
		Settings settings = new Settings();
		settings.parse(new JSONObject(prefs.getSettings()));
		assertTrue(settings.isEnableNotification());
		assertEquals("No network", new TransMap(new JSONObject(prefs.getUiSettings())).getTransMap().get("msg_nonetwork"));

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
	}

	@Test
	public void uiTextsThatDoNotLoadFallBackToTheSavedOnes() throws Exception {
		startApp();
		JSONObject noData = new JSONObject("{\"code\":200,\"no_data\":{\"value\":\"No data\"}}");
		try {
			// Two answers without usable UI texts. Clearing the loaded texts makes each start
			// fetch them again, and the text must still come from the copy saved by the first
			// start.
			for (JSONObject answer : new JSONObject[] { noData, new JSONObject("{\"code\":200}") }) {
				server.setAnswer("/GetUISettings", answer);
				ConstantUtil.setTransMap(null);
				startApp();
				assertEquals("No network", ConstantUtil.getTransString(app, app.getString(R.string.msg_nonetwork)));
			}
			// With an error answer and no saved copy, the start must still reach MainActivity.
			server.setAnswer("/GetUISettings", new JSONObject("{\"code\":500}"));
			SharedPreferenceUtil.getInstance(app).saveUiSettings("");
			startApp();
		} finally {
			server.setAnswer("/GetUISettings", null);
		}
	}

	@Test
	public void savedPasscodeOpensPasscodeActivity() throws Exception {
		SharedPreferenceUtil.getInstance(app).savePassword("1234");
		follow(launch(), PasscodeActivity.class);
	}

	@Test
	public void offlineStartAsksCloseOrOffline() throws Exception {
		// Started once online first, so the app's data is saved before the offline launch.
		startApp();
		setNetwork(false);
		final Activity loading = launch();
		waitFor("the offline dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No network", shadowOf(dialog).getTitle().toString());
		// The negative button carries on into MainActivity instead of closing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		follow(loading, MainActivity.class);
	}
}
