/*
 * Announcements reads the announcement entries inside announcement_list as Message items; a
 * missing announcement_list throws JSONException.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Announcements extends Items<Message>
{

	public Announcements(JSONObject jso) throws JSONException
	{
		super.parse(jso.getJSONObject("announcement_list"), "announcement", Message.class);
	}

}
