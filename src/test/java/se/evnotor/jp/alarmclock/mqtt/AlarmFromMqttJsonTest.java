/*
 * Runs the MQTT alarm flow against an in-process broker and the app's Android services. A saved
 * probe subscription starts the MQTT service. A JSON message on the default add-alarm topic then
 * creates an alarm, schedules it and stores its MQTT event. A second message with a boolean time
 * creates nothing but leaves a notification and an error log. The order matters: the probe is
 * awaited first, so the alarm message is published only once the service is known to be listening.
 */
package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;

/**
 * J18: while the MQTT service runs, a JSON message on the add-alarm topic creates an alarm with its
 * MQTT events, and a message with a wrong value is logged and shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmFromMqttJsonTest {

    @Test
    public void jsonOnAddAlarmTopicCreatesAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MqttBroker.configureApp("j18/");
        // The default add-alarm topic must match the topic the messages below are published to.
        DataModel.getDataModel().setDefaultAddAlarmTopic("j18/set/");
        // The device has a default alarm sound
        Sounds.playable();
        // Both resources are closed when the test ends, whatever the outcome, in reverse order of
        // creation.
        try (MqttBroker broker = new MqttBroker(); AndroidServices android = new AndroidServices()) {
            // A saved subscription starts the service; its topic shows when the service listens
            SubscriptionModel probe = new SubscriptionModel();
            probe.setTopic("j18/probe");
            probe.setIncomeType(SubscriptionModel.MQTT_INCOMING_TYPE_ONE_SHOT);
            probe.save();
            // The last message time turns nonzero only once the service has received a message on
            // the probe topic.
            assertTrue(android.publishUntil(broker, "j18/probe", "?",
                    () -> SubscriptionsDatabase.getSubscription("j18/probe").getLastMsgMillis() != 0));

            broker.publish("j18/set/", "{\"identifier\":\"home\",\"time\":\"07:30\",\"title\":\"From MQTT\","
                    + "\"days\":\"1000001\",\"active\":1,\"mqtt_topics\":{\"dismiss\":{\"topic\":\"done\",\"msg\":\"bye\"}}}");
            // The alarm is saved, then its events
            assertTrue(android.runUntil(() -> AlarmsMqttSettingsDatabase.getAllEvents() != null, 5000));
            Cursor row = AlarmDatabase.getAllAlarms();
            AlarmValuesHolder alarm = new AlarmValuesHolder(row);
            row.close();
            assertEquals("From MQTT", alarm.getAlarmTitle());
            // The days string "1000001" becomes the repeat "1,7", the positions of its two set
            // characters.
            assertEquals("1,7", alarm.getAlarmRepeat());
            // The created alarm is also handed to AlarmManager as the next alarm clock, at the
            // alarm's own time.
            assertEquals(alarm.getAlarmTime(), ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime());
            Cursor event = AlarmsMqttSettingsDatabase.getAllEvents();
            // The event row refers to the alarm just read and keeps the dismiss topic "done" from
            // the message's mqtt_topics.
            assertEquals(alarm.getAlarmId(), event.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ALARM_ID_INDEX));
            assertEquals("done", event.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TOPIC_INDEX));
            event.close();

            // A wrong value type: nothing is created, the error is logged and notified
            broker.publish("j18/set/", "{\"identifier\":\"home\",\"time\":true}");
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(android.runUntil(() -> shadowOf(notifications).getNotification(120) != null, 5000));
            // The notification text is the field name followed by the message saying it must be a
            // string or an integer.
            assertEquals("time " + context.getString(R.string.log_incoming_be_string_or_integer),
                    shadowOf(notifications).getNotification(120).extras.getString(Notification.EXTRA_TEXT));
            Cursor errors = LogDatabase.getLogs(LogDatabase.LOG_LEVEL_ERROR);
            // Only the newest error row is checked, because earlier logs may also be present.
            errors.moveToLast();
            assertEquals(context.getString(R.string.log_json_value_wrong) + " (time)", errors.getString(LogDatabase.TITLE_INDEX));
            errors.close();
            // The only row is the alarm from the first message, so the bad message added none.
            assertEquals(1, AlarmDatabase.numberOfRows());
        }
    }
}
