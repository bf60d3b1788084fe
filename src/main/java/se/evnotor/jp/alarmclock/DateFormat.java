/*
 * Static helpers that turn epoch milliseconds into display strings and compare calendar days.
 * Time-of-day patterns follow the device's 12/24-hour setting, which is read through DataModel's
 * Context on every call. All patterns use English day names and AM/PM in the default time zone.
 * reformatTime renders a duration rather than a clock time.
 */
package se.evnotor.jp.alarmclock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.evnotor.jp.alarmclock.data.DataModel;

import timber.log.Timber;

public class DateFormat {


    public static boolean is24HourFormat(){

        return android.text.format.DateFormat.is24HourFormat(
                DataModel.getDataModel()
                        .getContext()
        );
    }

    /**
     * This is the pattern used by longToHHmm and longToDateTime, so the same instant renders as
     * 22:00 or as 10:00 PM depending on the device setting.
     */
    public static String getTimePattern(){
        if(is24HourFormat()){
            return "HH:mm";
        } else {
            return "h:mm a";
        }
    }

    // Examples: 22:00

    public static String longToHHmm(long time){
        SimpleDateFormat sdfDate = new SimpleDateFormat(getTimePattern(), Locale.ENGLISH);
        return sdfDate.format(new Date(time));
    }

    public static String longToHHmmss(long time){
        String tfPattern;
        if (is24HourFormat()) {
            tfPattern = "HH:mm:ss";
        } else {
            tfPattern = "h:mm:ss a";
        }
        SimpleDateFormat sdfDate = new SimpleDateFormat(tfPattern, Locale.ENGLISH);
        return sdfDate.format(new Date(time));
    }

    /**
     * format(Object) accepts the long directly as epoch milliseconds. The constructor throws
     * IllegalArgumentException for an invalid pattern.
     */
    public static String formatTime(String format, long time){
        SimpleDateFormat sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdfDate.format(time);
    }


    // Examples: 2021-02-27
    public static String longToDate(long time){
        SimpleDateFormat sdfDate = new SimpleDateFormat("y-MM-dd", Locale.ENGLISH);
        return sdfDate.format(new Date(time));
    }

    // Examples: Sat 22:00
    public static String longToDateTime(long time){
        Timber.d("Time convert: %s", time);
        SimpleDateFormat sdfDate = new SimpleDateFormat("E " + getTimePattern(), Locale.ENGLISH);
        return sdfDate.format(new Date(time));
    }

    public static long millisToSeconds(long millis){
        return millis / 1000;
    }

    /**
     * Each field wraps within its unit, and hours wrap at 24. For example, 90,061,000 ms is 25
     * hours, 1 minute and 1 second, giving seconds 90061, hh 1, mm 1 and ss 1, so "01h 01m 01s".
     * Under an hour the hours field is dropped, and 59,999 ms shows as "59s".
     */
    public static String reformatTime(long millis){
        // Formats to e.g. 01h 02m 03s
        long seconds = millisToSeconds(millis);
        int ss = (int) seconds % 60;
        int mm = (int) ((millis / (1000 * 60)) % 60);
        int hh = (int) ((millis / (1000 * 60 * 60)) % 24);
        String time;

        if (seconds >= 3600){
            time = String.format(Locale.getDefault(), "%02d", hh)+"h "+String.format( Locale.getDefault(), "%02d", mm)+"m "+String.format( Locale.getDefault(), "%02d", ss)+"s";
        } else if (seconds >= 60){
            time = String.format(Locale.getDefault(), "%02d", mm)+"m "+String.format( Locale.getDefault(), "%02d", ss)+"s";

        } else {
            time=String.format(Locale.getDefault(), "%02d", ss)+"s";

        }

        return time;
    }

    public static String holidayDateSyncFormat(long time){
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return sdfDate.format(new Date(time));
    }

    /**
     * Adds one calendar day to the first instant and compares the dd-MM-yyyy strings, so time of
     * day is ignored. For example, 23:30 on 31 January and 00:10 on 1 February count as next day.
     */
    public static boolean isDateNextDay(long current_day,long next_day ){
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(current_day);
        c2.setTimeInMillis(next_day);
        c1.add(Calendar.DAY_OF_MONTH,1);
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return sdfDate.format(c1.getTimeInMillis()).equals(sdfDate.format(c2.getTimeInMillis()));
    }

    /**
     * Uses the same comparison without the added day, so it is true when both instants fall on the
     * same local date whatever their times.
     */
    public static boolean isDatesSameDay(long current_day,long next_day ){
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(current_day);
        c2.setTimeInMillis(next_day);

        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return sdfDate.format(c1.getTimeInMillis()).equals(sdfDate.format(c2.getTimeInMillis()));
    }
}
