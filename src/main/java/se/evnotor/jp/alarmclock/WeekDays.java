/*
 * Converts between several weekday numbering schemes and produces localized weekday names.
 * java.util.Calendar numbers days Sunday = 1 to Saturday = 7. The other schemes are either 0-based
 * Monday-first positions or 1-based Monday-first numbers. Static maps and switches do the
 * conversions. The name lookups build instance maps lazily on first use, keyed 1 to 7.
 */
package se.evnotor.jp.alarmclock;

import android.util.ArrayMap;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public final class WeekDays {
    // These are the weekdays where 1 is Sunday and 7 is Saturday.
    public static final Integer[] WEEKDAYS = {2, 3, 4, 5, 6, 7, 1};

    /**
     * Maps a 0-based Monday-first position to its Calendar constant; for example, 0 gives 2
     * (Monday) and 6 gives 1 (Sunday).
     */
    public static Map<Integer, Integer> daysConversion = new ArrayMap<>(7);
    static{
        daysConversion.put(0, 2);
        daysConversion.put(1, 3);
        daysConversion.put(2, 4);
        daysConversion.put(3, 5);
        daysConversion.put(4, 6);
        daysConversion.put(5, 7);
        daysConversion.put(6, 1);
    }

    /**
     * Returns null for any position outside 0 to 6, since the map has no such key.
     */
    static Integer convertDay(int pos) {
        return daysConversion.get(pos);
    }

    /**
     * Inverse direction: Calendar constant to 1-based Monday-first number, with Sunday (1)
     * becoming 7.
     */
    public static Map<Integer, Integer> daysConversionFromCalendar = new ArrayMap<>(7);
    static{
        daysConversionFromCalendar.put(2, 1);
        daysConversionFromCalendar.put(3, 2);
        daysConversionFromCalendar.put(4, 3);
        daysConversionFromCalendar.put(5, 4);
        daysConversionFromCalendar.put(6, 5);
        daysConversionFromCalendar.put(7, 6);
        daysConversionFromCalendar.put(1, 7);
    }

    /**
     * Shifts each value up by one and wraps 7 to 1; any value outside 1 to 7 also yields 1.
     */
    public static Integer convertFromSundayFirst(int pos){
        switch (pos){
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            case 5: return 6;
            case 6: return 7;
            case 7: return 1;
            default: return 1;
        }
    }

    private Map<Integer, String> shortWeekdayName;

    /**
     * The start day of the loop is a Sunday, so key 1 holds Sunday's name and key 7 Saturday's;
     * any other pos returns null.
     */
    public String getWeekdayShort(int pos){
        if(shortWeekdayName == null){
            shortWeekdayName = new ArrayMap<>(7);
            SimpleDateFormat idFormat = new SimpleDateFormat("EEEEE", Locale.getDefault());
            // Seven consecutive days from a fixed start give one name per weekday in the default
            // locale.
            for (int i = 0; i <= 6; i++) {
                GregorianCalendar calendar = new GregorianCalendar(2018, 8, i+16);
                String weekday = idFormat.format(calendar.getTime());
                shortWeekdayName.put(i+1, weekday);

            }
        }
        return shortWeekdayName.get(pos);
    }

    private Map<Integer, String> middleWeekdayName;

    public String getWeekdayMiddle(int pos){
        if(middleWeekdayName == null){
            middleWeekdayName = new ArrayMap<>();
            SimpleDateFormat idFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            for (int i = 0; i <= 6; i++) {
                GregorianCalendar calendar = new GregorianCalendar(2018, 8, i+16);
                String weekday = idFormat.format(calendar.getTime());
                middleWeekdayName.put(i+1, weekday);

            }
        }
        return middleWeekdayName.get(pos);
    }

    boolean isDayInMap(int day) {
        return false;
    }
    private Map<Integer, Integer> weekdayInt;
    /**
     * Returns pos + 1 for 0 to 6, and null for any other value.
     */
    public Integer getWeekdayInt(int pos){
        if(weekdayInt == null){
            weekdayInt = new ArrayMap<>(7);
            int counter = 0;
            for (int i = 1; i <= 7; i++) {
                weekdayInt.put(counter, i);
                counter++;
            }
        }
        return weekdayInt.get(pos);
    }
    /**
     * Same mapping as daysConversionFromCalendar (Sunday to 7, Monday to 1), but unknown input
     * yields 0 instead of null.
     */
    public static Integer convertAssistantWeekdays(int pos){
        switch (pos){
            case 1: return 7;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 5;
            case 7: return 6;
            default: return 0;
        }
    }
}
