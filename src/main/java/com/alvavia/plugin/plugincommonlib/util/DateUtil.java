/*
 * Converts between epoch-millisecond times and formatted date strings, with yyyyMMddHHmmss as the
 * default pattern. Each call builds its own SimpleDateFormat, which uses the default locale and
 * time zone.
 */
package com.alvavia.plugin.plugincommonlib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private static final String LOG_TAG = "DateUtil";

    public synchronized static long stringTimeToLongTime(String strDate) {
        return stringTimeToLongTime(strDate, "yyyyMMddHHmmss");
    }

    public synchronized static long stringTimeToLongTime(String strDate, String pattern) {
        // The value stays 0 when parsing fails, so a bad string gives the same result as the epoch
        // instant itself.
        long result = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            Date date = dateFormat.parse(strDate);
            result = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized static String longTimeToStringTime(long time) {
        return longTimeToStringTime(time, "yyyyMMddHHmmss");
    }

    public synchronized static String longTimeToStringTime(long time, String pattern) {
        String result;
        Date date = new  Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        result = sdf.format(date);
        return result;
    }

    public synchronized static String convertLongTime(long dateTime) {
        return convertLongTime(dateTime, "yyyyMMddHHmmss");
    }

    public synchronized static String convertLongTime(long dateTime, String pattern) {
        String convertDateTime = "";

        // A zero or negative time is not formatted but returned as its decimal text, for example 0
        // gives "0" and -5 gives "-5", whereas longTimeToStringTime(0) formats the epoch.
        if(0 < dateTime) {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            Calendar value = Calendar.getInstance();
            value.setTimeInMillis(dateTime);
            convertDateTime = df.format(value.getTime());
        } else {
            convertDateTime = String.valueOf(dateTime);
        }

        return convertDateTime;
    }
}
