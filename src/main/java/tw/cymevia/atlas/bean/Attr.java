/*
 * Attr holds display attributes for one value, which parse reads from JSON with defaults for
 * missing keys; getters split comma-separated image strings into arrays and map the numeric point
 * position to an Align.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Attr extends Item
{
	/**
	 * toString gives each constant's numeric code, the same codes that getPointAlignPosition
	 * reads.
	 */
	public static enum Align
	{
		TOP
		{
			@Override
			public String toString()
			{
				return "0";
			}
		},
		RIGHT
		{
			@Override
			public String toString()
			{
				return "1";
			}
		},
		BOTTOM
		{
			@Override
			public String toString()
			{
				return "2";
			}
		},
		LEFT
		{
			@Override
			public String toString()
			{
				return "3";
			}
		},
		NONE
		{
			@Override
			public String toString()
			{
				return "-1";
			}
		};
	}

	private Object value;

	private Integer fontSize;

	private Integer fontStyle;

	private String frontgroundColor;

	private String backgroundColor;

	private String link;

	private String imgURL;

	private String bgImgURL;

	private Integer pointSize;

	private String pointColor;

	private Integer pointPos;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		if (jso != null)
		{
			fontSize = jso.optInt("font_pixel");
			fontStyle = jso.optInt("font_style");
			frontgroundColor = jso.optString("fg_color");
			backgroundColor = jso.optString("bg_color");
			link = jso.optString("link");
			imgURL = jso.optString("img_url");
			bgImgURL = jso.optString("bg_img_url");
			pointSize = jso.optInt("pt_size");
			// A missing pt_color falls back to FFFFFF; the other strings fall back to empty and
			// the integers to 0.
			pointColor = jso.optString("pt_color", "FFFFFF");
			pointPos = jso.optInt("pt_position");
			// opt keeps the raw JSON type of value, hence the Object field.
			value = jso.opt("value");
		}
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public Integer getFontSize()
	{
		return fontSize;
	}

	public Integer getFontStyle()
	{
		return fontStyle;
	}

	public String getFrontgroundColor()
	{
		return frontgroundColor;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public String getLink()
	{
		return link;
	}

	public String[] getImgURLs()
	{
		// For example "a.png,b.png" gives two entries; only an Attr that was never parsed gives an
		// empty array.
		return imgURL == null ? new String[0] : imgURL.split(",");
	}

	public String[] getBgImgURLs()
	{
		return bgImgURL == null ? new String[0] : bgImgURL.split(",");
	}

	public Integer getPointSize()
	{
		return pointSize;
	}

	public String getPointColor()
	{
		return pointColor;
	}

	public Align getPointAlignPosition()
	{
		Align align = Align.NONE;
		// Codes 0 to 3 pick TOP, RIGHT, BOTTOM and LEFT, and any other code, such as 7, stays
		// NONE; a missing pt_position parses as 0 and so gives TOP. pointPos is unboxed here, so
		// parse must already have run with a non-null object.
		switch (pointPos)
		{
		case 0:
			align = Align.TOP;
			break;
		case 1:
			align = Align.RIGHT;
			break;
		case 2:
			align = Align.BOTTOM;
			break;
		case 3:
			align = Align.LEFT;
			break;
		}
		return align;
	}

}
