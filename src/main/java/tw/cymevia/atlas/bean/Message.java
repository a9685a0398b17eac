/*
 * Message reads one message entry: a string id, the content and last_update as a long.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Message extends Item
{
	private String id;

	private String content;

	private long last_update;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// Missing keys give empty strings and 0 for last_update; a null object leaves every
			// field unset.
			id = jso.optString("id");
			content = jso.optString("content");
			last_update = jso.optLong("last_update");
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

	public long getLastUpdate()
	{
		return last_update;
	}
}
