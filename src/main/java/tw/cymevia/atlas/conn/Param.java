package tw.cymevia.atlas.conn;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The query parameters of a GET request.
 */
public class Param extends ArrayList<NameValuePair>
{
}
