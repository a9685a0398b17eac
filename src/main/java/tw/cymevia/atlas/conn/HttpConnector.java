/*
 * Posts form-encoded requests with fixed headers and turns each answer into an HttpResult. An
 * IOException maps to CONNECTION_TIMEOUT, whatever its cause. A non-200 status maps to
 * SERVER_ERROR, and unparseable JSON maps to PARSEERROR. A "no_data" member is raised as
 * NoDataException. Otherwise the body's "code" picks the status and "data" is passed on.
 * getHttpClient builds a client whose https trust comes from a BKS keystore.
 */
package tw.cymevia.atlas.conn;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Attr;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Posts the calls of the Messenger API and reads their answers.
 */
public class HttpConnector
{
	private static final String TAG = "HttpConnector";

	private HttpClient httpClient;

	/**
	 * These headers are set on every request in list order; setHeader replaces an earlier header
	 * of the same name, so a later duplicate wins.
	 */
	private List<NameValuePair> headers;

	public HttpConnector(HttpClient httpClient, List<NameValuePair> headers)
	{
		this.httpClient = httpClient;
		this.headers = headers;
	}

	/**
	 * An HttpClient that speaks http and, for https, trusts the certificates
	 * of the given BKS keystore.
	 */
	public static HttpClient getHttpClient(InputStream bks, String password)
	{
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// This default factory stays in use if building the keystore factory throws; the error is
		// only logged.
		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		try {
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(bks, password.toCharArray());
			sslFactory = new SSLSocketFactory(trustStore);
		} catch (Exception e) {
			Log.e(TAG, "keystore not loaded: " + e);
		}
		registry.register(new Scheme("https", sslFactory, 443));

		BasicHttpParams params = new BasicHttpParams();
		// ThreadSafeClientConnManager lets one client serve requests from several threads at once.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public HttpResult execute(String url, List<NameValuePair> params) throws NoDataException
	{
		String content;
		try {
			HttpPost post = new HttpPost(url);
			for (NameValuePair header : headers) {
				post.setHeader(header.getName(), header.getValue());
			}
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			org.apache.http.HttpResponse response = httpClient.execute(post);
			// The body is read before the status check, so error answers still carry their text.
			content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return new HttpResult(ServerStatus.SERVER_ERROR, null, content);
			}
		} catch (IOException e) {
			if (MessengerAdapter.showLog)
				Log.d(TAG, url + ": " + e);
			return new HttpResult(ServerStatus.CONNECTION_TIMEOUT);
		}

		try {
			JSONObject body = new JSONObject(content);
			// no_data takes precedence over code: any answer holding it throws, even with a
			// success code.
			JSONObject noData = body.optJSONObject("no_data");
			if (noData != null) {
				Attr attr = new Attr();
				attr.parse(noData);
				throw new NoDataException(attr);
			}
			// A missing "code" is read as 0. When ServerStatus.get returns null for the code, the
			// status becomes UNKNOWN_ERROR, and "data" may be null.
			ServerStatus status = ServerStatus.get(body.optInt("code"));
			return new HttpResult(status == null ? ServerStatus.UNKNOWN_ERROR : status,
					body.optJSONObject("data"), content);
		} catch (JSONException e) {
			return new HttpResult(ServerStatus.PARSEERROR, null, content);
		}
	}
}
