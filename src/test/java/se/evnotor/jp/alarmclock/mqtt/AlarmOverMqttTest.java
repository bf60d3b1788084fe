package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.ui.AlarmOverMqttActivity;

/**
 * J17: subscriptions added and edited in "Alarms over MQTT" ring their alarm when a message
 * arrives on their topic, also when added while the MQTT service already runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmOverMqttTest {

    @Test
    public void messageOnSubscriptionRingsItsAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MqttBroker.configureApp("j17/");
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmTime(System.currentTimeMillis() + 3_600_000);
        AlarmHandler.createNewAlarm(context, alarm);
        try (MqttBroker broker = new MqttBroker(); AndroidServices android = new AndroidServices()) {
            ActivityController<AlarmOverMqttActivity> screen = Robolectric.buildActivity(AlarmOverMqttActivity.class).setup();

            // Add: the service starts and rings the alarm for a message on the topic
            screen.get().findViewById(R.id.subscription_add_fab).performClick();
            save("Wake", "j17/wake");
            assertTrue(android.alarmRingsOn(broker, "j17/wake"));

            // Edit the topic: the new one rings
            RecyclerView list = screen.get().findViewById(R.id.subs_recyclerview);
            android.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 1000);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            save("Wake", "j17/wake2");
            assertTrue(android.alarmRingsOn(broker, "j17/wake2"));

            // Add a second one while the service runs
            screen.get().findViewById(R.id.subscription_add_fab).performClick();
            save("Other", "j17/other");
            assertTrue(android.alarmRingsOn(broker, "j17/other"));
        }
    }

    /** Fills in the shown subscription dialog and saves it. */
    private static void save(String title, String topic) {
        ViewActions.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.subscribe_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.subscribe_topic)).setText(topic);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
