/*
 * Stores the app's persisted values in one private SharedPreferences file, mostly as strings,
 * through a singleton bound to the application context. Every save commits at once. Every string
 * read falls back to "" when the key is absent, so callers treat "" as not stored. Settings are
 * kept as one JSON string that putSetting edits key by key. Matches and messages are stored per
 * account by appending the account to a key prefix.
 */
package com.cymevia.ibcbetplus.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferenceUtil {
	private static final String TAG = "SharedPreferenceUtil";
	/**
	 * This is the name of the preferences file; after changing it, the values already saved under
	 * the old file are no longer read.
	 */
	private static final String PREFS_NAME = "ibcbetplus";

	private static final String KEY_ADAPTER_DOMAIN_LIST = "adapter_domain_list";
	private static final String KEY_PLAY_DOMAIN_LIST = "play_domain_list";
	private static final String KEY_BKS_FILE = "bks_file";
	private static final String KEY_SITE_ID = "site_id";
	private static final String KEY_DENSITY = "density";
	private static final String KEY_RESOLUTION = "resolution";
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_LOCALE_LIST = "locale_list";
	private static final String KEY_UI_SETTINGS = "ui_settings";
	private static final String KEY_SETTINGS = "settings";
	private static final String KEY_ACCOUNTS = "accounts";
	private static final String KEY_ANNOUNCEMENTS = "announcements";
	private static final String KEY_SP_ANNOUNCEMENTS = "sp_announcements";
	private static final String KEY_SPORTS = "sports";
	private static final String KEY_DEFAULT_SPORT = "default_sport";
	private static final String KEY_DEFAULT_LEAGUES = "default_leagues";
	private static final String KEY_PASSWORD = "password";
	/**
	 * This prefix is for per-account keys, with the account appended: "matches_" + "abc" gives
	 * "matches_abc".
	 */
	private static final String KEY_MATCHES = "matches_";
	private static final String KEY_MESSAGE = "message_";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_OLD_DEVICE_TOKEN = "device_token";
	private static final String KEY_REGISTRATION_LANG = "registration_lang";
	private static final String KEY_REGISTRATION_SDK = "registration_sdk";
	private static final String KEY_REGISTRATION_VERSION = "registration_version";
	private static final String KEY_REGISTRATION_VERSION_NAME = "registration_version_name";

	private static SharedPreferenceUtil instance = null;
	private Context context;
	private SharedPreferences preferences;

	/**
	 * The instance is rebuilt when the given context resolves to a different application context.
	 * Only the application context is held, never an Activity. Calls from any Activity of one
	 * application share the same instance.
	 */
	public static synchronized SharedPreferenceUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new SharedPreferenceUtil(appContext);
		}
		return instance;
	}

	private SharedPreferenceUtil(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void putString(String key, String value) {
		// commit() writes synchronously and blocks the calling thread until the file is written;
		// its boolean result is dropped.
		preferences.edit().putString(key, value).commit();
	}

	private String getString(String key) {
		// Absent keys give "" rather than null, so callers can test isEmpty().
		return preferences.getString(key, "");
	}

	public void saveAdapterDomainList(String domains) {
		putString(KEY_ADAPTER_DOMAIN_LIST, domains);
	}

	public String getAdapterDomainList() {
		return getString(KEY_ADAPTER_DOMAIN_LIST);
	}

	public void savePlayDomainList(String domains) {
		putString(KEY_PLAY_DOMAIN_LIST, domains);
	}

	public String getPlayDomainList() {
		return getString(KEY_PLAY_DOMAIN_LIST);
	}

	public void saveBKSFile(String bksFile) {
		putString(KEY_BKS_FILE, bksFile);
	}

	public String getBKSFile() {
		return getString(KEY_BKS_FILE);
	}

	public void saveSiteID(int siteID) {
		// Ints and floats use typed puts, so reading one of these keys through getString would
		// throw ClassCastException.
		preferences.edit().putInt(KEY_SITE_ID, siteID).commit();
	}

	public int getSiteID() {
		// Gives 0 when no site ID has been saved.
		return preferences.getInt(KEY_SITE_ID, 0);
	}

	public void saveDensity(float density) {
		preferences.edit().putFloat(KEY_DENSITY, density).commit();
	}

	public float getDensity() {
		// Gives 0 when no density has been saved.
		return preferences.getFloat(KEY_DENSITY, 0);
	}

	public void saveResolution(String resolution) {
		putString(KEY_RESOLUTION, resolution);
	}

	public String getResolution() {
		return getString(KEY_RESOLUTION);
	}

	public void saveLocale(String locale) {
		putString(KEY_LOCALE, locale);
	}

	public String getLocale() {
		return getString(KEY_LOCALE);
	}

	/**
	 * Built from the current default Locale, not from storage. For example, English in the US
	 * gives "en_US"; a locale with no country gives "en_".
	 */
	public String getDeviceLocale() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	public void saveLocaleList(String localeList) {
		putString(KEY_LOCALE_LIST, localeList);
	}

	public String getLocaleList() {
		return getString(KEY_LOCALE_LIST);
	}

	public void saveUiSettings(String uiSettings) {
		putString(KEY_UI_SETTINGS, uiSettings);
	}

	public String getUiSettings() {
		return getString(KEY_UI_SETTINGS);
	}

	public void saveAllSettings(String settings) {
		putString(KEY_SETTINGS, settings);
	}

	public String getSettings() {
		return getString(KEY_SETTINGS);
	}

	/**
	 * Both overloads update one key inside the stored settings JSON and leave the other keys as
	 * they are.
	 */
	public void saveSingleSettings(String key, boolean value) {
		putSetting(key, value);
	}

	public void saveSingleSettings(String key, String value) {
		putSetting(key, value);
	}

	// the stored settings are the data of /Account/GetSettings: {"settings": {...}}
	private void putSetting(String key, Object value) {
		try {
			String stored = getSettings();
			// An empty store starts a new object. A stored string that is not valid JSON throws,
			// and the update is dropped after logging.
			JSONObject data = stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
			// A missing or non-object "settings" member is replaced. For example, stored "{}"
			// becomes {"settings":{"is_enable_sound":true}} after
			// saveSingleSettings("is_enable_sound", true).
			JSONObject settings = data.optJSONObject(KEY_SETTINGS);
			if (settings == null) {
				settings = new JSONObject();
				data.put(KEY_SETTINGS, settings);
			}
			settings.put(key, value);
			// Writes back through the same key that getSettings reads, so the next call sees this
			// change.
			saveAllSettings(data.toString());
		} catch (JSONException e) {
			CommonOperationUtil.log(TAG, "saveSingleSettings " + key + ": " + e.getMessage());
		}
	}

	public void saveAccounts(String accounts) {
		putString(KEY_ACCOUNTS, accounts);
	}

	public String getAccounts() {
		return getString(KEY_ACCOUNTS);
	}

	public void saveAnnoucements(String announcements) {
		putString(KEY_ANNOUNCEMENTS, announcements);
	}

	public String getAnnoucements() {
		return getString(KEY_ANNOUNCEMENTS);
	}

	public void saveSpAnnoucements(String announcements) {
		putString(KEY_SP_ANNOUNCEMENTS, announcements);
	}

	public String getSpAnnoucements() {
		return getString(KEY_SP_ANNOUNCEMENTS);
	}

	public void saveSports(String sports) {
		putString(KEY_SPORTS, sports);
	}

	public String getSports() {
		return getString(KEY_SPORTS);
	}

	public void saveDefaultSports(String sportKey) {
		putString(KEY_DEFAULT_SPORT, sportKey);
	}

	public String getDefaultSportKey() {
		return getString(KEY_DEFAULT_SPORT);
	}

	// the IDs of the opened leagues, each followed by ","
	public void saveDefaultLeagues(String leagueIDs) {
		putString(KEY_DEFAULT_LEAGUES, leagueIDs);
	}

	/**
	 * Returns the whole stored string of league IDs as saveDefaultLeagues saved it, not a single
	 * ID.
	 */
	public String getDefaultLeagueID() {
		return getString(KEY_DEFAULT_LEAGUES);
	}

	public void savePassword(String password) {
		putString(KEY_PASSWORD, password);
	}

	public String getPassword() {
		return getString(KEY_PASSWORD);
	}

	public void saveMatches(String account, String matches) {
		// A null account gives the key "matches_null", and an empty account gives the bare prefix.
		putString(KEY_MATCHES + account, matches);
	}

	public String getMatches(String account) {
		return getString(KEY_MATCHES + account);
	}

	public void saveMessage(String account, String messages) {
		putString(KEY_MESSAGE + account, messages);
	}

	public String getMessage(String account) {
		return getString(KEY_MESSAGE + account);
	}

	public void saveRegistrationId(String registrationId) {
		putString(KEY_REGISTRATION_ID, registrationId);
	}

	public String getRegistrationId() {
		return getString(KEY_REGISTRATION_ID);
	}

	// the device token that earlier versions of the app kept
	public String getOldDeviceToken() {
		return getString(KEY_OLD_DEVICE_TOKEN);
	}

	/**
	 * Removes the key entirely, so getOldDeviceToken returns "" afterwards.
	 */
	public void cleanOldDeviceToken() {
		preferences.edit().remove(KEY_OLD_DEVICE_TOKEN).commit();
	}

	public void saveRegistrationLang(String locale) {
		putString(KEY_REGISTRATION_LANG, locale);
	}

	public String getRegistrationLang() {
		return getString(KEY_REGISTRATION_LANG);
	}

	public void saveRegistrationSDK(String sdk) {
		putString(KEY_REGISTRATION_SDK, sdk);
	}

	public String getRegistrationSDK() {
		return getString(KEY_REGISTRATION_SDK);
	}

	public void saveRegistrationVersion(int versionCode) {
		preferences.edit().putInt(KEY_REGISTRATION_VERSION, versionCode).commit();
	}

	public void saveRegistrationVersionName(String versionName) {
		putString(KEY_REGISTRATION_VERSION_NAME, versionName);
	}

	public String getRegistrationVersionName() {
		return getString(KEY_REGISTRATION_VERSION_NAME);
	}
}
