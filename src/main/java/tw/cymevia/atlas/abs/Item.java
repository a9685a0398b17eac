/*
 * Abstract base for types that populate themselves from an org.json object.
 */
package tw.cymevia.atlas.abs;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Item {
	/**
	 * Implementations may let JSONException escape to the caller.
	 */
	public abstract void parse(JSONObject jObj) throws JSONException;
}
