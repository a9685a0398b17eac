package tw.cymevia.atlas.adapter;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

import tw.cymevia.atlas.bean.CheckVersionPatternBean;
import tw.cymevia.atlas.bean.InitializeParam;
import tw.cymevia.atlas.bean.LiveParam;
import tw.cymevia.atlas.bean.MatchesParam;
import tw.cymevia.atlas.bean.MessageParam;
import tw.cymevia.atlas.bean.PersonalMessageParam;
import tw.cymevia.atlas.bean.SettingParam;
import tw.cymevia.atlas.conn.HttpConnector;
import tw.cymevia.atlas.conn.HttpRequest;
import tw.cymevia.atlas.conn.HttpResponse;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.conn.Param;
import tw.cymevia.atlas.consts.MessageURI;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;
import tw.cymevia.atlas.throwable.NoDeviceTokenException;
import tw.cymevia.atlas.throwable.UnauthorizedException;

/**
 * MessengerAdapter provides interfaces to communicate with Messenger API.
 * 
 */
public class MessengerAdapter
{
	private static MessengerAdapter instance = null;

	private final Integer DEFAULT_SITE_ID = 4120;
	public static boolean showLog; // developer debug
	private String ADAPTER_URL = "";

	private final String CONTEXT = "OneServer";

	private final String TAG = "MessengerAdapter";

	private String develop_key; // Authentication
	private String device_token; // ID
	private String resolution; // 螢幕解析度
	private Integer site_id; // site ID
	private Integer svn_version; // Message API svn version

	private InputStream bks_in;
	private String bks_pwd;

	/**
	 * Initialized common timeout property 初始已地共同的 timeout
	 * property。可以透過setTimeout(timeout, timeout)修改
	 */
	private int connect_timeout = 10 * 1000;
	private int read_timeout = 10 * 1000;

	private List<NameValuePair> headers = new ArrayList<NameValuePair>();

	private HttpClient httpClient = null;

	public MessengerAdapter(String adapter_url, InputStream keystore_bks,
			String keystore_password, boolean showLog)
	{
		// showLog is static, so constructing another adapter changes logging for every instance.
		MessengerAdapter.showLog = showLog;
		this.ADAPTER_URL = adapter_url;
		this.bks_in = keystore_bks;
		this.bks_pwd = keystore_password;

		httpClient = HttpConnector.getHttpClient(keystore_bks,
				keystore_password);
		// The default timeouts are applied only after the client exists, because setTimeout reads
		// httpClient's parameters.
		setTimeout(connect_timeout, read_timeout);

		// Accept is added directly rather than through setHeader; setIdentifier never uses that
		// name.
		headers.add(new BasicNameValuePair("Accept", "application/json"));
	}

	/**
	 * To get singleton of MessengerAdapter.
	 * 
	 * @param adapter_url
	 *            Server Adapter URL.
	 * @param showLog
	 *            Debug SWITCH. Set to false in Release mode.
	 * @return MessengerAdapter in singleton.
	 **/
	synchronized public static MessengerAdapter getAdapter(String adapter_url,
			InputStream keystore_bks, String keystore_password, boolean showLog)
	{
		// Only the first call's arguments are used; later calls return that same instance and
		// ignore their URL, keystore and log switch.
		if (instance == null) {
			instance = new MessengerAdapter(adapter_url, keystore_bks,
					keystore_password, showLog);
		}
		return instance;
	}

