package tw.cymevia.atlas.bean;

public class LiveParam extends BaseParamIn
{
	private String sports_key;

	private Integer league_id;

	/**
	 * Set sports key.
	 * 
	 * @param sportsKey
	 */
	public void setSportsKey(String sportsKey)
	{
		this.sports_key = sportsKey;
	}

	/**
	 * Set league id
	 * 
	 * @param leagueID
	 */
	public void setLeagueID(Integer leagueID)
	{
		this.league_id = leagueID;
	}

	/**
	 * Get the sports key
	 * 
	 * @return
	 */
	public String getSportsKey()
	{
		return sports_key;
	}

	/**
	 * Get the league id
	 * 
	 * @return
	 */
	public Integer getLeagueID()
	{
		return league_id;
	}

}
