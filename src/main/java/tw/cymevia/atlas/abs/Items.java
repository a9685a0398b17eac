/*
 * Base for lists of items parsed from JSON. parse builds a fresh list, creating one T per element
 * of a named JSON array through T's no-arg constructor and letting each one parse itself.
 */
package tw.cymevia.atlas.abs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Items<T extends Item>
{
	private ArrayList<T> list = new ArrayList<T>();

	protected void parse(JSONObject parent, String key, Class<T> type) throws JSONException
	{
		list = new ArrayList<T>();
		JSONArray array = parent == null ? null : parent.optJSONArray(key);
		// A null parent or a missing key leaves an empty list, not the previous one.
		if (array == null)
		{
			return;
		}
		for (int i = 0; i < array.length(); i++)
		{
			T item;
			try
			{
				item = type.newInstance();
			}
			catch (Exception e)
			{
				throw new JSONException(e.toString());
			}
			item.parse(array.getJSONObject(i));
			list.add(item);
		}
	}

	public ArrayList<T> getList()
	{
		return list;
	}

	public void setList(ArrayList<T> list)
	{
		this.list = list;
	}
}
