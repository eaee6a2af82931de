/*
 * Formats a Date into short English text using the default time zone and locale calendar.
 * formatDateTime gives day, month abbreviation, year and 12-hour time with "am" or "pm", while
 * formatDate stops after the year. The month name comes from a switch shared by both.
 */
package com.nortedor.nortedor_prod.utilities;

import java.util.Calendar;
import java.util.Date;

public class DateFormatter {

    /**
     * Maps a Calendar month constant to a three-letter English name. A value outside JANUARY to
     * DECEMBER gives an empty string.
     */
    private static String monthName(int month) {
        switch (month) {
            case Calendar.JANUARY:
                return "Jan";
            case Calendar.FEBRUARY:
                return "Feb";
            case Calendar.MARCH:
                return "Mar";
            case Calendar.APRIL:
                return "Apr";
            case Calendar.MAY:
                return "May";
            case Calendar.JUNE:
                return "Jun";
            case Calendar.JULY:
                return "Jul";
            case Calendar.AUGUST:
                return "Aug";
            case Calendar.SEPTEMBER:
                return "Sep";
            case Calendar.OCTOBER:
                return "Oct";
            case Calendar.NOVEMBER:
                return "Nov";
            case Calendar.DECEMBER:
                return "Dec";
            default:
                return "";
        }
    }

    public String formatDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // HOUR is 12-hour, from 0 to 11: noon and midnight print as "12". Uses the default time zone.
        int hour = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        // The day is not zero-padded but the minute is. Hour 14 and minute 7 give "2:07 pm", and
        // hour 0 gives "12:... am". AM_PM is 1 for PM.
        String myTime = calendar.get(Calendar.DAY_OF_MONTH) + " " + monthName(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR) + " " + hour + ":" + (minute < 10 ? "0" + minute : "" + minute) + " " + (calendar.get(Calendar.AM_PM) > 0 ? "pm" : "am");

        return myTime;
    }

    /**
     * Same day, month and year layout as formatDateTime, with no time part.
     */
    public String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        String myTime = calendar.get(Calendar.DAY_OF_MONTH) + " " + monthName(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR);

        return myTime;
    }
}
