package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.widget.Spinner;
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
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.ui.AlarmOverMqttActivity;

/**
 * J17: subscriptions added and edited in "Alarms over MQTT" ring their alarm when a message
 * arrives on their topic, also when added while the MQTT service already runs; an edit keeps the
 * subscription's alarm and QoS.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmOverMqttTest {

    @Test
    public void messageOnSubscriptionRingsItsAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MqttBroker.configureApp("j17/");
        AlarmValuesHolder first = newAlarm(context);
        AlarmValuesHolder second = newAlarm(context);
        try (MqttBroker broker = new MqttBroker(); AndroidServices android = new AndroidServices()) {
            ActivityController<AlarmOverMqttActivity> screen = Robolectric.buildActivity(AlarmOverMqttActivity.class).setup();

            // Add one for the second alarm with QoS 1: the service starts and rings it for a message on the topic
            screen.get().findViewById(R.id.subscription_add_fab).performClick();
            ViewActions.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.subscribe_alarm_spinner)).setSelection(1);
            ((Spinner) dialog.findViewById(R.id.subscribe_qos_spinner)).setSelection(1);
            save("Wake", "j17/wake");
            assertEquals(second.getAlarmId(), android.alarmRingsOn(broker, "j17/wake"));

            // Edit only the topic: the new one rings the same alarm, and the row keeps its alarm and QoS
            RecyclerView list = screen.get().findViewById(R.id.subs_recyclerview);
            android.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 1000);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            save("Wake", "j17/wake2");
            Cursor row = SubscriptionsDatabase.getAllSubscriptions();
            SubscriptionModel saved = new SubscriptionModel(row);
            row.close();
            assertEquals(second.getAlarmId(), saved.getAlarmId());
            assertEquals(1, saved.getQos());
            assertEquals(second.getAlarmId(), android.alarmRingsOn(broker, "j17/wake2"));

            // Add a second one while the service runs: it starts on the first alarm
            screen.get().findViewById(R.id.subscription_add_fab).performClick();
            save("Other", "j17/other");
            assertEquals(first.getAlarmId(), android.alarmRingsOn(broker, "j17/other"));

            // Resumed again, the list keeps one divider and one swipe helper
            screen.pause().resume();
            assertEquals(2, list.getItemDecorationCount());
        }
    }

    @Test
    public void serviceInfoShowsAfterASaveUntilConfirmed() {
        Context context = RuntimeEnvironment.getApplication();
        newAlarm(context);
        String info = context.getString(R.string.mqtt_service_information);
        AlarmOverMqttActivity screen = Robolectric.buildActivity(AlarmOverMqttActivity.class).setup().get();
        screen.findViewById(R.id.subscription_add_fab).performClick();
        save("Info", "j17/info");
        ViewActions.idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ViewActions.texts(shown.getWindow().getDecorView()).contains(info));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewActions.idle();

        screen.findViewById(R.id.subscription_add_fab).performClick();
        save("Info 2", "j17/info2");
        ViewActions.idle();
        shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(ViewActions.texts(shown.getWindow().getDecorView()).contains(info));
    }

    private static AlarmValuesHolder newAlarm(Context context) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmTime(System.currentTimeMillis() + 3_600_000);
        AlarmHandler.createNewAlarm(context, alarm);
        return alarm;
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
