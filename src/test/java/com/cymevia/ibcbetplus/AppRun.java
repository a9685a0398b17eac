package com.cymevia.ibcbetplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;

import stubs.messenger.MessengerServer;

/**
 * The app as a device runs it, in Robolectric, against the stand-in server. The host's part
 * (the network state, the launcher) is set here; the app's own code does the rest. Conscrypt is
 * off: the stand-in server's JDK TLS runs in this JVM and fails with Conscrypt as first provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = { AppRun.RealTabHost.class, AppRun.RealTabSpec.class })
public abstract class AppRun {
	/** Lets TabHost put its tab indicators into its TabWidget, as a device does. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Lets TabSpec hand its indicator to the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	protected MessengerServer server;
	protected Application app;

	@Before
	public void pointAtServer() throws IOException {
		server = StandInServer.get();
		// Every test starts from the same server settings.
		server.setMaintenance(0, 0);
		app = RuntimeEnvironment.getApplication();
		// The app finds the server through the saved domain list.
		SharedPreferenceUtil.getInstance(app).saveAdapterDomainList(server.getUrl());
		// ConstantUtil keeps static state across tests in one JVM, so it is cleared before each
		// test.
		ConstantUtil.setOfflineMode(false);
		ConstantUtil.setUM(false);
		ConstantUtil.setAccounts(null);
		ConstantUtil.setSettings(null);
		ConstantUtil.setTransMap(null);
		ConstantUtil.setLocales(null);
		// Tests start online; setNetwork(false) leaves no active network at all.
		setNetwork(true);
	}

	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round runs the UI work posted so far. The sleep gives background threads time
			// to answer.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			// The condition is still checked once past the deadline before this fails.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The activity that the launcher starts for this app, started as Android would. */
	protected Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// An explicit component starts the activity the way the launcher would.
		main.setClassName(app, info.activityInfo.name);
		try {
			return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the activity that {@code from} starts next, and starts it. */
	protected <T extends Activity> T follow(final Activity from, Class<T> type) throws Exception {
		waitFor("the next activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(from).getNextStartedActivity();
		// The failure message names the activity that was actually started.
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Launches the app and follows it into MainActivity. */
	protected MainActivity startApp() throws Exception {
		return follow(launch(), MainActivity.class);
	}

	/** Adds an account through the add-account form that a device with no account shows. */
	protected void addAccount(final MainActivity main, String name, String password) throws Exception {
		waitFor("the add-account form", () -> main.findViewById(R.id.account) != null);
		((EditText) main.findViewById(R.id.account)).setText(name);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.submit).performClick();
		waitFor("the account list", () -> main.findViewById(R.id.account) == null
				&& !texts(main.findViewById(R.id.account_list)).isEmpty());
	}

	/** A finger drawn down from the top of the list and lifted. */
	protected static void pull(View list) {
		long down = SystemClock.uptimeMillis();
		// Down at 10, moves to 20, 300 and 600, lifted at 600. RefreshHeader halves this to a 295
		// px pull, which refreshes whenever the header's natural height is at most 295.
		float[] ys = { 10, 20, 300, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			// All events share one down time, 50 ms apart, at x 100.
			MotionEvent event = MotionEvent.obtain(down, down + i * 50, actions[i], 100, ys[i], 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The texts of the shown views under {@code view}, in order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden view is skipped along with its children; empty texts are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
