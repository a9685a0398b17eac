package tw.cymevia.atlas.conn;

/**
 * The body of a plain GET answer.
 */
public class HttpResponse
{
	private String content;

	HttpResponse(String content)
	{
		this.content = content;
	}

	public String getContent()
	{
		return content;
	}
}
