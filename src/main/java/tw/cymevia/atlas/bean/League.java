/*
 * League reads a string id and a name from one JSON entry; missing keys give empty strings, and a
 * null object leaves both null.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class League extends Item
{
	private String id;

	private String name;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			id = jso.optString("id");
			name = jso.optString("name");
		}
	}

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
