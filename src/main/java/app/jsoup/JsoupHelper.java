/*
 * Static entry points for web fetching: fetchDocument hands the URL and user agent to the given
 * DocumentParser, and connect delegates to ConnectionFactory.
 */
package app.jsoup;

import app.jsoup.connection.ConnectionFactory;
import app.jsoup.parser.DocumentParser;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class JsoupHelper {

	public static Document fetchDocument(String url, String userAgent,
                                         DocumentParser documentParser) {

		return documentParser.parse(url, userAgent);
	}

	public static Connection connect(String url) {
		return ConnectionFactory.connect(url);
	}
}
