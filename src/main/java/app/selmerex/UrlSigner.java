/*
 * Appends a date-based id and a signature to service urls before they are fetched.
 */
package app.selmerex;

import com.utils.JNIUtils;

import app.log.LogHelper;
import app.util.StringUtils;

import java.net.URLDecoder;
import java.util.Calendar;

public class UrlSigner {
    // Appends a date based encode_id and a natively computed encode_sign to the url.
    public static String signUrl(String urlStr) {
        if (StringUtils.isEmpty(urlStr)) {
            return urlStr;
        }
        try {
            Calendar instance = Calendar.getInstance();
            int year = instance.get(Calendar.YEAR);
            int month = instance.get(Calendar.MONTH) + 1;
            int day = instance.get(Calendar.DAY_OF_MONTH);
            // stamp is the current time in milliseconds plus (year*31+month)*31+day, and the same
            // value goes into encode_id and the signer.
            long stamp = instance.getTimeInMillis() + (year * 31 + month) * 31 + day;
            // Year, then month and day padded to two digits (3 becomes 03, 12 stays 12), then
            // stamp's digits.
            String encodeId = new StringBuilder().append(String.valueOf(year)).append(month >= 10 ? "" : "0").append(month)
                    .append(day < 10 ? "0" : "").append(day).append(stamp).toString();
            // The signature covers the url-decoded url, but the original url is returned. Because
            // the parameters start with &, urlStr must already have a query string.
            String encodeSign = JNIUtils.getEncrpt(URLDecoder.decode(urlStr, "UTF-8"), String.valueOf(stamp));
            return urlStr + "&encode_id=" + encodeId + "&encode_sign=" + encodeSign;
        } catch (Exception e) {
            LogHelper.error(UrlSigner.class.getName(), e.getMessage());
            return urlStr;
        }
    }
}
