/*
 * LocaleBean reads a locale key and its display name from one JSON entry.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class LocaleBean extends Item
{
	private String locale_key;

	private String locale_name;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// Both keys are required: getString throws JSONException if either one is missing,
			// which stops parse.
			locale_key = jso.getString("key");
			locale_name = jso.getString("name");
		}
	}

	public String getLocaleKey()
	{
		return locale_key;
	}

	public String getLocaleName()
	{
		return locale_name;
	}

}
