/*
 * Holds a URL and left and right pattern strings, read from the appversioncheck object of a reply.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class CheckVersionPatternBean extends Item
{
	String url;

	String pattern_left;

	String pattern_right;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			// The fields sit one level down, so a missing appversioncheck throws JSONException,
			// while missing inner keys give empty strings.
			jso = jso.getJSONObject("appversioncheck");
			url = jso.optString("url");
			pattern_left = jso.optString("pattern_left");
			pattern_right = jso.optString("pattern_right");
		}
	}

	public String getUrl()
	{
		return url;
	}

	public String getPatternLeft()
	{
		return pattern_left;
	}

	public String getPatternRight()
	{
		return pattern_right;
	}
}
