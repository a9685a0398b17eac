/*
 * Messages reads the message entries inside message_list as Message items; a missing message_list
 * throws JSONException.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Messages extends Items<Message>
{

	public Messages(JSONObject jso) throws JSONException
	{
		super.parse(jso.getJSONObject("message_list"), "message", Message.class);
	}

}