	/**
	 * Setup connection timeout and reading data timeout.
	 * 
	 * @param conn_timeout
	 *            Timeout for connection.
	 * @param read_timeout
	 *            Timeout for receiving data.
	 */
	public void setTimeout(int conn_timeout, int read_timeout)
	{
		this.connect_timeout = conn_timeout;
		this.read_timeout = read_timeout;

		// The new values are stored before they are applied. If applying them fails, the fields
		// keep the new values, and the only trace is the printed stack trace.
		try {
			HttpParams params = httpClient.getParams();
			// Both timeouts are in milliseconds; the defaults of 10 * 1000 are 10 seconds each.
			HttpConnectionParams.setConnectionTimeout(params,
					this.connect_timeout);
			HttpConnectionParams.setSoTimeout(params, this.read_timeout);
			((DefaultHttpClient) httpClient).setParams(params);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Setup identifier.
	 * 
	 * @param site_id
	 *            Site ID.
	 * @param develop_key
	 *            Authorization.
	 * @param device_token
	 *            Device's unique ID.
	 * @param resolution
	 *            Screen Resolution.
	 * @param svn_version
	 *            Client's Messenger API version.
	 */
	public void setIdentifier(Integer site_id, String develop_key,
			String device_token, String resolution, Integer svn_version)
	{
		this.develop_key = develop_key;
		this.device_token = device_token;
		this.site_id = site_id;
		this.resolution = resolution;
		this.svn_version = svn_version;

		// A null argument leaves any header set by an earlier call in place, even though the field
		// itself becomes null.
		if (this.develop_key != null) {
			setHeader("Authorization", develop_key);
		}
		if (this.device_token != null) {
			setHeader("UUID", device_token);
		}
		if (this.resolution != null) {
			setHeader("Resolution", resolution);
		}
		if (this.site_id != null) {
			setHeader("SiteID", "" + site_id);
		}
		if (this.svn_version != null) {
			setHeader("Version", "" + svn_version);
		}
	}

	/**
	 * 共同參數直接put到headers中
	 * 
	 * @param headerName
	 *            Header name; an existing header with this name is replaced.
	 * @param value
	 *            Header value.
	 */
	private void setHeader(String headerName, String value)
	{
		boolean isExist = false;
		// An existing header is replaced at its current position, so each name set through here
		// occurs once in the list.
		for (int i = headers.size() - 1; i >= 0; i--) {
			NameValuePair pair = headers.get(i);
			String name = pair.getName();
			if (headerName.equals(name)) {
				headers.set(i, new BasicNameValuePair(headerName, value));
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			headers.add(new BasicNameValuePair(headerName, value));
		}
	}

	/**
	 * Check all required parameter. Throw Exception if any invalid parameter
	 * exists.
	 * 
	 * @param fNeedDeviceToken
	 *            Parameter must contain device token or not.
	 * @throws UnauthorizedException
	 *             Parameter doesn't contain develop key.
	 * @throws NoDeviceTokenException
	 *             Parameter doesn't contain device token.
	 */
	private void checkValidation(boolean fNeedDeviceToken)
			throws UnauthorizedException, NoDeviceTokenException
	{
		// validation is disabled; the checks below are skipped
		boolean fUncheck = true;

		// fUncheck is fixed at true, so none of these checks run and this method never throws.
		// When they do run, the site ID default is filled first, and a missing key is reported
		// before a missing device token.
		if (!fUncheck) {

			if (site_id == null) {
				// This also writes DEFAULT_SITE_ID into the field, so later requests keep sending
				// it.
				site_id = DEFAULT_SITE_ID;
			}

			if (develop_key == null) {

				throw new UnauthorizedException();
			}
			if (fNeedDeviceToken && device_token == null) {

				throw new NoDeviceTokenException();
			}
		}
	}

	/**
	 * To get domain name list. Get site ip and name set.
	 * 
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult getDomainList() throws NoDataException
	{
		String api_url = buildURL(MessageURI.GET_DOMAIN_LIST.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// The field is appended as text. While no site ID has been set through setIdentifier, this
		// sends the text "null".
		params.add(new BasicNameValuePair("site_id", site_id + ""));

		return getHttpResult(api_url, params);
	}

	/**
	 * To get account name list.
	 * 
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listAccounts() throws NoDataException
	{
		String api_url = buildURL(MessageURI.LIST_ACCOUNTS.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("site_id", site_id + ""));

		return getHttpResult(api_url, params);
	}

	/**
	 * To add account.
	 * 
	 * @param account_name
	 *            Account's nick name.(case sensitive)
	 * @param password
	 *            Account's password.
	 * @param locale
	 *            language / country.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Parameter account_name or password is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult addAccount(String account_name, String password,
			String locale) throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.ADD_ACCOUNT.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);

		// Required fields are checked before any parameter is added, so a missing field stops the
		// call before any request is made.
		checkRequiredField("account_name", account_name);
		checkRequiredField("password", password);

		params.add(new BasicNameValuePair("site_id", site_id + ""));
		params.add(new BasicNameValuePair("account_name", account_name));
		params.add(new BasicNameValuePair("password", password));

		if (locale != null) {

			params.add(new BasicNameValuePair("locale", locale));
		}

		return getHttpResult(api_url, params);
	}

	/**
	 * To delete account.
	 * 
	 * @param account_name
	 *            Account's nick name.(case sensitive)
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Parameter account_name is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult deleteAccount(String account_name)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.DEL_ACCOUNT.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);

		checkRequiredField("account_name", account_name);

		params.add(new BasicNameValuePair("site_id", site_id + ""));
		params.add(new BasicNameValuePair("account_name", account_name));

		return getHttpResult(api_url, params);
	}

	/**
	 * To get settings.
	 * 
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult getSettings() throws NoDataException
	{
		String api_url = buildURL(MessageURI.GET_SETTING.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("site_id", site_id + ""));

		return getHttpResult(api_url, params);
	}

	/**
	 * To update settings.
	 * 
	 * @param param
	 *            key:value pair.
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult updateSettings(SettingParam param) throws NoDataException
	{
		String api_url = buildURL(MessageURI.UPDATE_SETTING.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("site_id", site_id + ""));

		// Each flag has three states: a negative value omits the key, 1 sends "true", and any
		// other non-negative value, such as 0 or 2, sends "false".
		if (param.isEnableNotification() >= 0) {
			params.add(new BasicNameValuePair("is_enable_notifications",
					(param.isEnableNotification() == 1 ? "true" : "false")));
		}

		if (param.isEnableSound() >= 0) {
			params.add(new BasicNameValuePair("is_enable_sound",
					(param.isEnableSound() == 1 ? "true" : "false")));
		}

		if (param.isEnableAlert() >= 0) {
			params.add(new BasicNameValuePair("is_enable_alert",
					(param.isEnableAlert() == 1 ? "true" : "false")));
		}

		if (param.isEnablePersonalMessage() >= 0) {
			params.add(new BasicNameValuePair(
					"is_enable_personal_messenger",
					(param.isEnablePersonalMessage() == 1 ? "true" : "false")));
		}

		if (param.isEnableAnnouncement() >= 0) {
			params.add(new BasicNameValuePair(
					"is_enable_announcements",
					(param.isEnableAnnouncement() == 1 ? "true" : "false")));
		}

		if (param.isEnablePassword() >= 0) {
			params.add(new BasicNameValuePair("is_enable_password",
					(param.isEnablePassword() == 1 ? "true" : "false")));
		}

		// An empty string means "do not send". A null locale, app version or device version throws
		// NullPointerException here.
		if (!param.getLocale().equals("")) {
			params.add(new BasicNameValuePair("locale", param
					.getLocale()));
		}

		if (!param.getAppVerion().equals("")) {
			params.add(new BasicNameValuePair("device_appversion",
					param.getAppVerion()));
		}

		if (!param.getDeviceVersion().equals("")) {
			params.add(new BasicNameValuePair("device_version", param
					.getDeviceVersion()));
		}

		return getHttpResult(api_url, params);
	}

	/**
	 * To get recent matches for an account.
	 * If acc_name is null, MissingParameterException is thrown.
	 * If no newly matches, no recently matches to show.
	 * 
	 * @param mParam
	 *            Condition.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Required parameter is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listMatches(MatchesParam mParam)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.GET_MATCHES.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String acc_name = mParam.getAccountName();
		checkRequiredField("account_name", acc_name);
		params.add(new BasicNameValuePair("account_name", acc_name));
		params.add(new BasicNameValuePair("site_id", site_id + ""));

		String locale = mParam.getLocale();
		if (locale != null) {
			params.add(new BasicNameValuePair("locale", locale));
		}

		// 最後一次更新server timestamp
		if (mParam.getLastUpdate() > 0) {
			params.add(new BasicNameValuePair("last_update", ""
					+ mParam.getLastUpdate()));
		}
		// order_by is omitted when it is null or empty.
		if (mParam.getOrderBy() != null && !mParam.getOrderBy().equals("")) {
			params.add(new BasicNameValuePair("order_by", mParam
					.getOrderBy()));
		}

		return getHttpResult(api_url, params);
	}

	/**
	 * To get live messages.
	 * 
	 * @param param
	 *            Sports key, league ID, locale and last update time.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Required parameter is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listLive(LiveParam param)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.GET_LIVE.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String sportsKey = param.getSportsKey();
		Integer leagueID = param.getLeagueID();
		String locale = param.getLocale();
		long timeStamp = param.getLastUpdate();

		checkRequiredField("sports_key", sportsKey);
		// leagueID is a boxed Integer, so the null check applies before it is turned into text.
		checkRequiredField("league_id", leagueID);

		params.add(new BasicNameValuePair("site_id", site_id + ""));
		params.add(new BasicNameValuePair("sports_key", sportsKey));
		params.add(new BasicNameValuePair("league_id", leagueID + ""));

		if (locale != null) {
			params.add(new BasicNameValuePair("locale", locale));
		}
		// 最後一次更新server timestamp
		if (timeStamp > 0) {
			params.add(new BasicNameValuePair("last_update", ""
					+ timeStamp));
		}

		return getHttpResult(api_url, params);
	}
	

	/**
	 * To get sport information for Live Messages. Get live sport list.
	 * 
	 * @param locale
	 *            language / country.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Required parameter is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listLiveSports(String locale)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.GET_LIVE_SPORTS.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		checkRequiredField("locale", locale);
		params.add(new BasicNameValuePair("site_id", site_id + ""));
		params.add(new BasicNameValuePair("locale", locale));

		return getHttpResult(api_url, params);
	}

	/**
	 * To get league information for specific sports. Get live leagues list.
	 * 
	 * @param locale
	 *            language / country.
	 * @param sportsKey
	 *            key name of sport.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Required parameter is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listLiveLeagues(String sportsKey, String locale)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.GET_LIVE_LEAGUES.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		checkRequiredField("sports_key", sportsKey);
		checkRequiredField("locale", locale);
		params.add(new BasicNameValuePair("site_id", site_id + ""));
		params.add(new BasicNameValuePair("sports_key", sportsKey));
		params.add(new BasicNameValuePair("locale", locale));

		return getHttpResult(api_url, params);
	}

	/**
	 * To send feedback from client.
	 * 
	 * @param feedback
	 *            The content of feedback. Cannot be null.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Required parameter is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult sendFeedback(String feedback)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.SEND_FEEDBACK.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		checkRequiredField("feedback", feedback);
		params.add(new BasicNameValuePair("site_id", site_id + ""));
		params.add(new BasicNameValuePair("feedback", feedback));

		return getHttpResult(api_url, params);
	}

	/**
	 * To get message from personal for specific account. If acc_name is null,
	 * MissingParameterException is thrown. If no personal message, no personal
	 * message to show.
	 * 
	 * @param msgParam
	 *            HttpParam message data.
	 * @return HttpResult. For exception.
	 * @throws MissingParameterException
	 *             Required parameter is null.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listPersonalMessages(PersonalMessageParam msgParam)
			throws MissingParameterException, NoDataException
	{
		String api_url = buildURL(MessageURI.PERSONAL_MSG.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String acc_name = msgParam.getAccountName();
		checkRequiredField("account_name", acc_name);
		params.add(new BasicNameValuePair("account_name", acc_name));
		params.add(new BasicNameValuePair("site_id", site_id + ""));

		String locale = msgParam.getLocale();
		if (locale != null) {
			params.add(new BasicNameValuePair("locale", locale));
		}

		// 最後一次更新server timestamp
		if (msgParam.getLastUpdate() > 0) {
			params.add(new BasicNameValuePair("last_update", ""
					+ msgParam.getLastUpdate()));
		}
		// limit is always sent, including 0.
		params.add(new BasicNameValuePair("limit", ""
				+ msgParam.getLimitDays()));

		if (msgParam.getOrderBy() != null && !msgParam.getOrderBy().equals("")) {
			params.add(new BasicNameValuePair("order_by", msgParam
					.getOrderBy()));
		}

		return getHttpResult(api_url, params);
	}

	/**
	 * To get announcements of specific locale. If no announcements, no
	 * announcements will show.
	 * 
	 * @param msgParam
	 *            HttpParam message data.
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listAnnouncements(MessageParam msgParam)
			throws NoDataException
	{
		String api_url = buildURL(MessageURI.GET_ANNOUNCES.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String locale = msgParam.getLocale();

		if (locale != null) {
			params.add(new BasicNameValuePair("locale", locale));
		}
		params.add(new BasicNameValuePair("site_id", site_id + ""));

		// 最後一次更新server timestamp
		if (msgParam.getLastUpdate() > 0) {
			params.add(new BasicNameValuePair("last_update", ""
					+ msgParam.getLastUpdate()));
		}

		params.add(new BasicNameValuePair("limit", ""
				+ msgParam.getLimitDays()));

		if (msgParam.getOrderBy() != null && !msgParam.getOrderBy().equals("")) {
			params.add(new BasicNameValuePair("order_by", msgParam
					.getOrderBy()));
		}

		return getHttpResult(api_url, params);
	}

	/**
	 * To get specialAnnouncements.
	 * 
	 * @param msgParam
	 *            HttpParam message data.
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult listSpecialAnnouncements(MessageParam msgParam)
			throws NoDataException
	{
		String api_url = buildURL(MessageURI.GET_SPECIAL_ANNOUNCES.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String locale = msgParam.getLocale();

		if (locale != null) {
			params.add(new BasicNameValuePair("locale", locale));
		}
		params.add(new BasicNameValuePair("site_id", site_id + ""));

		// 最後一次更新server timestamp
		if (msgParam.getLastUpdate() > 0) {
			params.add(new BasicNameValuePair("last_update", ""
					+ msgParam.getLastUpdate()));
		}

		params.add(new BasicNameValuePair("limit", ""
				+ msgParam.getLimitDays()));

		if (msgParam.getOrderBy() != null && !msgParam.getOrderBy().equals("")) {
			params.add(new BasicNameValuePair("order_by", msgParam
					.getOrderBy()));
		}

		return getHttpResult(api_url, params);
	}

	/**
	 * To get UI settings for specific language. Get language settings. If the
	 * locale parameter is null, the default value en_US will be used.
	 *
	 * @param locale
	 *            language / country.
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult getUISettings(String locale) throws NoDataException
	{
		String api_url = buildURL(MessageURI.GET_UI_SETTINGS.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("site_id", site_id + ""));
		// Only null falls back to en_US; an empty string is sent as given.
		params.add(new BasicNameValuePair("locale", locale == null ? "en_US" : locale));

		return getHttpResult(api_url, params);
	}

	/**
	 * To return list of name keys of languages currently supported by the
	 * server
	 *
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	public HttpResult getUILocales() throws NoDataException
	{
		String api_url = buildURL(MessageURI.GET_UI_LOCALES.toString());
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		params.add(new BasicNameValuePair("site_id", site_id + ""));

		return getHttpResult(api_url, params);
	}

	/**
	 * Get HTTP response.
	 * 
	 * @param url
	 *            Destination.
	 * @param params
	 *            Parameters.
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	private HttpResult getHttpResult(String url, List<NameValuePair> params)
			throws NoDataException
	{
		// The default overload requires a device token when validation is active.
		return getHttpResult(true, url, params);
	}

	/**
	 * Get HTTP response.
	 * 
	 * @param fNeedDeviceToken
	 *            Parameter must contain device token or not.
	 * @param url
	 *            Destination.
	 * @param params
	 *            Parameters.
	 * @return HttpResult. For exception.
	 * @throws NoDataException
	 *             Empty data.
	 */
	private HttpResult getHttpResult(boolean fNeedDeviceToken, String url,
			List<NameValuePair> params) throws NoDataException
	{
		// Validation failures become status results instead of exceptions, so callers always
		// receive an HttpResult.
		HttpResult result = null;

		try {

			checkValidation(fNeedDeviceToken);

			// Each request gets a fresh connector, but all of them share this adapter's client and
			// its header list.
			HttpConnector connector = new HttpConnector(httpClient, headers);
			result = connector.execute(url, params);

		} catch (UnauthorizedException e) {

			result = new HttpResult(ServerStatus.UNAUTHORIZED);

		} catch (NoDeviceTokenException e) {

			result = new HttpResult(ServerStatus.NO_DEVICE_TOKEN);
		}

		return result;
	}

	private String buildURL(String api_name)
	{
		StringBuilder url = new StringBuilder(ADAPTER_URL);
		// No separator is inserted before api_name, so the MessageURI text must supply any leading
		// slash it needs.
		url.append("/").append(CONTEXT).append("/API/Sports/Messenger")
				.append(api_name);

		return url.toString();
	}

	private void checkRequiredField(String field_name, Object param)
			throws MissingParameterException
	{
		// Only null is rejected; empty strings pass.
		if (param == null) {
			throw new MissingParameterException(field_name);
		}
	}

	/**
	 *  Register current device to database.
	 * @param param:
	 * 	- device_appversion
	 *  - locale
	 *  - device_type
	 *  - device_version
	 *  - site_id
	 */
	public HttpResult initialize( InitializeParam param ) throws NoDataException
	{
		String api_url = buildURL( MessageURI.INITIALIZE_ACCOUNT.toString() );

		List<NameValuePair>params =  new ArrayList<NameValuePair>();

		// Empty strings and a device type of 0 are left out. Null strings throw
		// NullPointerException. site_id comes from the argument, not from the adapter's field.
		if(!param.getDeviceAppversion().isEmpty()){
			params.add( new BasicNameValuePair( "device_appversion" , param.getDeviceAppversion() ) );
		}
		if(!param.getLocale().isEmpty()){
			params.add( new BasicNameValuePair( "locale" , param.getLocale() ) );
		}
		if(param.getDeviceType() !=0 ){
			params.add( new BasicNameValuePair( "device_type" , param.getDeviceType()+"" ) );
		}
		if(!param.getDeviceVersion().isEmpty()){
			params.add( new BasicNameValuePair( "device_version" , param.getDeviceVersion() ) );
		}
		if(!param.getSiteID().isEmpty()){
			params.add( new BasicNameValuePair( "site_id" , param.getSiteID() ) );
		}

		return getHttpResult( api_url, params );
	}
    /**
     * @param new_uuid 		: new uuid to be updated
     * @param siteID		: site id
     * @return HttpResult. For exception.
     * @throws NoDataException
     */
    public HttpResult updateUUID(String new_uuid, String siteID) throws NoDataException{
        String api_url = buildURL(MessageURI.UPDATE_UUID.toString());
        List<NameValuePair>params =  new ArrayList<NameValuePair>();

        // Empty values are omitted. A null new_uuid or siteID throws NullPointerException.
        if(!new_uuid.isEmpty()){
            params.add( new BasicNameValuePair( "new_uuid" , new_uuid ) );
        }
        if(!siteID.isEmpty()){
            params.add( new BasicNameValuePair( "site_id" , siteID ) );
        }
        return getHttpResult( api_url, params );
    }

    /**
     *	Delete Device from database
     */
    public HttpResult deleteDevice(String siteID) throws NoDataException{
        String api_url = buildURL(MessageURI.DELETE_DEVICE.toString());
        List<NameValuePair>params =  new ArrayList<NameValuePair>();

        // siteID is passed on unchecked, unlike the argument-based site ID in initialize and
        // updateUUID.
        params.add( new BasicNameValuePair( "site_id" , siteID ) );

        return getHttpResult( api_url, params );
    }
    
    /**
     * @param pacakge - package name for app
     * @param appVersion - current app version
     * @return return true - if new app version, else false
     * @throws NoDataException
     * @throws JSONException
     */
    public Boolean checkIsAppUpdate(String pacakge, String appVersion) throws NoDataException, JSONException{
    	Boolean fUpdate = false;
    	
    	String api_url = buildURL(MessageURI.CHECK_APP_VERSION.toString());
    	
    	// The request goes out with only the shared headers; no site_id or other parameter is
    	// added.
    	HttpResult result = getHttpResult(api_url, new ArrayList());
    	
    	// Returns false without fetching the page when the server call failed or carried no data.
    	if( result.getServerStatus() != ServerStatus.SUCCESS || result.getData() == null )
            return false;  // no version pattern available
    		
		//==============================================================
		//	the server returns the page url and the patterns around the version
		//==============================================================
		CheckVersionPatternBean versionPatternBean = new CheckVersionPatternBean();
		versionPatternBean.parse( result.getData() );
		
		try {
			//==============================================================
			//	decode the base64 search strings
			//==============================================================
			String appVerPatternLeft = new String(
					android.util.Base64.decode(versionPatternBean.getPatternLeft().getBytes(), 
							android.util.Base64.DEFAULT));
			if(showLog)
				Log.d(TAG, "appVerPatternLeft:" + appVerPatternLeft);
				
			
			String appVerPatternRight = new String(
					android.util.Base64.decode(versionPatternBean.getPatternRight().getBytes(), 
							android.util.Base64.DEFAULT));
			if(showLog)
				Log.d(TAG, "appVerPatternRight:" + appVerPatternRight);
			
			// The package name is appended to the server-given page URL as is; no separator is
			// added between them.
			HttpResponse response = new HttpRequest(versionPatternBean.getUrl() + pacakge, false).doGet(new Param(), false);
			
			// cut the version text out from between the left and right patterns
			String currentVersion = response.getContent();
			// The version text is cut from between the two decoded patterns. For example, with
			// page text "x<v>2.3.1</v>", left "<v>" and right "</v>", the result is "2.3.1". A
			// left match at index 0 is handled like no match. In that case the whole page text is
			// compared and usually fails to parse, so the result is false.
			int index = currentVersion.indexOf(appVerPatternLeft);
			if( index > 0){
				// After this cut the left pattern starts at 0, so the right-pattern search below
				// only finds occurrences at or after the left pattern.
				currentVersion = currentVersion.substring(index);
				index = currentVersion.indexOf(appVerPatternRight);
				// If the right pattern is not found, currentVersion keeps the left pattern and
				// everything after it.
				if( index > 0)
					currentVersion = currentVersion.substring(appVerPatternLeft.length(), index).trim();				
			}
				
			if(showLog)
				Log.d(TAG, "appVersion:" + appVersion + " currentVersion:" + currentVersion);
			fUpdate = checkVersionChange(appVersion, currentVersion);
			
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return fUpdate;
    }
    
    /**
     * Compares dot-separated numeric segments from left to right, and the first segment that
     * differs decides. For example, app "1.9" against current "1.10" gives true because 10 > 9.
     * App "1.2" against current "1.2" gives false.
     */
    private Boolean checkVersionChange(String appVersion, String currentVersion){
    	boolean  fChange = false;
    	String[] appVersionList = appVersion.split("\\.");
		String[] currentVersionList = currentVersion.split("\\.");
		try {
			if(showLog)
				Log.d(TAG, "appVersionList.length:"+appVersionList.length);
			for (int i = 0; i < appVersionList.length || i < currentVersionList.length; i++) {
				// A missing segment counts as 0, so "1.2" and "1.2.0" are equal and give false,
				// while app "1.2" against current "1.2.1" gives true.
				int appNum = i < appVersionList.length ? Integer.parseInt(appVersionList[i]) : 0;
				int curNum = i < currentVersionList.length ? Integer.parseInt(currentVersionList[i]) : 0;
				Log.d(TAG, curNum +" > "+ appNum+ " ? "+(curNum > appNum));
				if (curNum > appNum) {
					fChange = true;
					break;
				}
				if (curNum < appNum) {
					break;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
    	return fChange;
    }
}
