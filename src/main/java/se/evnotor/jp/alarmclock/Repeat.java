package se.evnotor.jp.alarmclock;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;

/**
 * Conversions and display of an alarm's repeat days. The stored form is Monday-first days 1..7
 * joined with commas, e.g. "1,3,5"; null or "" means no repeat.
 */
public class Repeat {

    /**
     * Parses stored day tokens into Monday-first days 1..7. Blank or invalid tokens are skipped.
     */
    public static List<Integer> makeRepeatArrayList(String[] days) {
        List<Integer> repeatDays = new ArrayList<>();
        for (String day : days) {
            int dayNumber;
            try {
                dayNumber = Integer.parseInt(day.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (dayNumber >= 1 && dayNumber <= 7 && !repeatDays.contains(dayNumber)) {
                repeatDays.add(dayNumber);
            }
        }
        return repeatDays;
    }

    /**
     * Turns Calendar days (1 = Sunday .. 7 = Saturday) into the stored Monday-first form, sorted,
     * e.g. [1, 2] gives "1,7".
     *
     * @return The repeat string, or null when there is no valid day.
     */
    public static String monToSun(ArrayList<Integer> days) {
        List<Integer> repeatDays = new ArrayList<>();
        for (Integer day : days) {
            Integer mondayFirst = day == null ? null : WeekDays.daysConversionFromCalendar.get(day);
            if (mondayFirst != null && !repeatDays.contains(mondayFirst)) {
                repeatDays.add(mondayFirst);
            }
        }
        if (repeatDays.isEmpty()) {
            return null;
        }
        Collections.sort(repeatDays);
        StringBuilder repeat = new StringBuilder();
        for (Integer day : repeatDays) {
            if (repeat.length() != 0) {
                repeat.append(",");
            }
            repeat.append(day);
        }
        return repeat.toString();
    }

    /**
     * Fills the card's day row with the short names of the repeat days, Monday first. The row is
     * emptied first, because list rows are reused.
     */
    public static void repeatDaysLayout(Context context, AlarmValuesHolder alarm, LinearLayout layout) {
        layout.removeAllViews();
        if (alarm.getAlarmRepeat() == null) {
            return;
        }
        List<Integer> repeatDays = makeRepeatArrayList(alarm.getAlarmRepeat().split(","));
        WeekDays weekDays = new WeekDays();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
            context.getResources().getDisplayMetrics());

        for (int i = 0; i < WeekDays.WEEKDAYS.length; i++) {
            if (!repeatDays.contains(weekDays.getWeekdayInt(i))) {
                continue;
            }
            TextView dayView = new TextView(context);
            dayView.setText(weekDays.getWeekdayMiddle(WeekDays.convertDay(i)));
            dayView.setPadding(0, 0, padding, 0);
            layout.addView(dayView);
        }
    }
}
