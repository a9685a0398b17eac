/*
 * Reads two strings, play and adapter, from the domain object nested in a reply.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class DomainBean extends Item
{
	private String play;

	private String adapter;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// A missing domain object throws JSONException; missing inner keys give empty strings.
			jso = jso.getJSONObject("domain");
			play = jso.optString("play");
			adapter = jso.optString("adapter");
		}
	}

	public String getPlay()
	{
		return play;
	}

	public String getAdapter()
	{
		return adapter;
	}

}
