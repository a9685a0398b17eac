/*
 * ExtraBetEvent reads one event entry: a numeric id, a name and start_date, kept as a long.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class ExtraBetEvent extends Item
{
	private int id;

	private String name;

	private long start_date;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// Missing keys give 0 for id and start_date and an empty name, so no key is required.
			id = jso.optInt("id");
			name = jso.optString("name");
			start_date = jso.optLong("start_date");
		}
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public long getStartDate()
	{
		return start_date;
	}

}
