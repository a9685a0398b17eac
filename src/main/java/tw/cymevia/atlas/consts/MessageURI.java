/*
 * Maps each server API endpoint to its path, relative to some base, through an enum, and turns a
 * constant into a path string with getURI or toString. getURI lazily fills a static lookup from
 * template to constant on its first call, then formats the constant's template with the given
 * argument.
 */
package tw.cymevia.atlas.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 設定Server api url用
 */
public enum MessageURI {
	LIST_ACCOUNTS("/Account/Get"),
	ADD_ACCOUNT("/Account/Add"),
	DEL_ACCOUNT("/Account/Delete"),
	PERSONAL_MSG("/Account/GetMessages"),

	GET_SETTING("/Account/GetSettings"),
	UPDATE_SETTING("/Account/UpdateSettings"),

	GET_MATCHES("/Matches/Get"),
	GET_MATCHES_HISTORY("/Matches/GetHistory"),
	GET_LIVE("/Matches/Live/Get"),
	GET_LIVE_SPORTS("/Matches/Live/GetSports"),
	GET_LIVE_LEAGUES("/Matches/Live/GetLeagues"),

	SEND_FEEDBACK("/SendFeedback"),

	GET_ANNOUNCES("/GetAnnouncements"),
	GET_SPECIAL_ANNOUNCES("/GetSpecialAnnouncements"),

	GET_UI_SETTINGS("/GetUISettings"),
	GET_UI_LOCALES("/GetUILocales"),
	
	INITIALIZE_ACCOUNT("/Account/Initialize"),
	UPDATE_UUID("/Account/UpdateUUID"),
	
	GET_DOMAIN_LIST("/GetDomainList"),
	
	CHECK_APP_VERSION("/GetCheckAppVersionPattern"),
	
	DELETE_DEVICE("/Account/DeleteDevice");

	private String uri_tpl;

	private static Map<String, MessageURI> codeToURIMap;

	MessageURI(String uri_tpl) {
		this.uri_tpl = uri_tpl;
	}

	/**
	 * A null argument becomes an empty string before formatting. None of the listed templates
	 * holds a format specifier, so the argument never appears: getURI(GET_MATCHES, "x") yields
	 * "/Matches/Get".
	 */
	public static String getURI(MessageURI uri, String argument) {
		argument = argument == null ? "" : argument;

		if (codeToURIMap == null) {
			initMap();
		}

		return String.format(uri.uri_tpl, argument);
	}

	private static void initMap() {
		codeToURIMap = new HashMap<String, MessageURI>();

		for (MessageURI uri : MessageURI.values()) {
			codeToURIMap.put(uri.uri_tpl, uri);
		}
	}

	/**
	 * Returns the raw template, so it equals getURI with no placeholders filled.
	 */
	@Override public String toString() {
		return uri_tpl;
	}

}
