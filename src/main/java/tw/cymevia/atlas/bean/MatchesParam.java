/*
 * MatchesParam adds an account name to the BaseParamIn request values and returns it as set.
 */
package tw.cymevia.atlas.bean;

public class MatchesParam extends BaseParamIn
{
	private String account_name;

	public void setAccountName(String accountName)
	{
		this.account_name = accountName;
	}

	public String getAccountName()
	{
		return account_name;
	}

}
