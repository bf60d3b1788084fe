/*
 * Unit tests of the rules behind alarm timing and repeat days: AlarmUtils.correctTime for the next
 * ring, holiday rows stored through HolidayModel, and the Repeat helpers that parse, write and lay
 * out repeat days. Fixed dates in January 2030 make the weekday arithmetic exact, and next and
 * after wrap correctTime with its after-ring flag off and on. Days in repeat strings count from 1
 * for Monday to 7 for Sunday, as the test messages show.
 */
package se.evnotor.jp.alarmclock.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static se.evnotor.jp.alarmclock.alarms.AlarmTests.context;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evnotor.jp.alarmclock.Repeat;
import se.evnotor.jp.alarmclock.WeekDays;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;

/** The rules the alarm jobs rest on: the next ring time (repeat days, skip, holidays) and repeat days. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    /** 07:00 on a day of January 2030, which starts on a Tuesday: the 4th is a Friday, the 7th a Monday. */
    private static long jan2030(int day) {
        // Month is Calendar's zero-based JANUARY; the time is in the default time zone with
        // seconds and milliseconds zero.
        return new GregorianCalendar(2030, Calendar.JANUARY, day, 7, 0).getTimeInMillis();
    }

    /** The ring after the one at time: what "skip next" and a dismissed repeating alarm ask for. */
    private static long after(long time, String repeat, boolean skipHolidays) {
        return next(time, repeat, skipHolidays, true);
    }

    /** The next ring of an alarm set (or switched on) now for the time. */
    private static long next(long time, String repeat, boolean skipHolidays) {
        return next(time, repeat, skipHolidays, false);
    }

    private static long next(long time, String repeat, boolean skipHolidays, boolean afterRing) {
        // A bare holder with only time, repeat and skip-holidays set, so correctTime is checked
        // against those fields alone.
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmTime(time);
        alarm.setAlarmRepeat(repeat);
        alarm.setSkipHolidays(skipHolidays);
        return AlarmUtils.correctTime(alarm, afterRing).getAlarmTime();
    }

    @Test
    public void nextRingFallsOnTheNextRepeatDayAtTheSameTime() {
        // From Friday the 4th the next day in "1,3,5" skips Saturday and Sunday and lands on
        // Monday the 7th at 07:00.
        assertEquals("Friday to Monday, over the week end", jan2030(7), after(jan2030(4), "1,3,5", false));
        assertEquals("Monday to Wednesday", jan2030(9), after(jan2030(7), "1,3,5", false));
        assertEquals("Sundays only: a week later", jan2030(13), after(jan2030(6), "7", false));
        assertEquals("every day", jan2030(5), after(jan2030(4), "1,2,3,4,5,6,7", false));

        assertEquals("a one-off alarm ahead keeps its day", jan2030(4), next(jan2030(4), null, false));
        assertEquals("so does an empty repeat", jan2030(4), next(jan2030(4), "", false));
        // One hour ago may still be today or late yesterday; AlarmTests.nextAt gives the next time
        // that hour and minute come round.
        long past = System.currentTimeMillis() - 60 * 60 * 1000;
        Calendar pastTime = Calendar.getInstance();
        pastTime.setTimeInMillis(past);
        assertEquals("a one-off time already passed rings at that time tomorrow",
            AlarmTests.nextAt(pastTime.get(Calendar.HOUR_OF_DAY), pastTime.get(Calendar.MINUTE)), next(past, null, false));
        // 6 January 2020 is a Monday long past; repeat "2" moves it to the next Tuesday from now.
        assertEquals("a repeating alarm set in the past rings on its next day",
            AlarmTests.nextAt(7, 0, Calendar.TUESDAY), next(new GregorianCalendar(2020, Calendar.JANUARY, 6, 7, 0).getTimeInMillis(), "2", false));
    }

    @Test
    public void alarmsThatSkipHolidaysPassOverActiveHolidayRowsOnly() {
        addHoliday(7, true);
        addHoliday(9, true);
        addHoliday(11, false);

        // After Friday the 4th, Monday the 7th and Wednesday the 9th are enabled holidays, so the
        // next day left is Friday the 11th, whose holiday row is disabled.
        assertEquals("Monday 7th and Wednesday 9th are holidays", jan2030(11), after(jan2030(4), "1,3,5", true));
        assertEquals("the 11th's holiday is switched off", jan2030(11), after(jan2030(9), "1,3,5", true));
        assertEquals("without skip holidays it rings on them", jan2030(7), after(jan2030(4), "1,3,5", false));
        // A one-off alarm on the holiday the 7th moves to the same time on Tuesday the 8th.
        assertEquals("a one-off alarm set for a holiday moves to the next day", jan2030(8), next(jan2030(7), null, true));
    }

    private static void addHoliday(int day, boolean enabled) {
        HolidayModel holiday = HolidayModel.getInstance(context());
        holiday.setTitle("Holiday " + day);
        holiday.setCode("holiday_user");
        holiday.setDay(day);
        // Here the month is one-based, so 1 is January, matching the date millis set below.
        holiday.setMonth(1);
        holiday.setYear(2030);
        holiday.setDateMillis(jan2030(day));
        holiday.setEnabled(enabled);
        HolidayModel.addHoliday(holiday);
    }

    @Test
    public void repeatDaysAreReadWrittenAndShown() {
        assertEquals(Arrays.asList(1, 3, 5), Repeat.makeRepeatArrayList("1,3,5".split(",")));
        // "".split(",") yields one empty string, which must give an empty list, not a parse
        // failure.
        assertEquals(Collections.emptyList(), Repeat.makeRepeatArrayList("".split(",")));
        // Calendar's SUNDAY and MONDAY become "1,7": Monday is 1 and Sunday 7, written in
        // ascending order.
        assertEquals("1,7", Repeat.monToSun(new ArrayList<>(Arrays.asList(Calendar.SUNDAY, Calendar.MONDAY))));
        assertNull(Repeat.monToSun(new ArrayList<>()));

        WeekDays names = new WeekDays();
        assertEquals(Arrays.asList(names.getWeekdayMiddle(Calendar.MONDAY), names.getWeekdayMiddle(Calendar.WEDNESDAY),
            names.getWeekdayMiddle(Calendar.FRIDAY)), shownDays("1,3,5"));
        assertEquals(Collections.emptyList(), shownDays(""));
        assertEquals(Collections.emptyList(), shownDays(null));
    }

    /** The day names the alarm card shows; the row is reused, so it starts out with other days. */
    private static java.util.List<String> shownDays(String repeat) {
        // The row is first filled with Tuesday and Thursday from "2,4", so the checks also prove
        // the old views are cleared before the new days are laid out.
        LinearLayout row = new LinearLayout(context());
        AlarmValuesHolder other = new AlarmValuesHolder();
        other.setAlarmRepeat("2,4");
        Repeat.repeatDaysLayout(context(), other, row);
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmRepeat(repeat);
        Repeat.repeatDaysLayout(context(), alarm, row);
        java.util.List<String> days = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            days.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return days;
    }
}
