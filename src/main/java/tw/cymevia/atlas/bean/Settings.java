/*
 * Holds the user's notification, sound, alert, message, announcement and password switches, plus a
 * locale. They are read from JSON shaped {"settings": {...}}, the same shape SharedPreferenceUtil
 * stores, and setters allow local changes.
 */
package tw.cymevia.atlas.bean;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.abs.Item;

public class Settings extends Item
{
	private boolean enableNotification;

	private boolean enableSound;

	private boolean enableAlert;

	private boolean enablePersonalMessage;

	private boolean enableAnnouncement;

	private boolean enablePassword;

	private String locale = "";

	@Override
	public void parse(JSONObject jso) throws JSONException
	{
		// Null input leaves every field at its default: false, and an empty locale.
		if (jso != null)
		{
			// getJSONObject throws when "settings" is missing, so such JSON fails the parse
			// instead of giving defaults.
			jso = jso.getJSONObject("settings");
			// optBoolean gives false for a missing key or an unreadable value, and the string
			// "true" counts as true.
			enableNotification = jso.optBoolean("is_enable_notifications");
			enableSound = jso.optBoolean("is_enable_sound");
			enableAlert = jso.optBoolean("is_enable_alert");
			enablePersonalMessage = jso.optBoolean("is_enable_personal_messenger");
			enableAnnouncement = jso.optBoolean("is_enable_announcements");
			enablePassword = jso.optBoolean("is_enable_password");
			// A missing locale gives "".
			locale = jso.optString("locale");
		}
	}

	public boolean isEnableNotification()
	{
		return enableNotification;
	}

	public void setEnableNotification(boolean isEnable)
	{
		enableNotification = isEnable;
	}

	public boolean isEnableSound()
	{
		return enableSound;
	}

	public void setEnableSound(boolean isEnable)
	{
		enableSound = isEnable;
	}

	public boolean isEnableAlert()
	{
		return enableAlert;
	}

	public void setEnableAlert(boolean isEnable)
	{
		enableAlert = isEnable;
	}

	public boolean isEnablePersonalMessage()
	{
		return enablePersonalMessage;
	}

	public void setEnablePersonalMessage(boolean isEnable)
	{
		enablePersonalMessage = isEnable;
	}

	public boolean isEnableAnnouncement()
	{
		return enableAnnouncement;
	}

	public void setEnableAnnouncement(boolean isEnable)
	{
		enableAnnouncement = isEnable;
	}

	public boolean isEnablePassword()
	{
		return enablePassword;
	}

	public void setEnablePassword(boolean isEnable)
	{
		enablePassword = isEnable;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}
}
