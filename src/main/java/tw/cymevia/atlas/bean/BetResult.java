/*
 * BetResult reads one ticket outcome from JSON: an error code, a transaction id and odds.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class BetResult extends Item
{
	int errorcode;

	long transid;

	double odds;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// Missing keys give 0 for the code and the id, and NaN for odds through optDouble.
			errorcode = jso.optInt("errorcode");
			transid = jso.optLong("transid");
			odds = jso.optDouble("odds");
		}
	}

	public int getErrorcode()
	{
		return errorcode;
	}

	public long getTransid()
	{
		return transid;
	}

	public double getOdds()
	{
		return odds;
	}
}
