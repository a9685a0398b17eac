// Stand-in for the Messenger API server, which can't be had: answers the calls of messenger-api.md over HTTPS on localhost from stubs/server/messenger-data.json, the images in stubs/server/images and per-device state, and serves a store page over plain HTTP.
package stubs.messenger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerServer
{
	private static final String DATA_FILE = "stubs/server/messenger-data.json";
	private static final String KEY_FILE = "stubs/server/localhost.p12";
	private static final String IMAGE_DIR = "stubs/server/";
	private static final char[] KEY_PASSWORD = "changeit".toCharArray();
	private static final String API = "/OneServer/API/Sports/Messenger";
	private static final String FILES = "/OneServer/";
	private static final String STORE_PAGE = "/store/apps/details";
	private static final String PATTERN_LEFT = "softwareVersion\">";
	private static final String PATTERN_RIGHT = "</div>";
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	/** Days back that messages and announcements count for badges (what the app asks for). */
	private static final int BADGE_DAYS = 7;
	/** Code in the body (HTTP 200) for a missing required parameter or UUID header; the client maps it to UNKNOWN_ERROR. */
	private static final int MISSING = 400;
	private static final String[] FLAGS = { "is_enable_notifications", "is_enable_sound", "is_enable_alert",
			"is_enable_personal_messenger", "is_enable_announcements", "is_enable_password" };
	private static final String TEXT = "#212121";
	private static final String SCORE = "#C62828";
	private static final String GREY = "#757575";
	private static final String WHITE = "#FFFFFF";

	private final JSONObject data;
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Set<String> images = new HashSet<String>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpsServer server;
	private final HttpServer store;
	private volatile long umStart;
	private volatile long umEnd;
	private volatile boolean outOfOrder;
	private final Map<String, JSONObject> answers = new HashMap<String, JSONObject>();

	private static class Device
	{
		final Map<String, Object> settings = new LinkedHashMap<String, Object>();
		final List<String> accounts = new ArrayList<String>();
		final Map<String, Long> fetched = new HashMap<String, Long>();
		final List<String> feedback = new ArrayList<String>();

		Device()
		{
			for (String flag : FLAGS)
			{
				settings.put(flag, !flag.equals("is_enable_password"));
			}
			settings.put("locale", "en_US");
		}
	}

	private MessengerServer(JSONObject data) throws IOException, GeneralSecurityException, JSONException
	{
		this.data = data;
		load(data, System.currentTimeMillis());

		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		InputStream in = new FileInputStream(KEY_FILE);
		try
		{
			keys.load(in, KEY_PASSWORD);
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		factory.init(keys, KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(factory.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		store = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		store.createContext("/", this::handleStore);
		store.setExecutor(executor);
		server.start();
		store.start();
	}

	public static MessengerServer start() throws IOException
	{
		return start(0, 0);
	}

	public static MessengerServer start(long umStart, long umEnd) throws IOException
	{
		try
		{
			String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
			MessengerServer messenger = new MessengerServer(new JSONObject(text));
			messenger.setMaintenance(umStart, umEnd);
			return messenger;
		}
		catch (JSONException | GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException
	{
		long umStart = 0;
		long umEnd = 0;
		if (args.length == 2 && args[0].equals("--maintenance-minutes"))
		{
			umStart = System.currentTimeMillis();
			umEnd = umStart + Long.parseLong(args[1]) * MINUTE;
		}
		System.out.println(start(umStart, umEnd).getUrl());
	}

	public String getUrl()
	{
		return "https://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		store.stop(0);
		executor.shutdownNow();
	}

	/** An end of Long.MAX_VALUE is a maintenance with no end given: its answers carry no times. */
	public void setMaintenance(long umStart, long umEnd)
	{
		this.umStart = umStart;
		this.umEnd = umEnd;
	}

	/** While out of order, every API call answers HTTP 500. */
	public void setOutOfOrder(boolean outOfOrder)
	{
		this.outOfOrder = outOfOrder;
	}

	/** While set, the call (such as "/GetUISettings") answers this body; null answers it as usual again. */
	public void setAnswer(String call, JSONObject body)
	{
		synchronized (data)
		{
			if (body == null)
				answers.remove(call);
			else
				answers.put(call, body);
		}
	}

	public void setStoreVersion(String version)
	{
		synchronized (data)
		{
			try
			{
				data.put("store_version", version);
			}
			catch (JSONException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
	}

	public List<String> getFeedback(String uuid)
	{
		synchronized (data)
		{
			Device device = devices.get(uuid);
			return device == null ? new ArrayList<String>() : new ArrayList<String>(device.feedback);
		}
	}

	public JSONObject getData()
	{
		return data;
	}

	private String storeUrl()
	{
		return "http://localhost:" + store.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (outOfOrder && path.startsWith(API))
			{
				send(exchange, 500, null, null);
				return;
			}
			if (exchange.getRequestMethod().equals("POST") && path.startsWith(API))
			{
				JSONObject answer = call(path.substring(API.length()), form(exchange),
						exchange.getRequestHeaders().getFirst("UUID"));
				if (answer != null)
				{
					send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			else if (exchange.getRequestMethod().equals("GET") && path.startsWith(FILES)
					&& images.contains(path.substring(FILES.length())))
			{
				send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(IMAGE_DIR + path.substring(FILES.length()))));
				return;
			}
			send(exchange, 404, null, null);
		}
		catch (JSONException e)
		{
			send(exchange, 500, null, null);
		}
		finally
		{
			exchange.close();
		}
	}

	private void handleStore(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(STORE_PAGE))
			{
				send(exchange, 404, null, null);
				return;
			}
			String version;
			synchronized (data)
			{
				version = data.optString("store_version");
			}
			String page = "<!DOCTYPE html><html><head><title>Store</title></head><body><div class=\"details\"><div itemprop=\""
					+ PATTERN_LEFT + version + PATTERN_RIGHT + "</div></body></html>";
			send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	private JSONObject call(String uri, Map<String, String> p, String uuid) throws JSONException
	{
		long now = System.currentTimeMillis();
		if (umEnd > 0 && now >= umStart && now <= umEnd)
		{
			return answer(510, umEnd == Long.MAX_VALUE ? null
					: new JSONObject().put("um", new JSONObject().put("um_start", umStart).put("um_end", umEnd)));
		}
		String locale = p.get("locale");
		synchronized (data)
		{
			if (answers.containsKey(uri))
				return answers.get(uri);
			Device d = null;
			if (uuid != null && !uuid.isEmpty())
			{
				d = devices.get(uuid);
				if (d == null)
				{
					d = new Device();
					devices.put(uuid, d);
				}
			}
			switch (uri)
			{
			case "/Account/Initialize":
				if (d == null)
					return answer(MISSING, null);
				if (locale != null)
					d.settings.put("locale", locale);
				return answer(200, null);
			case "/Account/UpdateUUID":
				if (d == null || empty(p.get("new_uuid")))
					return answer(MISSING, null);
				devices.remove(uuid);
				devices.put(p.get("new_uuid"), d);
				return answer(200, null);
			case "/Account/DeleteDevice":
				if (d == null)
					return answer(MISSING, null);
				devices.remove(uuid);
				return answer(200, null);
			case "/GetDomainList":
				JSONObject domains = data.getJSONObject("domains");
				return answer(200, new JSONObject().put("domain", new JSONObject()
						.put("adapter", domains(domains.getJSONArray("adapter")))
						.put("play", domains(domains.getJSONArray("play")))));
			case "/GetUILocales":
				return answer(200, new JSONObject().put("locale_list", new JSONObject().put("locale", data.getJSONArray("locales"))));
			case "/GetUISettings":
				JSONObject texts = data.getJSONObject("ui_settings");
				return answer(200, new JSONObject().put("ui_settings", texts.has("" + locale) ? texts.getJSONObject(locale) : texts.getJSONObject("en_US")));
			case "/Account/GetSettings":
			case "/Account/UpdateSettings":
				if (d == null)
					return answer(MISSING, null);
				if (uri.equals("/Account/UpdateSettings"))
				{
					for (String flag : FLAGS)
					{
						if (p.containsKey(flag))
							d.settings.put(flag, Boolean.valueOf(p.get(flag)));
					}
					if (locale != null)
						d.settings.put("locale", locale);
				}
				return answer(200, new JSONObject().put("settings", new JSONObject(d.settings)));
			case "/Account/Get":
				if (d == null)
					return answer(MISSING, null);
				return accountList(d, p.get("site_id"), locale, now);
			case "/Account/Add":
				String name = p.get("account_name");
				if (d == null || name == null || p.get("password") == null)
					return answer(MISSING, null);
				JSONObject account = find(data.getJSONArray("accounts"), "account_name", name);
				if (account == null || !account.getString("password").equals(p.get("password")))
					return answer(401, null);
				int code = stateCode(account.getString("state"));
				if (code != 200)
					return answer(code, null);
				if (d.accounts.contains(name))
					return answer(409, null);
				d.accounts.add(name);
				return accountList(d, p.get("site_id"), locale, now);
			case "/Account/Delete":
				if (d == null || p.get("account_name") == null)
					return answer(MISSING, null);
				d.accounts.remove(p.get("account_name"));
				if (d.accounts.isEmpty())
					return answer(200, null);
				return accountList(d, p.get("site_id"), locale, now);
			case "/Account/GetMessages":
				final String owner = p.get("account_name");
				if (d == null || owner == null)
					return answer(MISSING, null);
				if (!d.accounts.contains(owner))
					return answer(401, null);
				d.fetched.put("msg:" + owner, now);
				return answer(200, new JSONObject().put("message_list", new JSONObject().put("message",
						messages(data.getJSONArray("messages"), owner, p, locale, now))));
			case "/GetAnnouncements":
			case "/GetSpecialAnnouncements":
				String kind = uri.equals("/GetAnnouncements") ? "announcements" : "special_announcements";
				if (d != null)
					d.fetched.put(kind, now);
				return answer(200, new JSONObject().put("announcement_list", new JSONObject().put("announcement",
						messages(data.getJSONArray(kind), null, p, locale, now))));
			case "/Matches/Get":
				final String player = p.get("account_name");
				if (d == null || player == null)
					return answer(MISSING, null);
				if (!d.accounts.contains(player))
					return answer(401, null);
				List<JSONObject> matches = select(data.getJSONArray("matches"), m -> player.equals(m.optString("account")), 0);
				if (matches.isEmpty())
					return noData(locale);
				d.fetched.put("match:" + player, now);
				return matchList(matches, number(p.get("last_update")), locale);
			case "/Matches/Live/GetSports":
				JSONArray sports = new JSONArray();
				JSONArray allSports = data.getJSONArray("sports");
				for (int i = 0; i < allSports.length(); i++)
				{
					JSONObject sport = allSports.getJSONObject(i);
					int live = select(data.getJSONArray("live"), m -> sport.optString("key").equals(m.optString("sport")), 0).size();
					if (live > 0)
						sports.put(new JSONObject().put("key", sport.getString("key")).put("name", tr(sport.get("name"), locale))
								.put("icon", sport.getString("icon")).put("matches", live));
				}
				if (sports.length() == 0)
					return noData(locale);
				return answer(200, new JSONObject().put("sport_list", new JSONObject().put("sport", sports)));
			case "/Matches/Live/GetLeagues":
				final String sportKey = p.get("sports_key");
				if (sportKey == null)
					return answer(MISSING, null);
				JSONObject sport = find(data.getJSONArray("sports"), "key", sportKey);
				JSONArray leagues = new JSONArray();
				JSONArray allLeagues = sport == null ? new JSONArray() : sport.getJSONArray("leagues");
				for (int i = 0; i < allLeagues.length(); i++)
				{
					JSONObject league = allLeagues.getJSONObject(i);
					if (!select(data.getJSONArray("live"), m -> sportKey.equals(m.optString("sport"))
							&& league.optString("id").equals(m.optString("league")), 0).isEmpty())
						leagues.put(new JSONObject().put("id", league.getString("id")).put("name", tr(league.get("name"), locale)));
				}
				if (leagues.length() == 0)
					return noData(locale);
				return answer(200, new JSONObject().put("league_list", new JSONObject().put("league", leagues)));
			case "/Matches/Live/Get":
				final String liveSport = p.get("sports_key");
				final String liveLeague = p.get("league_id");
				if (liveSport == null || liveLeague == null)
					return answer(MISSING, null);
				return matchList(select(data.getJSONArray("live"), m -> liveSport.equals(m.optString("sport"))
						&& liveLeague.equals(m.optString("league")), 0), number(p.get("last_update")), locale);
			case "/SendFeedback":
				if (d == null || p.get("feedback") == null)
					return answer(MISSING, null);
				d.feedback.add(p.get("feedback"));
				return answer(200, null);
			case "/GetCheckAppVersionPattern":
				Base64.Encoder base64 = Base64.getEncoder();
				return answer(200, new JSONObject().put("appversioncheck", new JSONObject()
						.put("url", storeUrl() + STORE_PAGE + "?id=")
						.put("pattern_left", base64.encodeToString(PATTERN_LEFT.getBytes(StandardCharsets.UTF_8)))
						.put("pattern_right", base64.encodeToString(PATTERN_RIGHT.getBytes(StandardCharsets.UTF_8)))));
			default:
				return null;
			}
		}
	}

	private JSONObject accountList(Device d, String siteId, String locale, long now) throws JSONException
	{
		if (d.accounts.isEmpty())
			return noData(locale);
		long window = now - BADGE_DAYS * DAY;
		JSONArray list = new JSONArray();
		for (final String name : d.accounts)
		{
			JSONObject account = find(data.getJSONArray("accounts"), "account_name", name);
			Predicate<JSONObject> own = m -> name.equals(m.optString("account"));
			List<JSONObject> matches = select(data.getJSONArray("matches"), own, 0);
			JSONObject item = new JSONObject().put("id", account.getInt("id")).put("account_name", name)
					.put("name", account.getString("name")).put("site_id", siteId).put("status", account.getString("state"))
					.put("bg_color", account.getString("bg_color"))
					.put("badge_match", select(data.getJSONArray("matches"), own, fetched(d, "match:" + name, 0)).size())
					.put("bagde_msg", select(data.getJSONArray("messages"), own, fetched(d, "msg:" + name, window)).size());
			JSONObject latest = null;
			for (JSONObject m : matches)
			{
				if (latest == null || m.getLong("last_update") > latest.getLong("last_update"))
					latest = m;
			}
			if (latest != null)
			{
				String text = latest.getString("home") + " vs " + latest.getString("away");
				if (latest.has("home_score"))
					text += "  " + latest.get("home_score") + " : " + latest.get("away_score");
				item.put("latest_match_id", Integer.parseInt(latest.getString("id"))).put("latest_match_content", attr(text, GREY));
			}
			list.put(item);
		}
		Predicate<JSONObject> all = m -> true;
		return answer(200, new JSONObject().put("account_list", new JSONObject()
				.put("badge_annc", select(data.getJSONArray("announcements"), all, fetched(d, "announcements", window)).size())
				.put("badge_sp_annc", select(data.getJSONArray("special_announcements"), all, fetched(d, "special_announcements", window)).size())
				.put("account", list)));
	}

	/** Messages or announcements (of one account when owner is set) of the limit days up to last_update (else up to now). */
	private JSONArray messages(JSONArray items, final String owner, Map<String, String> p, String locale, long now) throws JSONException
	{
		final long until = number(p.get("last_update")) > 0 ? number(p.get("last_update")) : now;
		long after = p.containsKey("limit") ? until - number(p.get("limit")) * DAY : 0;
		List<JSONObject> found = select(items, m -> (owner == null || owner.equals(m.optString("account")))
				&& m.optLong("last_update") <= until, after);
		found.sort((a, b) -> Long.compare(b.optLong("last_update"), a.optLong("last_update")));
		JSONArray list = new JSONArray();
		for (JSONObject m : found)
		{
			list.put(new JSONObject().put("id", m.getString("id")).put("content", tr(m.get("content"), locale))
					.put("last_update", m.getLong("last_update")));
		}
		return list;
	}

	/** match_list: the matches changed after lastUpdate, alives all ids, last_update the latest change seen. */
	private JSONObject matchList(List<JSONObject> all, long lastUpdate, String locale) throws JSONException
	{
		JSONArray list = new JSONArray();
		StringBuilder alives = new StringBuilder();
		long latest = lastUpdate;
		for (JSONObject m : all)
		{
			alives.append(alives.length() == 0 ? "" : ",").append(m.getString("id"));
			latest = Math.max(latest, m.getLong("last_update"));
			if (m.getLong("last_update") > lastUpdate)
				list.put(event(m, locale));
		}
		return answer(200, new JSONObject().put("match_list", new JSONObject().put("last_update", latest)
				.put("alives", alives.toString()).put("match", list)));
	}

	private JSONObject event(JSONObject m, String locale) throws JSONException
	{
		JSONObject sport = find(data.getJSONArray("sports"), "key", m.getString("sport"));
		JSONObject league = find(sport.getJSONArray("leagues"), "id", m.getString("league"));
		JSONObject e = new JSONObject().put("id", m.getString("id")).put("status", m.getInt("status"))
				.put("section", m.optInt("section")).put("show_time_type", m.optInt("show_time_type"))
				.put("sport_icon", sport.getString("icon"))
				.put("func_list", new JSONObject().put("func", m.has("func") ? m.getJSONArray("func") : new JSONArray()))
				.put("sport_name", attr(tr(sport.get("name"), locale), TEXT))
				.put("league_name", attr(tr(league.get("name"), locale), TEXT))
				.put("home_team_name", attr(m.getString("home"), TEXT))
				.put("away_team_name", attr(m.getString("away"), TEXT))
				.put("last_update", attr(m.getLong("last_update"), GREY));
		if (m.has("home_score"))
			e.put("home_team_score", attr(m.get("home_score"), SCORE)).put("away_team_score", attr(m.get("away_score"), SCORE));
		if (m.has("show_time"))
			e.put("show_time", attr(tr(m.get("show_time"), locale), GREY));
		if (m.has("start_time"))
			e.put("start_time", attr(m.getLong("start_time"), GREY));
		if (m.has("desc"))
			e.put("desc", attr(tr(m.get("desc"), locale), SCORE));
		if (m.has("home_red"))
			e.put("home_team_red_card", attr(m.get("home_red"), WHITE).put("bg_img_url", data.getString("red_card_icon")));
		if (m.has("away_red"))
			e.put("away_team_red_card", attr(m.get("away_red"), WHITE).put("bg_img_url", data.getString("red_card_icon")));
		return e;
	}

	private static JSONObject attr(Object value, String color) throws JSONException
	{
		return new JSONObject().put("value", JSONObject.NULL.equals(value) ? null : value).put("fg_color", color).put("font_pixel", 21);
	}

	private JSONObject noData(String locale) throws JSONException
	{
		JSONObject noData = new JSONObject(data.getJSONObject("no_data").toString());
		noData.put("value", tr(noData.get("value"), locale));
		return new JSONObject().put("code", 200).put("no_data", noData);
	}

	private static JSONObject answer(int code, JSONObject data) throws JSONException
	{
		return new JSONObject().put("code", code).put("data", data);
	}

	/** A text of the data: a plain value, or an object of texts by locale (en_US when the locale has none). */
	private static String tr(Object value, String locale)
	{
		if (value instanceof JSONObject)
		{
			JSONObject texts = (JSONObject) value;
			return texts.has("" + locale) ? texts.optString(locale) : texts.optString("en_US");
		}
		return String.valueOf(value);
	}

	private String domains(JSONArray entries) throws JSONException
	{
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < entries.length(); i++)
		{
			list.append(i == 0 ? "" : ";").append(entries.getString(i).replace("{server}", getUrl()).replace("{store}", storeUrl()));
		}
		return list.toString();
	}

	private static int stateCode(String state)
	{
		switch (state)
		{
		case "closed":
			return 410;
		case "suspended":
			return 420;
		case "other_domain":
			return 503;
		case "deposit_error":
			return 100;
		default:
			return 200;
		}
	}

	private static long fetched(Device d, String what, long from)
	{
		Long at = d.fetched.get(what);
		return at == null ? from : Math.max(at, from);
	}

	private static List<JSONObject> select(JSONArray items, Predicate<JSONObject> filter, long after)
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.optJSONObject(i);
			if (item != null && filter.test(item) && item.optLong("last_update") > after)
				found.add(item);
		}
		return found;
	}

	private static JSONObject find(JSONArray items, String key, String value)
	{
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.optJSONObject(i);
			if (item != null && value.equals(item.optString(key)))
				return item;
		}
		return null;
	}

	private static long number(String value)
	{
		try
		{
			return value == null ? 0 : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static boolean empty(String value)
	{
		return value == null || value.isEmpty();
	}

	/** Turns the relative times of the data into ms and collects the image paths it names. */
	private void load(Object node, long now) throws JSONException
	{
		if (node instanceof JSONObject)
		{
			JSONObject object = (JSONObject) node;
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = object.keys(); it.hasNext();)
			{
				keys.add(it.next());
			}
			for (String key : keys)
			{
				String suffix = key.endsWith("_minutes_ago") ? "_minutes_ago" : key.endsWith("_days_ago") ? "_days_ago" : null;
				if (suffix != null)
				{
					long unit = suffix.equals("_minutes_ago") ? MINUTE : DAY;
					object.put(key.substring(0, key.length() - suffix.length()), now - (long) (object.getDouble(key) * unit));
					object.remove(key);
				}
				else
				{
					load(object.get(key), now);
				}
			}
		}
		else if (node instanceof JSONArray)
		{
			for (int i = 0; i < ((JSONArray) node).length(); i++)
			{
				load(((JSONArray) node).get(i), now);
			}
		}
		else if (node instanceof String && ((String) node).endsWith(".png"))
		{
			images.add((String) node);
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			body.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}
}
