/*
 * Formats dates, times, repeat intervals, time gaps and arrays into display strings. Date and time
 * formats follow the device settings; each is built once, from the first context passed, and
 * reused by every later call.
 */
package com.elronix.messageDelayExpress.Utils;

import android.content.Context;

import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.R;

import java.text.DateFormat;
import java.util.Date;

public class StringUtils {
    private static DateFormat DATEFORMAT;
    private static DateFormat TIMEFORMAT;

    /**
     * Joins the medium date and the time with a comma and a space.
     */
    public static String longDateFormat(Context context, long millis)
    {
        return StringUtils.getDateFormat(context).format(new Date(millis)) + ", " + getTimeFormat(context).format(millis);
    }


    public static DateFormat getDateFormat(Context context ) {

        if (DATEFORMAT==null)
            DATEFORMAT = android.text.format.DateFormat.getMediumDateFormat(context);
        return DATEFORMAT;
    }

    public static DateFormat getTimeFormat(Context context ) {
        if (TIMEFORMAT==null)
            TIMEFORMAT = android.text.format.DateFormat.getTimeFormat(context);
        return TIMEFORMAT;
    }
    public static String formatTime(Context context, Date date) {
        return getTimeFormat(context).format(date);
    }
    public static String formatTime(Context context, long millis) {
        return formatTime(context, new Date(millis));
    }

    public static String formatDate(Context context, Date date) {
        return getDateFormat(context).format(date);
    }
    public static String formatDate(Context context, long millis) {
        return formatDate(context, new Date(millis));
    }

    /**
     * Maps each listed repeat interval to its localized label, and any other value to the never
     * label. every must not be null, since switching on null throws NullPointerException.
     */
    public static String RepeatToString(Context context, ScheduledText.REPEAT_EVERY every) {
        String string;
        switch (every)
        {
            case DAY:
                string = context.getString(R.string.daily);
                break;
            case HOURLY:
                string = context.getString(R.string.hourly);
                break;
            case WEEK:
                string = context.getString(R.string.weekly);
                break;
            case YEAR:
                string = context.getString(R.string.yearly);
                break;
            case MONTH:
                string = context.getString(R.string.monthly);
                break;
            default:
                string = context.getString(R.string.never);
                break;
        }

        return string;
    }

    /**
     * Describes how far toDate lies after fromDate in days, hours and minutes, dropping seconds; a
     * zero or negative gap gives the send-now text. For example, 90061000 ms is 90061 s, which
     * leaves 1 s and 1501 min; that leaves 1 min and 25 h, which leaves 1 h and 1 day, giving Set
     * 1 days, 1 hours, 1 minutes away.
     */
    public static String timeDiffToDate(Date fromDate, Date toDate) {
        String ret;
        long diff = toDate.getTime() - fromDate.getTime();

        if(  diff<=0 ) {
            ret = "Set to send straight away.";
        } else {
            long secondsDiff = diff / 1000;

            final int SECONDS_IN_MIN = 60;
            final int MINUTES_IN_HOUR = 60;
            final int HOURS_IN_DAY = 24;

            int seconds = (int) (secondsDiff % SECONDS_IN_MIN);
            secondsDiff = secondsDiff / SECONDS_IN_MIN;

            int minutes = (int) (secondsDiff % MINUTES_IN_HOUR);
            secondsDiff = secondsDiff / MINUTES_IN_HOUR;

            int hours = (int) (secondsDiff % HOURS_IN_DAY);
            secondsDiff = secondsDiff / HOURS_IN_DAY;

            // Whatever remains after removing hours is days, with no larger unit.
            int days = (int)(secondsDiff);

            ret = String.format("Set %d days, %d hours, %d minutes away.", days, hours, minutes);
        }

        return ret;
    }
    /**
     * Joins the elements with commas and no spaces. An empty array gives an empty string and a
     * null element is written as null, so {1, a, null} gives 1,a,null.
     */
    public static String arrayToSeperatedString(Object[] arrayData)
    {
        StringBuffer buffer = new StringBuffer();
        for (int count = 0; count < arrayData.length; count++) {
            buffer.append(arrayData[count]);

            if (count < arrayData.length - 1) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }
}
