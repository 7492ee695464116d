/*
 * The single place that creates jsoup connections. It returns Jsoup.connect's connection
 * unconfigured, for the caller to set up.
 */
package app.jsoup.connection;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ConnectionFactory {

	/**
	 * A new jsoup connection to the url; settings such as the user agent are left to the caller.
	 */
	public static Connection connect(String url) {
		return Jsoup.connect(url);
	}
}
