/*
 * Converts between epoch seconds held in an int and calendar dates in the default time zone, and
 * builds relative labels for past times from string resources. getDaysSince measures from
 * getTodayStartSeconds, and the int-seconds label overload widens to milliseconds before
 * delegating to the long overload.
 */
package app.common2;

import android.content.Context;
import android.text.format.DateUtils;

import com.shuqi.contq4.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    static {
        String[] labels = {"\u4eca\u5929", "1\u5929\u524d", "2\u5929\u524d", "3\u5929\u524d", "4\u5929\u524d",
                "5\u5929\u524d", "6\u5929\u524d", "1\u5468\u524d", "1\u4e2a\u6708\u524d", "2\u4e2a\u6708\u524d",
                "3\u4e2a\u6708\u524d", "\u534a\u5e74\u524d", "1\u5e74\u524d"};
    }

    /**
     * Start of today in seconds, or 0 if the date could not be parsed.
     */
    public static final int getTodayStartSeconds() {
        final Date now = new Date();
        final SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, leaving local
            // midnight; dividing by 1000 turns that into epoch seconds.
            final Date startTime = timeSdf.parse(timeSdf.format(now));
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);
            return (int) (calendar.getTimeInMillis() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final int getCurrentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static final long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Number of days from the given time in seconds up to today, counting today; 0 for later times.
     */
    public static int getDaysSince(int startTime) {
        final int dur = getTodayStartSeconds() - startTime;
        if (dur < 0) {
            return 0;
        }
        // A start at noon yesterday gives 43200 / 86400 + 1 = 1, and one exactly two days before
        // today's midnight gives 172800 / 86400 + 1 = 3. A start exactly at midnight gives 1,
        // while any later time today gives 0.
        return dur / 86400 + 1;
    }

    public static String formatDate(int seconds) {
        // The long literal 1000l widens the multiplication, so seconds * 1000 cannot overflow int.
        Date date = new Date(seconds * 1000l);
        SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return timeSdf.format(date);
    }

    public static String formatDateTime(int seconds) {
        Date date = new Date(seconds * 1000l);
        // Adds milliseconds and the numeric zone offset such as +0800; the milliseconds are always
        // 000 because the input is whole seconds.
        SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);
        return timeSdf.format(date);
    }

    /**
     * Relative label for a past time; times not in the past are shown as a date.
     */
    public static String getRelativeTimeLabel(final int seconds, Context context) {
        // Widens to long before multiplying, for the same overflow reason as formatDate.
        return getRelativeTimeLabel(seconds * 1000l, context);
    }

    /**
     * The parameter is a time in milliseconds; a diff of zero or less falls to the date branch.
     */
    public static String getRelativeTimeLabel(final long millis, Context context) {
        final long now = System.currentTimeMillis();
        final long diff = now - millis;
        if (diff > 0) {
            if (diff < DateUtils.DAY_IN_MILLIS) {
                // Within a day, whole hours are counted and shown plus one for the first six: 2.5
                // hours gives hour 2 and the label is filled with 3. From 6 hours on, one fixed
                // same-day label is used.
                int hour = (int) (diff / (60 * 60 * 1000));
                if (hour < 6) {
                    return context.getString(R.string.date_label_in_oneday_accurate, hour + 1);
                } else {
                    return context.getString(R.string.date_label_in_oneday);
                }
            } else if (diff < DateUtils.WEEK_IN_MILLIS) {
                return context.getString(R.string.date_label_oneday);
            } else {
                return context.getString(R.string.date_label_oneweek);
            }
        } else {
            final Date date = new Date(millis);
            final SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            return timeSdf.format(date);
        }
    }
}
