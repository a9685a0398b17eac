/*
 * Wraps a match-list response: the constructor unwraps match_list, keeps its last_update (0 if
 * absent) and alives values, then passes the match key and Event class to the inherited parse.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Events extends Items<Event>
{
	private Long last_update;

	private String alives = "";

	public Events(JSONObject jso) throws JSONException
	{
		jso = jso.getJSONObject("match_list");
		last_update = jso.optLong("last_update");
		alives = jso.optString("alives");
		super.parse(jso, "match", Event.class);
	}

	public Long getLastUpdate()
	{
		return last_update;
	}

	public String getAlives()
	{
		return alives;
	}
}
