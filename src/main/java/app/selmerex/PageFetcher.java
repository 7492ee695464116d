/*
 * Downloads pages with a browser User-Agent and turns the response bytes into text.
 * readResponseBody uses a charset from the Content-Type header when one is given; otherwise it
 * hands the bytes to decodeHtml. decodeHtml decodes as GBK, looks for a charset declaration in
 * that text and keeps whichever decoding the chapter-marker test favours. Both fetch methods catch
 * every exception and return null, so callers treat null as failure.
 */
package app.selmerex;

import app.network.HttpUtils;
import app.util.StreamUtils;
import app.util.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Fetches and decodes HTML pages. Uses the response's charset when given; otherwise decodes
 * as GBK and switches to the charset declared in the page when that keeps the Chinese
 * chapter markers readable.
 */
public class PageFetcher extends HttpUtils {

    /**
     * Captures 3 to 9 letters, digits or hyphens after charset= and an optional quote; for
     * example, charset="utf-8" gives utf-8.
     */
    public static final Pattern charsetPattern = Pattern.compile("charset=\"?([0-9a-zA-Z-]{3,9})");

    public static String readResponseBody(Response response) throws Exception {
        Charset charset;
        MediaType contentType = response.body().contentType();
        String charsetName = (contentType == null || (charset = contentType.charset()) == null) ? null : charset.name();
        if (!StringUtils.isEmpty((CharSequence) charsetName)) {
            try {
                return StreamUtils.readString(response.body().byteStream(), charsetName);
            } catch (Exception e) {
            }
        }
        return decodeHtml(response.body().byteStream());
    }

    public static String decodeHtml(InputStream input) throws Exception {
        byte[] bytes = StreamUtils.readBytes(input);
        String gbk = new String(bytes, "gbk");
        Matcher matcher = charsetPattern.matcher(gbk);
        if (matcher.find()) {
            String charset = matcher.group(1);
            // GBK and GB2312 declarations keep the first decoding, since GBK already covers
            // GB2312.
            if (!("gbk".equalsIgnoreCase(charset) || "gb2312".equalsIgnoreCase(charset))) {
                try {
                    String declared = new String(bytes, charset);
                    if (!(declared.indexOf("\u7b2c") == -1 && gbk.indexOf("\u7b2c") != -1)) {
                        if (declared.indexOf("\u7ae0") != -1 || gbk.indexOf("\u7ae0") == -1) {
                            gbk = declared;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return gbk;
    }

    public static String fetchPage(String url) {
        try {
            String userAgent = (url.lastIndexOf("//m.", 8) == -1 && url.lastIndexOf("//wap.", 8) == -1)
                    ? "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36"
                    : "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24";
            Response response = HttpUtils.execute2(url, 8000, true, userAgent, null, null);
            if (response != null) {
                return readResponseBody(response);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like fetchPage but always sends the Windows user agent and the given Referer.
     */
    public static String fetchPageWithReferer(String url, String referer) {
        try {
            Response response = HttpUtils.execute2(url, 8000, true,
                    "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36",
                    referer, null);
            if (response != null) {
                return readResponseBody(response);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
