package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.services.AlarmService;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.ui.AlarmActivity;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

/**
 * J14: an alarm with the MQTT puzzle rings on a fresh install and a message on the default
 * dismiss topic dismisses it; the dismissal is published and the MQTT service then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class DismissOverMqttTest {

    @Test
    public void messageOnDismissTopicDismissesRingingAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MqttBroker.configureApp("j14/");
        try (MqttBroker broker = new MqttBroker(); AndroidServices android = new AndroidServices()) {
            // Past the intro, the home screen applies its one-off changes
            DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
            Robolectric.buildActivity(AlarmsActivity2.class).setup();
            // An alarm with the MQTT puzzle and the default events, as the alarm editor saves it
            AlarmValuesHolder alarm = new AlarmValuesHolder();
            alarm.setAlarmTime(System.currentTimeMillis() + 3_600_000);
            alarm.setAlarmPuzzle(3);
            AlarmHandler.createNewAlarm(context, alarm);
            MqttSettingsHandler.addDefaultEventsToAlarm(alarm);

            // It rings: AlarmManager fires, the service rings and shows the alarm screen
            for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                if (scheduled.getAlarmClockInfo() != null) {
                    scheduled.operation.send();
                }
            }
            assertTrue(android.runUntil(() -> android.running(MqttForegroundService.class) != null, 5000));
            Notification ringing = shadowOf(android.running(AlarmService.class)).getLastForegroundNotification();
            ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class,
                    shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup();

            // A message on the dismiss topic, sent until the service has subscribed
            assertTrue(android.publishUntil(broker, "j14/dismiss_current_alarm", "off", () -> screen.get().isFinishing()));
            assertEquals("alarm", broker.await("j14/alarm", 10000));
            assertTrue(android.runUntil(() -> android.running(AlarmService.class) == null
                    && android.running(MqttForegroundService.class) == null, 5000));
        }
    }
}
