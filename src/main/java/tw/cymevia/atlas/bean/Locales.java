/*
 * Locales reads the locale entries inside locale_list as LocaleBean items; a missing locale_list
 * throws JSONException.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Locales extends Items<LocaleBean>
{

	public Locales(JSONObject jso) throws JSONException
	{
		super.parse(jso.getJSONObject("locale_list"), "locale", LocaleBean.class);
	}

}
