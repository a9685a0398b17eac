/*
 * Account maps one account entry of a JSON reply onto fields through parse and exposes them
 * through getters; the badge counters can be overwritten afterwards through their setters. When
 * the entry has latest_match_content, parse builds a nested Attr from it, so getLatestMatchContent
 * returns null otherwise.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Account extends Item
{
	private String accountName;

	private String name;

	private String siteID;

	private String status;

	private String bgColor;

	private int badgeMatch;

	private int id;

	private int badgeMsg;

	private int latestMatchID;

	private Attr latestMatchContent;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		// A null object leaves every field at its default: null strings and zero counters.
		if (jso != null)
		{
			// getString throws JSONException when account_name, name, status or bg_color is
			// missing, which stops parse with only the earlier fields set; the opt reads fall back
			// to an empty string or 0.
			accountName = jso.getString("account_name");
			name = jso.getString("name");
			siteID = jso.optString("site_id");
			status = jso.getString("status");
			bgColor = jso.getString("bg_color");
			badgeMatch = jso.optInt("badge_match");
			id = jso.optInt("id");
			badgeMsg = jso.optInt("bagde_msg");
			latestMatchID = jso.optInt("latest_match_id");
			// has only checks that the key is present: if its value is not an object,
			// optJSONObject yields null and the new Attr stays unfilled.
			if (jso.has("latest_match_content"))
			{
				latestMatchContent = new Attr();
				latestMatchContent.parse(jso.optJSONObject("latest_match_content"));
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public String getSiteID()
	{
		return siteID;
	}

	public String getStatus()
	{
		return status;
	}

	public String getBgColor()
	{
		return bgColor;
	}

	public int getBadgeMatch()
	{
		return badgeMatch;
	}

	public int getID()
	{
		return id;
	}

	public void setBadgeMatch(int badge)
	{
		badgeMatch = badge;
	}

	public int getBagdeMsg()
	{
		return badgeMsg;
	}

	public void setBagdeMsg(int badge)
	{
		badgeMsg = badge;
	}

	public int getLatestMatchID()
	{
		return latestMatchID;
	}

	public Attr getLatestMatchContent()
	{
		return latestMatchContent;
	}

}
