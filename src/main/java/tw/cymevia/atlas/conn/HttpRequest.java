/*
 * Fetches a URL with a GET and returns the whole body in an HttpResponse, read into memory and
 * decoded as UTF-8.
 */
package tw.cymevia.atlas.conn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * A plain GET of a web page.
 */
public class HttpRequest
{
	private URL url;

	private boolean followRedirects;

	/**
	 * @param followRedirects
	 *            whether redirects of the answer are followed.
	 */
	public HttpRequest(String url, boolean followRedirects) throws MalformedURLException
	{
		this.url = new URL(url);
		this.followRedirects = followRedirects;
	}

	/**
	 * @param useCaches
	 *            whether a cached answer may be used.
	 */
	public HttpResponse doGet(Param param, boolean useCaches) throws IOException
	{
		URL target = url;
		// param must not be null. Its pairs are URL-encoded and joined with '?', or with '&' when
		// the URL already has a query.
		if (!param.isEmpty()) {
			target = new URL(url + (url.getQuery() == null ? "?" : "&")
					+ URLEncodedUtils.format(param, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setInstanceFollowRedirects(followRedirects);
		conn.setUseCaches(useCaches);
		InputStream in = null;
		try {
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new HttpResponse(out.toString("UTF-8"));
		} finally {
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}
}
