/*
 * PersonalMessageParam adds an account name and a day limit to BaseParamIn; the limit is 7 until
 * setLimitDays is called, and the name stays null until it is set.
 */
package tw.cymevia.atlas.bean;

public class PersonalMessageParam extends BaseParamIn
{
	private String account_name;
	private int limit = 7;

	public void setAccountName(String accountName)
	{
		this.account_name = accountName;
	}

	public void setLimitDays(int limit)
	{
		this.limit = limit;
	}

	public String getAccountName()
	{
		return account_name;
	}

	public int getLimitDays()
	{
		return limit;
	}

}
