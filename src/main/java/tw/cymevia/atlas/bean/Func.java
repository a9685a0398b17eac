/*
 * Func reads one function entry: a button image, normal and selected tab images, a link and
 * whether that link is external.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Func extends Item
{
	private String btn_img_normal;

	private String tab_img_normal;

	private String tab_img_selected;

	private String link;

	private boolean is_external;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			btn_img_normal = jso.optString("btn_img");
			tab_img_normal = jso.optString("tab_img_n");
			tab_img_selected = jso.optString("tab_img_s");
			link = jso.optString("link");
			// is_external defaults to true when the key is missing or cannot be read as a boolean,
			// so only an explicit false marks the link internal; the string keys fall back to
			// empty.
			is_external = jso.optBoolean("is_external", true);
		}
	}

	public String getNormalBtnImage()
	{
		return btn_img_normal;
	}

	public String getNormalTabImage()
	{
		return tab_img_normal;
	}

	public String getSelectedTabImage()
	{
		return tab_img_selected;
	}

	public String getLink()
	{
		return link;
	}

	public boolean isExternalLink()
	{
		return is_external;
	}
}
