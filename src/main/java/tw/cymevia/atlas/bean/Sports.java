/*
 * Parses the "sport" array inside "sport_list" into Sport items; a missing "sport_list" throws.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Sports extends Items<Sport>
{

	public Sports(JSONObject jso) throws JSONException
	{
		super.parse(jso.getJSONObject("sport_list"), "sport", Sport.class);
	}

}
