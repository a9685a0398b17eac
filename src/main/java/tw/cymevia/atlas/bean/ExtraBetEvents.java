/*
 * Reads the event entries inside event_list as ExtraBetEvent items.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class ExtraBetEvents extends Items<ExtraBetEvent>
{
	public ExtraBetEvents(JSONObject jso) throws JSONException
	{
		// optJSONObject passes null rather than throwing when event_list is missing or is not an
		// object.
		super.parse(jso.optJSONObject("event_list"), "event", ExtraBetEvent.class);
	}
}
