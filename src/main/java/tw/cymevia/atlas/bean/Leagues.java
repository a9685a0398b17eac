/*
 * Leagues reads the league entries inside league_list as League items; a missing league_list
 * throws JSONException.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Leagues extends Items<League>
{

	private String locale;

	public Leagues(JSONObject jso) throws JSONException
	{
		super.parse(jso.getJSONObject("league_list"), "league", League.class);
	}

}
