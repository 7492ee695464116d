/*
 * Contract for turning a url and a user agent into a parsed jsoup Document.
 */
package app.jsoup.parser;

import org.jsoup.nodes.Document;

/**
 * Fetches the page at url with the given user agent and parses it into a document; null when the
 * page can not be had.
 */
public interface DocumentParser {
	Document parse(String url, String userAgent);
}
