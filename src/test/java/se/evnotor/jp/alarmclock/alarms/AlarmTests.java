package se.evnotor.jp.alarmclock.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import se.evnotor.jp.alarmclock.database.AlarmDatabase;

/**
 * Test support for the alarm tests: what AlarmManager holds for a receiver, the stored alarm rows
 * and the expected next ring time.
 */
final class AlarmTests {

    private AlarmTests() {
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms AlarmManager holds whose PendingIntent targets the class, soonest first. */
    static List<ShadowAlarmManager.ScheduledAlarm> scheduledFor(Class<?> target) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (alarm.operation != null && target.getName().equals(intentOf(alarm.operation).getComponent().getClassName())) {
                alarms.add(alarm);
            }
        }
        java.util.Collections.sort(alarms);
        return alarms;
    }

    static Intent intentOf(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** The stored alarms, in id order. */
    static List<AlarmValuesHolder> storedAlarms() {
        List<AlarmValuesHolder> alarms = new ArrayList<>();
        android.database.Cursor cursor = AlarmDatabase.getAllAlarms();
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            alarms.add(new AlarmValuesHolder(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return alarms;
    }

    /** The first time after now at hour:minute on one of the Calendar days (any day if none). */
    static long nextAt(int hour, int minute, Integer... calendarDays) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.getTimeInMillis() <= now || (calendarDays.length > 0
            && !java.util.Arrays.asList(calendarDays).contains(next.get(Calendar.DAY_OF_WEEK)))) {
            next.add(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.HOUR_OF_DAY, hour);
            next.set(Calendar.MINUTE, minute);
        }
        return next.getTimeInMillis();
    }
}
