/*
 * Checks the tables that translate between Calendar's Sunday-first day constants and the
 * Monday-first 1..7 numbers: fixed points for Sunday and Monday, an out-of-range input, and a
 * round trip over all seven positions.
 */
package se.evnotor.jp.alarmclock;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The day numberings that repeat days rest on: Monday-first 1..7 against Calendar's Sunday-first. */
@RunWith(RobolectricTestRunner.class)
public class WeekDaysTest {

    @Test
    public void mondayFirstAndCalendarDaysConvertBothWays() {
        assertEquals(Integer.valueOf(7), WeekDays.daysConversionFromCalendar.get(Calendar.SUNDAY));
        assertEquals(Integer.valueOf(1), WeekDays.daysConversionFromCalendar.get(Calendar.MONDAY));
        // Calendar days run 1..7, so 8 lies outside both tables and is expected to give 0 rather
        // than an exception.
        assertEquals(Integer.valueOf(0), WeekDays.convertAssistantWeekdays(8));
        for (int pos = 0; pos < 7; pos++) {
            int calendarDay = WeekDays.daysConversion.get(pos);
            int mondayFirst = new WeekDays().getWeekdayInt(pos);
            assertEquals(WeekDays.WEEKDAYS[pos].intValue(), calendarDay);
            assertEquals(mondayFirst, WeekDays.daysConversionFromCalendar.get(calendarDay).intValue());
            assertEquals(mondayFirst, WeekDays.convertAssistantWeekdays(calendarDay).intValue());
        }
    }
}
