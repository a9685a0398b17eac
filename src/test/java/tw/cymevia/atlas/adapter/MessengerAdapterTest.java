/*
 * Calls each MessengerAdapter request over HTTPS against the MessengerServer that StandInServer
 * shares across the run. Each test parses the HttpResult data into the app's beans and checks what
 * the server's data and per-device state should give. Device state on that server is keyed by
 * UUID, so each test picks a new random UUID and starts from an empty device. Store version and
 * maintenance are shared by all tests, so a test that changes them must put them back. setUp
 * clears maintenance and initializes the device before any other call.
 */
package tw.cymevia.atlas.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.StandInServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.messenger.MessengerServer;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.bean.DomainBean;
import tw.cymevia.atlas.bean.Events;
import tw.cymevia.atlas.bean.Leagues;
import tw.cymevia.atlas.bean.LiveParam;
import tw.cymevia.atlas.bean.Locales;
import tw.cymevia.atlas.bean.MatchesParam;
import tw.cymevia.atlas.bean.MessageParam;
import tw.cymevia.atlas.bean.Messages;
import tw.cymevia.atlas.bean.Announcements;
import tw.cymevia.atlas.bean.PersonalMessageParam;
import tw.cymevia.atlas.bean.SettingParam;
import tw.cymevia.atlas.bean.Settings;
import tw.cymevia.atlas.bean.Sports;
import tw.cymevia.atlas.bean.TransMap;
import tw.cymevia.atlas.bean.UMBean;
import tw.cymevia.atlas.bean.InitializeParam;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/** The Messenger API calls over HTTPS against the stand-in server (Conscrypt off: see AppRun). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessengerAdapterTest {
	private MessengerServer server;
	/**
	 * Key of this test's device on the server; adapterAt reads it when called, so it must change
	 * before an adapter for a moved device is built.
	 */
	private String uuid;
	private MessengerAdapter adapter;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.get();
		// An end of 0 means no maintenance to the server, which clears any window an earlier test
		// left.
		server.setMaintenance(0, 0);
		uuid = UUID.randomUUID().toString();
		adapter = adapterAt(server.getUrl());
		InitializeParam param = new InitializeParam();
		param.setDeviceAppversion("1.0.0");
		param.setLocale("en_US");
		param.setDeviceType(2);
		param.setDeviceVersion("15");
		param.setSiteID("4120");
		// The server makes a device record the first time a UUID header reaches it, and Initialize
		// answers code 400 in the body without one, so SUCCESS also shows the UUID is sent.
		assertEquals(ServerStatus.SUCCESS, adapter.initialize(param).getServerStatus());
	}

	private MessengerAdapter adapterAt(String url) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		MessengerAdapter a = new MessengerAdapter(url, context.getAssets().open("cymevia_qa.bks"),
				context.getString(R.string.passwd), false);
		a.setIdentifier(4120, "YOUR_API_KEY", uuid, "xhdpi", 671);
		return a;
	}

	@Test
	public void deviceSettingsAndTextsOverHttps() throws Exception {
		DomainBean domain = new DomainBean();
		domain.parse(adapter.getDomainList().getData());
		// The server writes its own URL in place of {server} in the domain data and joins several
		// entries with ';', so only the start is compared.
		assertTrue(domain.getAdapter().startsWith(server.getUrl()));

		Locales locales = new Locales(adapter.getUILocales().getData());
		assertEquals(2, locales.getList().size());
		Map<String, String> en = new TransMap(adapter.getUISettings("en_US").getData()).getTransMap();
		Map<String, String> zh = new TransMap(adapter.getUISettings("zh_TW").getData()).getTransMap();
		assertTrue(en.containsKey("btn_close"));
		// The server falls back to en_US texts for a locale it lacks, so a different button text
		// shows zh_TW has texts of its own.
		assertFalse(en.get("btn_close").equals(zh.get("btn_close")));

		SettingParam change = new SettingParam();
		change.setEnableSound(false);
		change.setLocale("zh_TW");
		// A new device starts with every flag on except is_enable_password, so notifications,
		// which are not set here, are expected to stay on.
		adapter.updateSettings(change);
		Settings settings = new Settings();
		settings.parse(adapter.getSettings().getData());
		assertFalse(settings.isEnableSound());
		assertTrue(settings.isEnableNotification());
		assertEquals("zh_TW", settings.getLocale());

		assertEquals(ServerStatus.SUCCESS, adapter.sendFeedback("great app").getServerStatus());
		// Feedback is kept per device in order of arrival, and the fresh UUID makes this the first
		// entry.
		assertEquals("great app", server.getFeedback(uuid).get(0));
	}

	@Test
	public void accountsMatchesAndMessages() throws Exception {
		try {
			// A new device has no accounts, so the server answers no_data, which the adapter
			// raises as NoDataException.
			adapter.listAccounts();
			fail("a new device has no account");
		} catch (NoDataException expected) {
		}
		Accounts accounts = new Accounts(adapter.addAccount("demo01", "pass01", "en_US").getData());
		assertEquals("demo01", accounts.getList().get(0).getAccountName());
		// badge_match counts the account's matches changed after its last match fetch, and no
		// fetch has happened yet.
		assertTrue(accounts.getList().get(0).getBadgeMatch() > 0);

		MatchesParam matches = new MatchesParam();
		matches.setAccountName("demo01");
		matches.setLocale("en_US");
		Events events = new Events(adapter.listMatches(matches).getData());
		assertEquals(5, events.getList().size());
		// The answer's last_update is the newest change seen, so asking again from it returns no
		// match.
		matches.setLastUpdate(events.getLastUpdate());
		assertEquals(0, new Events(adapter.listMatches(matches).getData()).getList().size());
		// The fetch just made stamped the current time, so every match is older and the badge
		// drops to 0.
		assertEquals(0, new Accounts(adapter.listAccounts().getData()).getList().get(0).getBadgeMatch());

		PersonalMessageParam personal = new PersonalMessageParam();
		personal.setAccountName("demo01");
		int week = new Messages(adapter.listPersonalMessages(personal).getData()).getList().size();
		// The server limits by days only when a limit field arrives, so the smaller first count
		// relies on the param's default being shorter than these 60 days.
		personal.setLimitDays(60);
		int all = new Messages(adapter.listPersonalMessages(personal).getData()).getList().size();
		assertTrue(week > 0 && all > week);

		MessageParam announcements = new MessageParam();
		announcements.setLimitDays(60);
		assertTrue(new Announcements(adapter.listAnnouncements(announcements).getData()).getList().size() > 0);
		assertTrue(new Announcements(adapter.listSpecialAnnouncements(announcements).getData()).getList().size() > 0);

		// demo02 owns no match in the data, so listMatches for it answers no_data before any
		// last_update filter matters.
		adapter.addAccount("demo02", "pass02", null);
		matches.setAccountName("demo02");
		matches.setLastUpdate(0);
		try {
			adapter.listMatches(matches);
			fail("demo02 has no match");
		} catch (NoDataException expected) {
		}

		// Delete answers the remaining accounts; deleting the last one gives code 200 with no data
		// instead.
		accounts = new Accounts(adapter.deleteAccount("demo01").getData());
		assertEquals(1, accounts.getList().size());
		assertEquals("demo02", accounts.getList().get(0).getAccountName());
	}

	@Test
	public void liveSportsLeaguesAndMatches() throws Exception {
		// Only sports with at least one live match are listed, each with its live count.
		Sports sports = new Sports(adapter.listLiveSports("en_US").getData());
		assertEquals("soccer", sports.getList().get(0).getKey());
		assertTrue(sports.getList().get(0).getMaches() > 0);
		Leagues leagues = new Leagues(adapter.listLiveLeagues("soccer", "en_US").getData());
		// Leagues are likewise listed only when they have live matches.
		assertEquals(2, leagues.getList().size());

		LiveParam live = new LiveParam();
		live.setSportsKey("soccer");
		live.setLeagueID(Integer.valueOf(leagues.getList().get(0).getID()));
		live.setLocale("en_US");
		Events events = new Events(adapter.listLive(live).getData());
		assertEquals(2, events.getList().size());
		// alives holds the ids of all live matches of the league, changed or not, so a returned
		// event's id is among them.
		assertTrue(events.getAlives().contains(events.getList().get(0).getID()));
	}

	@Test
	public void registrationMovesAndForgetsTheDevice() throws Exception {
		adapter.addAccount("demo01", "pass01", "en_US");
		String newUuid = UUID.randomUUID().toString();
		// UpdateUUID moves the device record, accounts included, to the new key.
		assertEquals(ServerStatus.SUCCESS, adapter.updateUUID(newUuid, "4120").getServerStatus());
		// The field is set before adapterAt so that the new adapter sends the new UUID.
		uuid = newUuid;
		MessengerAdapter moved = adapterAt(server.getUrl());
		assertEquals(1, new Accounts(moved.listAccounts().getData()).getList().size());

		// After DeleteDevice the next call makes a fresh empty record, so listing accounts gives
		// no_data again.
		moved.deleteDevice("4120");
		try {
			moved.listAccounts();
			fail("a forgotten device has no account");
		} catch (NoDataException expected) {
		}
	}

	@Test
	public void statusMapping() throws Exception {
		// The server sends 401, 410, 420, 503 and 100 for these accounts and 409 for an account
		// the device already has; each code must map to its ServerStatus.
		assertEquals(ServerStatus.ACCOUNT_PASSWORD_ERROR, adapter.addAccount("demo01", "wrong", null).getServerStatus());
		assertEquals(ServerStatus.ACCOUNT_CLOSED, adapter.addAccount("closed01", "pass", null).getServerStatus());
		assertEquals(ServerStatus.ACCOUNT_SUSPENDED, adapter.addAccount("suspended01", "pass", null).getServerStatus());
		assertEquals(ServerStatus.ACCOUNT_WRONG_DOMAIN, adapter.addAccount("other01", "pass", null).getServerStatus());
		assertEquals(ServerStatus.ERROR_DEPOSIT, adapter.addAccount("deposit01", "pass", null).getServerStatus());
		assertEquals(ServerStatus.SUCCESS, adapter.addAccount("demo01", "pass01", null).getServerStatus());
		assertEquals(ServerStatus.ACCOUNT_CONFLICT, adapter.addAccount("demo01", "pass01", null).getServerStatus());

		try {
			// An exception rather than a status shows the adapter checks the name before sending,
			// since the server would only answer code 400 in the body.
			adapter.addAccount(null, "pass01", null);
			fail("account_name is required");
		} catch (MissingParameterException expected) {
		}

		// The server answers 404 outside its API path, which the adapter reports as SERVER_ERROR.
		HttpResult missing = adapterAt(server.getUrl() + "/missing").getSettings();
		assertEquals(ServerStatus.SERVER_ERROR, missing.getServerStatus());

		int closedPort;
		// Binding port 0 and then closing the socket gives a port that nothing listens on, so the
		// connection is refused; the adapter reports that as CONNECTION_TIMEOUT with no data.
		ServerSocket socket = new ServerSocket(0);
		closedPort = socket.getLocalPort();
		socket.close();
		HttpResult refused = adapterAt("https://localhost:" + closedPort).getSettings();
		assertEquals(ServerStatus.CONNECTION_TIMEOUT, refused.getServerStatus());
		assertNull(refused.getData());
	}

	@Test
	public void maintenanceWindow() throws Exception {
		long start = System.currentTimeMillis() - 60000;
		// For example, the window opens a minute ago and ends 3,600,000 ms (one hour) after its
		// start, so now lies inside it and the server answers 510 with both times.
		long end = start + 3600000;
		server.setMaintenance(start, end);
		try {
			HttpResult result = adapter.getSettings();
			assertEquals(ServerStatus.SERVER_UM, result.getServerStatus());
			UMBean um = new UMBean();
			um.parse(result.getData());
			assertEquals(start, um.getUmStart().longValue());
			assertEquals(end, um.getUmEnd().longValue());
		} finally {
			// Cleared in the finally block, because maintenance would fail every later call on the
			// shared server.
			server.setMaintenance(0, 0);
		}
		assertEquals(ServerStatus.SUCCESS, adapter.getSettings().getServerStatus());
	}

	@Test
	public void appUpdateCheck() throws Exception {
		// checkIsAppUpdate reads the version from the store page the server builds, found between
		// the two patterns the server hands out; only a higher store version counts.
		server.setStoreVersion("1.0.1");
		assertTrue(adapter.checkIsAppUpdate("com.cymevia.ibcbetplus", "1.0.0"));
		server.setStoreVersion("0.9.9");
		assertFalse(adapter.checkIsAppUpdate("com.cymevia.ibcbetplus", "1.0.0"));
		// The test ends on 1.0.0, the store version that SurroundingsTest also restores for later
		// tests.
		server.setStoreVersion("1.0.0");
		assertFalse(adapter.checkIsAppUpdate("com.cymevia.ibcbetplus", "1.0.0"));
	}
}
