/*
 * LatestEvent reads an id and content, both as strings, from one JSON entry; missing keys give
 * empty strings, and a null object leaves both null.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class LatestEvent extends Item
{
	private String id;

	private String content;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			id = jso.optString("id");
			content = jso.optString("content");
		}
	}

	public String getID()
	{
		return id;
	}

	public String getContent()
	{
		return content;
	}
}
