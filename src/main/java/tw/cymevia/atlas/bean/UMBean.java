/*
 * Reads um_start and um_end from the "um" object of JSON. A missing object or value throws, and
 * null input leaves both null.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class UMBean extends Item
{
	private Long um_start;

	private Long um_end;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			jso = jso.getJSONObject("um");
			um_start = jso.getLong("um_start");
			um_end = jso.getLong("um_end");
		}
	}

	public Long getUmStart()
	{
		return um_start;
	}

	public Long getUmEnd()
	{
		return um_end;
	}
}
