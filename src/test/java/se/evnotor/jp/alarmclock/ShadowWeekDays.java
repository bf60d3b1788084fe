package se.evnotor.jp.alarmclock;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's java.text.SimpleDateFormat in WeekDays.getWeekdayShort: Android's libcore
 * knows the pattern letter 'c' (stand-alone day of week, "ccccc" = narrow name), the JVM's does not
 * and throws. This gives the same narrow stand-alone names through java.time. Use with
 * {@code @Config(shadows = ShadowWeekDays.class, instrumentedPackages = ShadowWeekDays.CLASS)}.
 */
@Implements(WeekDays.class)
public class ShadowWeekDays {

    public static final String CLASS = "se.evnotor.jp.alarmclock.WeekDays";

    /** Calendar day 1 (Sunday) .. 7 (Saturday) to its narrow stand-alone name, e.g. "S". */
    @Implementation
    public String getWeekdayShort(int pos) {
        if (pos < 1 || pos > 7) {
            return null;
        }
        return DayOfWeek.SUNDAY.plus(pos - 1).getDisplayName(TextStyle.NARROW_STANDALONE, Locale.getDefault());
    }
}
