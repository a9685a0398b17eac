package tw.cymevia.atlas.bean;

/**
 * Base class for request parameters.
 */
public class BaseParamIn
{
	/**
	 * "locale": locale key sent with the request.
	 */
	private String locale;

	/**
	 * "last_update": timestamp of the last update.
	 */
	private long last_update;

	/**
	 * "order_by": sort order sent with the request.
	 */
	private String order_by;

	/**
	 * Set locale field.
	 * 
	 * @param locale
	 */
	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	/**
	 * Set last update field
	 * 
	 * @param lastUpdate
	 */
	public void setLastUpdate(long lastUpdate)
	{
		this.last_update = lastUpdate;
	}

	/**
	 * Set order by field.
	 * 
	 * @param orderBy
	 */
	public void setOrderBy(String orderBy)
	{
		this.order_by = orderBy;
	}

	/**
	 * Get the locale field.
	 * 
	 * @return
	 */
	public String getLocale()
	{
		return locale;
	}

	/**
	 * Get the last update field.
	 * 
	 * @return
	 */
	public long getLastUpdate()
	{
		return last_update;
	}

	/**
	 * Get order by field.
	 * 
	 * @return
	 */
	public String getOrderBy()
	{
		return order_by;
	}

}
