/*
 * Holds one sport entry parsed from JSON: a required key plus an optional name, icon and match
 * count.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Sport extends Item
{
	private String key;

	private String name;

	private String icon;

	private int matches;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// A missing "key" throws; a missing name or icon gives "", and a missing match count
			// gives 0.
			key = jso.getString("key");
			name = jso.optString("name");
			icon = jso.optString("icon");
			matches = jso.optInt("matches");
		}
	}

	public String getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}

	public String getIcon()
	{
		return icon;
	}

	public int getMaches()
	{
		return matches;
	}
}
