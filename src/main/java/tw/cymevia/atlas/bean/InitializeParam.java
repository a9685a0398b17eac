/*
 * InitializeParam is a plain holder for startup values that callers set: locale, device type,
 * device version, app version and site id. It does no parsing and no checks, and each getter
 * returns the value exactly as it was last set.
 */
package tw.cymevia.atlas.bean;

public class InitializeParam
{
	private String locale;
	/**
	 * Stays 0 until setDeviceType is called.
	 */
	private int device_type = 0;
	private String device_version;
	private String device_appversion;
	private String site_id;

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public void setDeviceType(int device_type)
	{
		this.device_type = device_type;
	}

	public void setDeviceVersion(String device_verion)
	{
		this.device_version = device_verion;
	}

	public void setDeviceAppversion(String appverion)
	{
		this.device_appversion = appverion;
	}

	public void setSiteID(String siteID)
	{
		this.site_id = siteID;
	}

	public String getLocale()
	{
		return locale;
	}

	public int getDeviceType()
	{
		return device_type;
	}

	public String getDeviceVersion()
	{
		return device_version;
	}

	public String getDeviceAppversion()
	{
		return device_appversion;
	}

	public String getSiteID()
	{
		return site_id;
	}
}
