/*
 * Accounts reads the account_list object of a reply: two announcement badge counts, then the
 * account entries, which it hands to Items.parse as Account elements.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Items;

public class Accounts extends Items<Account>
{
	int badge_annc;

	int badge_sp_annc;

	public Accounts(JSONObject jso) throws JSONException
	{
		// jso is reassigned to the nested object, so the badges and the account key are read
		// inside account_list; a missing account_list throws JSONException.
		jso = jso.getJSONObject("account_list");
		badge_annc = jso.optInt("badge_annc");
		badge_sp_annc = jso.optInt("badge_sp_annc");
		super.parse(jso, "account", Account.class);
	}

	public int getBadgeAnnc()
	{
		return badge_annc;
	}

	public int getBadgeSpAnnc()
	{
		return badge_sp_annc;
	}

	public void setBadgeAnnc(int badge)
	{
		badge_annc = badge;
	}

	public void setBadgeSpAnnc(int badge)
	{
		badge_sp_annc = badge;
	}

}
