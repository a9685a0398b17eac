/*
 * BetResults reads the ticketinfos entries inside ticketinfo_list as BetResult items; a missing
 * ticketinfo_list throws JSONException.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class BetResults extends Items<BetResult>
{
	public BetResults(JSONObject jso) throws JSONException
	{
		super.parse(jso.getJSONObject("ticketinfo_list"), "ticketinfos", BetResult.class);
	}
}
