package tw.cymevia.atlas.conn;

import org.json.JSONObject;

import tw.cymevia.atlas.consts.ServerStatus;

/**
 * The answer of one Messenger API call: its status, its data and the raw body.
 */
public class HttpResult
{
	private ServerStatus serverStatus;

	private JSONObject data;

	private String content;

	public HttpResult(ServerStatus serverStatus)
	{
		this.serverStatus = serverStatus;
	}

	HttpResult(ServerStatus serverStatus, JSONObject data, String content)
	{
		this.serverStatus = serverStatus;
		this.data = data;
		this.content = content;
	}

	public ServerStatus getServerStatus()
	{
		return serverStatus;
	}

	public JSONObject getData()
	{
		return data;
	}

	public String getContent()
	{
		return content;
	}
}
