package tw.cymevia.atlas.bean;

public class SettingParam
{
	/**
	 * Uses notification (Default value is -1, not set).
	 * 
	 */
	private int enable_notification = -1;

	/**
	 * Uses sound (Default value is -1, not set).
	 * 
	 */
	private int enable_sound = -1;

	/**
	 * Uses alert (Default value is -1, not set).
	 * 
	 */
	private int enable_alert = -1;

	/**
	 * Uses Private message (Default value is -1, not set).
	 * 
	 */
	private int enable_personal_msg = -1;

	/**
	 * Uses public message (Default value is -1, not set).
	 * 
	 */
	private int enable_announcement = -1;

	/**
	 * Uses fix password (Default value is -1, not set).
	 * 
	 */
	private int enable_passwd = -1;

	/**
	 * Locale string.
	 * 
	 */
	private String locale = "";

	/**
	 * App version.
	 * 
	 */
	private String device_appversion = "";

	/**
	 * Device version.
	 * 
	 */
	private String device_version = "";

	/**
	 * Set Uses notification.
	 * 
	 * @param isEnable
	 */
	public void setEnableNotification(boolean isEnable)
	{
		this.enable_notification = isEnable ? 1 : 0;
	}

	/**
	 * Set Uses sound.
	 * 
	 * @param isEnable
	 */
	public void setEnableSound(boolean isEnable)
	{
		this.enable_sound = isEnable ? 1 : 0;
	}

	/**
	 * Set Uses alert.
	 * 
	 * @param isEnable
	 */
	public void setEnableAlert(boolean isEnable)
	{
		this.enable_alert = isEnable ? 1 : 0;
	}

	/**
	 * Uses Private message.
	 * 
	 * @param isEnable
	 */
	public void setEnablePersonalMessage(boolean isEnable)
	{
		this.enable_personal_msg = isEnable ? 1 : 0;
	}

	/**
	 * Uses public message.
	 * 
	 * @param isEnable
	 */
	public void setEnableAnnouncement(boolean isEnable)
	{
		this.enable_announcement = isEnable ? 1 : 0;
	}

	/**
	 * Uses fix password
	 * 
	 * @param isEnable
	 */
	public void setEnablePassword(boolean isEnable)
	{
		this.enable_passwd = isEnable ? 1 : 0;
	}

	/**
	 * Check whether current settings is uses notification (Default return -1).
	 * 
	 * @return
	 */
	public int isEnableNotification()
	{
		return this.enable_notification;
	}

	/**
	 * Check whether current settings is uses sound (Default return -1).
	 * 
	 * @return
	 */
	public int isEnableSound()
	{
		return this.enable_sound;
	}

	/**
	 * Check whether current settings is uses alert (Default return -1).
	 * 
	 * @return
	 */
	public int isEnableAlert()
	{
		return this.enable_alert;
	}

	/**
	 * Check whether current settings is uses Private message(Default return -1).
	 * 
	 * @return
	 */
	public int isEnablePersonalMessage()
	{
		return this.enable_personal_msg;
	}

	/**
	 * Check whether current settings is uses public message(Default return -1).
	 * 
	 * @return
	 */
	public int isEnableAnnouncement()
	{
		return this.enable_announcement;
	}

	/**
	 * Check whether current settings is uses fix password(Default return -1).
	 * 
	 * @return
	 */
	public int isEnablePassword()
	{
		return this.enable_passwd;
	}

	/**
	 * get locale string for Atlas API.
	 * 
	 * @return
	 */
	public String getLocale()
	{
		return locale;
	}

	/**
	 * Set locale string for Atlas API.
	 * 
	 * @param locale
	 */
	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getAppVerion()
	{
		return device_appversion;
	}

	public void setAppVerion(String appverion)
	{
		this.device_appversion = appverion;
	}

	public String getDeviceVersion()
	{
		return device_version;
	}

	public void setDeviceVersion(String device_verion)
	{
		this.device_version = device_verion;
	}

}
