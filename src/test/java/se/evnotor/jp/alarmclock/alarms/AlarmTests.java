package se.evnotor.jp.alarmclock.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.evnotor.jp.alarmclock.database.AlarmDatabase;

/**
 * Test support for the alarm tests: what AlarmManager holds for a receiver, views found by type,
 * the stored alarm rows and the expected next ring time.
 */
final class AlarmTests {

    private AlarmTests() {
    }

    /** Every sound can be opened, as the system's alarm sounds can on a device. */
    static void provideSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    @SuppressWarnings("unchecked")
    static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the list out so its rows exist, as a frame on a device would. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
