package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() <= 0;
	}

	public static CharSequence trimSequence(CharSequence s) {
		return trimWhitespace(s, 0, s.length());
	}

	// Trims whitespace and non-breaking spaces from both ends of the given range.
	public static CharSequence trimWhitespace(CharSequence s, int start, int len) {
		// len is an exclusive end index, not a count.
		while (start < len && (Character.isWhitespace(s.charAt(start)) || s.charAt(start) == '\u00a0')) {
			start++;
		}
		while (len > start && (Character.isWhitespace(s.charAt(len - 1)) || s.charAt(len - 1) == '\u00a0')) {
			len--;
		}
		return s.subSequence(start, len);
	}

	public static boolean isPhoneNumber(CharSequence phone) {
		try {
			// Eleven digits starting with 13x, 15x except 154, or 18x. A null input throws inside
			// and yields false.
			Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
			Matcher m = p.matcher(phone);
			return m.matches();
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String normalize(String text) {
		if (isEmpty(text)) {
			return null;
		}
		// Lowercases with the default locale, trims, then removes ASCII spaces only: " Ab C "
		// gives "abc".
		return text.toLowerCase(Locale.getDefault()).trim().replace(" ", "");
	}

	/**
	 * Decodes the URL as UTF-8 when its first percent escapes look like one
	 * UTF-8 encoded character, otherwise as GBK. Returns the input unchanged
	 * if the charset is not supported.
	 */
	public static String decodeUrl(String url) {
		String finalUrl;
		finalUrl = url;
		boolean isUtf = isGbkUrl(url);
		// A malformed escape such as a trailing "%" makes URLDecoder throw
		// IllegalArgumentException, which is not caught.
		try {
			if (isUtf) {
				finalUrl = URLDecoder.decode(url, "UTF-8");
			} else {
				finalUrl = URLDecoder.decode(url, "GBK");
			}
		} catch (UnsupportedEncodingException e) {
		}
		return finalUrl;
	}
	
	public static boolean isGbkUrl(String url) {
		String lowerUrl = url.toLowerCase(Locale.CHINA);
		int enCodeIndex = lowerUrl.indexOf("%");
		// Cuts nine characters from the first '%' only when at least nine remain. Otherwise the
		// whole URL is tested, which passes only if it starts with "%e".
		if (enCodeIndex != -1 && (lowerUrl.length() - enCodeIndex) >= 9) {
			lowerUrl = lowerUrl.substring(enCodeIndex, enCodeIndex + 9);
		}
		return hasGbkMarker(lowerUrl);
	}

	// True when the text starts with "%e" and has exactly three percent signs, at offsets 0, 3 and 6.
	public static boolean hasGbkMarker(String url) {
		if (url.startsWith("%e")) {
			int start = 0;
			String marker = "";
			do {
				start = url.indexOf("%", start);
				if (start != -1) {
					start++;
				}
				// For "%e4%b8%ad" the offsets plus one are 1, 4, 7, then -1, building "147-1".
				marker += start;
			} while (start != -1);
			return marker.equals("147-1");
		}
		return false;
	}

	public static String toHexString(byte[] data) {
		StringBuilder tValue = new StringBuilder();
		if ((data == null) || (data.length <= 0)) {
			return null;
		}
		for (int i = 0; i < data.length; i++) {
			// The mask avoids sign extension, so (byte)0xFF gives "FF". Single digits are
			// zero-padded: {0x0A, 0xFF} gives "0AFF".
			int num = data[i] & 0xFF;
			String st = Integer.toHexString(num).toUpperCase(Locale.CHINA);
			if (st.length() < 2) {
				tValue.append(0);
			}
			tValue.append(st);
		}

		return tValue.toString();
	}

	public static int commonPrefixLength(String a, String b) {
		// "abcd" and "abxy" give 2.
		int result = 0;
		int mm = a.length() > b.length() ? b.length() : a.length();
		for (int i = 0; i < mm; i++) {
			if (b.charAt(i) != a.charAt(i)) {
				break;
			}
			result++;
		}
		return result;
	}

	public static boolean isEmail(CharSequence email) {
		try {
			String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(email);
			return m.matches();
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String encodeUrl(String url) {
		String finalUrl;
		finalUrl = url;
		try {
			// URLEncoder turns spaces into '+', not "%20".
			finalUrl = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return finalUrl;
	}
	
	public static String encodeUrlCharset(String url, boolean choose) {
		String finalUrl;
		finalUrl = url;
		try {
			finalUrl = URLEncoder.encode(url, choose ? "gbk" : "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return finalUrl;
	}
	
	
	// Returns the first path segment or parameter value that holds at least two percent signs.
    public static String extractEncodedParam(String url) {
    	// The value ends at '&', '?' or the end: "/s?q=%e4%b8%ad&x=1" gives "%e4%b8%ad".
    	Pattern p = Pattern.compile("[/=]([^/=]*?%.*?%.*?)(?:&|\\?|$)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            String match = m.group(1);
            if (match != null) {
                match = match.trim();
                if (match.length() > 0) {
                    return match;
                }
            }
        }
		return null;
    }

	// True for null, empty or whitespace-only text.
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	// Last non-empty segment of a URL's path, query and fragment left out: "http://a/b/c.txt?x=1"
	// gives "c.txt". Returns null when the path has no segment.
	public static String lastPathSegment(String url) {
		if (isEmpty(url)) {
			return null;
		}
		String path = url;
		int index = path.indexOf('#');
		if (index != -1) {
			path = path.substring(0, index);
		}
		index = path.indexOf('?');
		if (index != -1) {
			path = path.substring(0, index);
		}
		index = path.indexOf("://");
		if (index != -1) {
			// The host is not a path segment.
			int slash = path.indexOf('/', index + 3);
			path = slash == -1 ? "" : path.substring(slash);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String segment = path.substring(path.lastIndexOf('/') + 1);
		return segment.length() == 0 ? null : segment;
	}

	// Replaces the characters a file name cannot hold (\ / : * ? " < > | and control characters)
	// with '_' and trims the ends: "a/b:c.txt" gives "a_b_c.txt".
	public static String normalizeFileName(String name) {
		if (name == null) {
			return null;
		}
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}
}
