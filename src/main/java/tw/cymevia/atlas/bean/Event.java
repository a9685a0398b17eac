/*
 * Turns one match object from a JSON feed into an Event. parse reads the plain id, section,
 * display-type, status and icon values, builds an Attr for each named sub-object and a Func list
 * from func_list.func. Optional parts (red cards, start time, description) stay null on a fresh
 * Event unless their key is present, so their getters can return null. parse never touches the
 * update flag; only setUpdate changes it.
 */
package tw.cymevia.atlas.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Event extends Item
{
	private String id;

	private String sport_icon;

	private int section;

	private int show_time_type;

	private Attr sportNameField;

	private Attr leagueNameField;

	private Attr homeTeamNameField;

	private Attr awayTeamNameField;

	private Attr homeTeamScoreField;

	private Attr awayTeamScoreField;

	private Attr homeTeamRedCardField;

	private Attr awayTeamRedCardField;

	private Attr showTimeField;

	private Attr startTimeField;

	private Attr startDateField;

	private Attr lastUpdateField;

	private Attr desc;

	private ArrayList<Func> iconList;

	private int status;

	private boolean isUpdate = false;

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		// getString throws JSONException when id is absent, so a match without one aborts the
		// whole parse; optInt yields 0 for a missing section or show_time_type.
		id = jso.getString("id");
		section = jso.optInt("section");
		show_time_type = jso.optInt("show_time_type");

		sportNameField = new Attr();
		sportNameField.parse(jso.optJSONObject("sport_name"));
		// The list is always created, so getIconList is non-null after parse even without
		// func_list or func; each array element must be a JSON object or getJSONObject throws.
		iconList = new ArrayList<Func>();
		if (jso.has("func_list"))
		{
			JSONObject jsoFunc = jso.optJSONObject("func_list");
			if (jsoFunc.has("func"))
			{
				JSONArray jsa = jsoFunc.optJSONArray("func");
				int len = jsa.length();
				for (int i = 0; i < len; ++i)
				{
					Func func = new Func();
					func.parse(jsa.getJSONObject(i));
					iconList.add(func);
				}
			}
		}

		leagueNameField = new Attr();
		leagueNameField.parse(jso.optJSONObject("league_name"));

		homeTeamNameField = new Attr();
		homeTeamNameField.parse(jso.optJSONObject("home_team_name"));

		homeTeamScoreField = new Attr();
		homeTeamScoreField.parse(jso.optJSONObject("home_team_score"));

		awayTeamNameField = new Attr();
		awayTeamNameField.parse(jso.optJSONObject("away_team_name"));

		awayTeamScoreField = new Attr();
		awayTeamScoreField.parse(jso.optJSONObject("away_team_score"));

		// Red-card Attrs are built only when the key is present; otherwise the field keeps its
		// current value, which is null on a fresh Event.
		if (jso.has("home_team_red_card"))
		{
			homeTeamRedCardField = new Attr();
			homeTeamRedCardField.parse(jso.optJSONObject("home_team_red_card"));
		}

		if (jso.has("away_team_red_card"))
		{
			awayTeamRedCardField = new Attr();
			awayTeamRedCardField.parse(jso.optJSONObject("away_team_red_card"));
		}

		showTimeField = new Attr();
		showTimeField.parse(jso.optJSONObject("show_time"));

		lastUpdateField = new Attr();
		lastUpdateField.parse(jso.optJSONObject("last_update"));

		// start_time must be read before desc, because the desc branch copies startTimeField's
		// value into startDateField.
		if (jso.has("start_time"))
		{
			startTimeField = new Attr();
			startTimeField.parse(jso.optJSONObject("start_time"));
		}

		if (jso.has("desc"))
		{
			desc = new Attr();
			desc.parse(jso.optJSONObject("desc"));
			// startDateField is a second Attr built from the same desc object; when start_time was
			// present its value is replaced by the start time's value, otherwise it keeps what
			// desc supplied.
			startDateField = new Attr();
			startDateField.parse(jso.optJSONObject("desc"));
			if (startTimeField != null)
			{
				startDateField.setValue(startTimeField.getValue());
			}
		}

		// A missing status gives 0 and a missing sport_icon gives an empty string, the optInt and
		// optString defaults.
		status = jso.optInt("status");

		sport_icon = jso.optString("sport_icon");
	}

	public String getID()
	{
		return id;
	}

	public String getSportIcon()
	{
		return sport_icon;
	}

	public Attr getSportNameField()
	{
		return sportNameField;
	}

	public Attr getLeagueNameField()
	{
		return leagueNameField;
	}

	public Attr getHomeTeamNameField()
	{
		return homeTeamNameField;
	}

	public Attr getAwayTeamNameField()
	{
		return awayTeamNameField;
	}

	public Attr getHomeTeamScoreField()
	{
		return homeTeamScoreField;
	}

	public Attr getAwayTeamScoreField()
	{
		return awayTeamScoreField;
	}

	public Attr getShowTimeField()
	{
		return showTimeField;
	}

	public Attr getLastUpdateField()
	{
		return lastUpdateField;
	}

	public Attr getHomeTeamRedCardField()
	{
		return homeTeamRedCardField;
	}

	public Attr getAwayTeamRedCardField()
	{
		return awayTeamRedCardField;
	}

	public ArrayList<Func> getIconList()
	{
		return iconList;
	}

	public int getSection()
	{
		return section;
	}

	public Attr getStartDateField()
	{
		return startDateField;
	}

	public boolean isUpdate()
	{
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate)
	{
		this.isUpdate = isUpdate;
	}

	public Attr getStartTimeField()
	{
		return startTimeField;
	}

	public int getStatus()
	{
		return status;
	}

	public Attr getDesc()
	{
		return desc;
	}

	public int getShowTimeType()
	{
		return show_time_type;
	}
}
