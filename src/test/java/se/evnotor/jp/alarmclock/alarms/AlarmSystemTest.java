/*
 * Tests of how the alarm meets other parts of the system: the upcoming-alarm notice and its abort
 * action, an ACTION_SET_ALARM intent from another app, re-arming after a boot broadcast, and the
 * clock widget's next-alarm text. Each test builds alarms with alarmAt and checks results through
 * the shadow AlarmManager, NotificationManager, AppWidgetManager and stored alarms read by
 * AlarmTests.
 */
package se.evnotor.jp.alarmclock.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.alarms.AlarmTests.context;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import se.evnotor.jp.alarmclock.AsyncHandler;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.receivers.NotificationReceiver;
import se.evnotor.jp.alarmclock.receivers.SetalarmActivity;
import se.evnotor.jp.alarmclock.widget.ClockWidget;

/** J13, J27, J28, J29: the alarm as other parts of the system meet it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSystemTest {

    @Before
    public void setUp() {
        Sounds.playable();
    }

    private static AlarmValuesHolder alarmAt(long time, String repeat) {
        // Builds the holder only; callers choose whether to store and arm it through AlarmHandler
        // or write it straight to the database.
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        alarm.setAlarmTime(time);
        alarm.setAlarmRepeat(repeat);
        return alarm;
    }

    @Test
    public void upcomingAlarmIsAnnouncedHalfAnHourAheadAndAbortSwitchesItOff() throws Exception {
        long now = System.currentTimeMillis();
        // Start of the current minute plus two hours, so the notice, due 30 minutes before, still
        // lies about 90 minutes ahead.
        long time = now - now % 60000 + 2 * 60 * 60 * 1000;
        AlarmValuesHolder alarm = alarmAt(time, null);
        AlarmHandler.createNewAlarm(context(), alarm);

        List<ShadowAlarmManager.ScheduledAlarm> notices = AlarmTests.scheduledFor(NotificationReceiver.class);
        assertEquals(1, notices.size());
        assertEquals(time - 30 * 60 * 1000, notices.get(0).triggerAtTime);
        AlarmTests.alarmManager().fireAlarm(notices.get(0));
        idle();

        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // The notice is looked up under the alarm's id as notification id.
        Notification upcoming = shadowOf(notifications).getNotification(alarm.getAlarmId());
        assertNotNull(upcoming);
        assertEquals(context().getString(R.string.upcoming_alarm), upcoming.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context().getString(R.string.alarm_abort), upcoming.actions[0].title.toString());

        // Sending the abort action must cancel the notice, switch the alarm off and leave nothing
        // armed with AlarmReceiver.
        upcoming.actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(notifications).getNotification(alarm.getAlarmId()));
        assertEquals(0, new AlarmValuesHolder(alarm.getAlarmId()).getAlarmActive());
        assertTrue(AlarmTests.scheduledFor(AlarmReceiver.class).isEmpty());
    }

    @Test
    public void setAlarmFromAnotherAppStoresAndArmsItOnTheGivenDays() {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, 18)
            .putExtra(AlarmClock.EXTRA_MINUTES, 15)
            .putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<>(Arrays.asList(Calendar.SATURDAY, Calendar.SUNDAY)));
        // Checks that the intent resolves to SetalarmActivity through the manifest, as another
        // app's request would.
        ResolveInfo handler = context().getPackageManager().resolveActivity(intent, 0);
        assertEquals(SetalarmActivity.class.getName(), handler.activityInfo.name);

        SetalarmActivity activity = Robolectric.buildActivity(SetalarmActivity.class, intent).setup().get();
        idle();

        // The activity stores the alarm and finishes without waiting for input.
        assertTrue(activity.isFinishing());
        List<AlarmValuesHolder> stored = AlarmTests.storedAlarms();
        assertEquals(1, stored.size());
        assertEquals("6,7", stored.get(0).getAlarmRepeat());
        long expected = AlarmTests.nextAt(18, 15, Calendar.SATURDAY, Calendar.SUNDAY);
        assertEquals(expected, stored.get(0).getAlarmTime());
        assertEquals(expected, AlarmTests.scheduledFor(AlarmReceiver.class).get(0).triggerAtTime);
    }

    @Test
    public void afterBootTheActiveAlarmsAreArmedAgainForTheirNextTime() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(AlarmTests.nextAt(6, 0));
        // Two days before the next 06:00, so the stored time is in the past and must be moved
        // forward.
        yesterday.add(Calendar.DAY_OF_MONTH, -2);
        AlarmValuesHolder daily = alarmAt(yesterday.getTimeInMillis(), "1,2,3,4,5,6,7");
        // Written straight to the database with nothing armed, so only the boot handling can arm
        // it.
        AlarmDatabase.insertAlarm(daily);
        AlarmValuesHolder off = alarmAt(AlarmTests.nextAt(8, 0), null);
        off.setAlarmActive(0);
        AlarmDatabase.insertAlarm(off);

        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        CountDownLatch done = new CountDownLatch(1);
        // Waits up to 30 s for a task posted on AsyncHandler after the boot broadcast was handled;
        // the test relies on it running after the boot work.
        AsyncHandler.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> armed = AlarmTests.scheduledFor(AlarmReceiver.class);
        // Only the active daily alarm is armed, at the next 06:00; the inactive one is skipped,
        // and the stored time is updated to match.
        assertEquals(1, armed.size());
        long expected = AlarmTests.nextAt(6, 0);
        assertEquals(expected, armed.get(0).triggerAtTime);
        assertEquals(expected, AlarmTests.storedAlarms().get(0).getAlarmTime());
    }

    @Test
    public void widgetShowsTheNextAlarm() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        int widget = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock_widget);
        TextView next = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetAlarmTxt);
        // With no alarm stored the widget shows an empty text.
        assertEquals("", next.getText().toString());

        long time = AlarmTests.nextAt(5, 40);
        AlarmHandler.createNewAlarm(context(), alarmAt(time, null));
        idle();

        next = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetAlarmTxt);
        String shown = new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(time);
        // The widget shows weekday abbreviation and time with the first letter upper-cased, e.g.
        // "mon 05:40" becomes "Mon 05:40".
        assertEquals(shown.substring(0, 1).toUpperCase() + shown.substring(1), next.getText().toString());
    }
}
