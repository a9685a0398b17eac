/*
 * Copies each entry of the "ui_settings" object into a TreeMap of strings sorted by key; null
 * input or a missing object leaves the map empty.
 */
package tw.cymevia.atlas.bean;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class TransMap
{
	private TreeMap<String, String> transMap = new TreeMap<String, String>();

	public TransMap(JSONObject jso)
	{
		JSONObject texts = jso == null ? null : jso.optJSONObject("ui_settings");
		if (texts != null)
		{
			Iterator<String> keys = texts.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				// optString turns non-string values into text, so 5 is stored as "5".
				transMap.put(key, texts.optString(key));
			}
		}
	}

	public Map<String, String> getTransMap()
	{
		return transMap;
	}
}
