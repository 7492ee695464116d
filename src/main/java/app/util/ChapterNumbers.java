/*
 * Reduces chapter titles to a number so that headings written differently can be compared. A "第…章"
 * style heading found anywhere in the title is tried first, then a plain number at the start.
 * parseNumber turns either kind of numeral run into an int, using digitOf and unitOf for the
 * Chinese characters. In both lookups, a match whose numeral fails to parse yields null or -1; the
 * second form is not tried then.
 */
package app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chapter numbers in chapter titles. Sites write the same heading in several ways, so titles are
 * compared by their number only: "第一百零三章 风起" and "第103章风起" both give "第103章", and
 * "103、风起" gives "第103章" as well.
 */
public class ChapterNumbers {

	/**
	 * The character class for HEADING_PATTERN: ASCII and full-width digits plus every character
	 * that digitOf or unitOf recognises. It accepts mixed runs that parseNumber later rejects.
	 */
	public static final String NUMERALS = "0-9\uff10-\uff19\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396\u62fe\u4f70\u4edf";

	// "第" number "章|节|回"
	public static final Pattern HEADING_PATTERN = Pattern.compile("\u7b2c\\s*([" + NUMERALS + "]+)\\s*([\u7ae0\u8282\u56de])");

	// a title that starts with a plain number: "103 风起", "103、风起", "0103.风起"
	public static final Pattern LEADING_PATTERN = Pattern.compile("^\\s*([0-9\uff10-\uff19]{1,6})(?:[\\s\u3001.\uff0e:\uff1a_\\-]|$)");

	/**
	 * The index of a character in this string is its digit value. CAPITAL_DIGITS works the same
	 * way.
	 */
	public static final String DIGITS = "\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d";

	public static final String CAPITAL_DIGITS = "\u96f6\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396";

	/**
	 * The canonical heading "第N章" (the unit as written: 章, 节 or 回), or null when the title
	 * carries no chapter number.
	 */
	public static String normalize(String title) {
		if (title == null) {
			return null;
		}
		Matcher m = HEADING_PATTERN.matcher(title);
		if (m.find()) {
			// A heading whose numeral run mixes kinds, such as "第1百章", parses to -1, so normalize
			// returns null.
			int number = parseNumber(m.group(1));
			if (number < 0) {
				return null;
			}
			return "\u7b2c" + number + m.group(2);
		}
		m = LEADING_PATTERN.matcher(title);
		if (m.find()) {
			int number = parseNumber(m.group(1));
			if (number < 0) {
				return null;
			}
			return "\u7b2c" + number + "\u7ae0";
		}
		return null;
	}

	/**
	 * The chapter number of the title, or -1 when it has none.
	 */
	public static int parseIndex(String title) {
		if (title == null) {
			return -1;
		}
		Matcher m = HEADING_PATTERN.matcher(title);
		if (m.find()) {
			return parseNumber(m.group(1));
		}
		m = LEADING_PATTERN.matcher(title);
		if (m.find()) {
			return parseNumber(m.group(1));
		}
		return -1;
	}

	/**
	 * Arabic (half or full width) or Chinese numerals, e.g. "一千零二十" gives 1020 and "二〇一"
	 * (digits without units) gives 201; -1 when the text is not a number.
	 */
	public static int parseNumber(String text) {
		if (StringUtils.isEmpty(text)) {
			return -1;
		}
		StringBuilder arabic = new StringBuilder();
		boolean hasUnit = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				arabic.append(c);
			} else if (c >= '\uff10' && c <= '\uff19') {
				arabic.append((char) ('0' + (c - '\uff10')));
			} else if (unitOf(c) > 0) {
				hasUnit = true;
			}
		}
		// Only an all-digit run takes this path. More than nine digits is rejected so that
		// parseInt stays within int range; 999,999,999 is the largest value accepted.
		if (arabic.length() == text.length()) {
			if (arabic.length() > 9) {
				return -1;
			}
			return Integer.parseInt(arabic.toString());
		}
		if (arabic.length() > 0) {
			// Arabic and Chinese numerals mixed
			return -1;
		}

		// With no unit characters, every character must be a digit. Any other character gives -1.
		if (!hasUnit) {
			// digit by digit: "二〇一" = 201
			if (text.length() > 9) {
				return -1;
			}
			int value = 0;
			for (int i = 0; i < text.length(); i++) {
				int d = digitOf(text.charAt(i));
				if (d < 0) {
					return -1;
				}
				value = value * 10 + d;
			}
			return value;
		}

		// Works from left to right. A digit waits in number until a unit multiplies it into
		// section; 万 moves section and number into total. Example: "一万二千" gives total 10000, then
		// section 2000, so 12000. For "一千零二十", 1000 plus 20 gives 1020.
		long total = 0;
		long section = 0;
		int number = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int d = digitOf(c);
			if (d >= 0) {
				number = d;
				continue;
			}
			int unit = unitOf(c);
			if (unit == 10000) {
				total += (section + number) * 10000L;
				section = 0;
			} else if (unit > 0) {
				// "十二" starts with the unit: one ten
				section += (number == 0 ? 1 : number) * (long) unit;
			} else {
				// A character that is neither a digit nor a unit makes the whole text invalid.
				return -1;
			}
			number = 0;
		}
		total += section + number;
		// A long accumulator with this check turns an overflowing value into -1 rather than a
		// wrapped int.
		return total > Integer.MAX_VALUE ? -1 : (int) total;
	}

	public static int digitOf(char c) {
		// These two characters are not in DIGITS but still count as digits: one is 0 and the other
		// is 2.
		if (c == '\u3007') {
			return 0;
		}
		if (c == '\u4e24') {
			return 2;
		}
		int d = DIGITS.indexOf(c);
		if (d >= 0) {
			return d;
		}
		return CAPITAL_DIGITS.indexOf(c);
	}

	/**
	 * Returns 0 for any non-unit character. parseNumber relies on that 0 to tell units from other
	 * characters.
	 */
	public static int unitOf(char c) {
		switch (c) {
			case '\u5341':
			case '\u62fe':
				return 10;
			case '\u767e':
			case '\u4f70':
				return 100;
			case '\u5343':
			case '\u4edf':
				return 1000;
			case '\u4e07':
				return 10000;
			default:
				return 0;
		}
	}
}
