/*
 * MessageParam adds a day limit to BaseParamIn, which stays 7 until setLimitDays changes it.
 */
package tw.cymevia.atlas.bean;

public class MessageParam extends BaseParamIn
{
	private int limit = 7;

	public void setLimitDays(int day)
	{
		this.limit = day;
	}

	public int getLimitDays()
	{
		return limit;
	}
}
