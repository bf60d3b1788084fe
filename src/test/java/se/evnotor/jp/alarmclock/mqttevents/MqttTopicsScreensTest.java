/*
 * Drives the MQTT settings screens for defaults under Robolectric and checks what they store. One
 * test sets the topic prefix and default events in the settings dialog, then edits the default
 * before-alarm event on the alarm topics screen and reads the stored row back. Another checks that
 * each new alarm gets its own rows from the default events. The timer tests publish a test message
 * to an in-test broker, save the timer event, and check that its editor dialog is rebuilt after a
 * rotation.
 */
package se.evnotor.jp.alarmclock.mqttevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.dialog;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.ViewActions.row;
import static se.evnotor.jp.alarmclock.ViewActions.select;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.ui.MqttAlarmTopicsSettings;
import se.evnotor.jp.alarmclock.ui.MqttSettingsActivity;
import se.evnotor.jp.alarmclock.ui.MqttTimerTopicsSettings;

/**
 * The MQTT settings screens for defaults: the prefix and default events dialog, the default topic
 * of each alarm event type, and the topic of each timer event.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTopicsScreensTest {

    @Test
    public void defaultsDialogAndDefaultTopicsAreSaved() throws Exception {
        // A prefix the dialog must replace.
        MqttBroker.configureApp("old/");
        MqttSettingsActivity settings = Robolectric.buildActivity(MqttSettingsActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.mqtt_settings_recyclerview);
        // Row 2 of the settings list opens the dialog with the prefix and default alarm events.
        row(rows, 2).performClick();
        idle();
        View dialog = dialog(settings);
        ((TextView) dialog.findViewById(R.id.prefix_input)).setText("home/");
        ViewGroup defaults = dialog.findViewById(R.id.alarm_default_events_container);
        checkBoxLabelled(defaults, "Alarm dismissed").setChecked(false);
        // After these two changes only "Before alarm" is left checked, so the stored list becomes
        // "3".
        checkBoxLabelled(defaults, "Before alarm").setChecked(true);
        dialog.findViewById(R.id.dialog_save).performClick();
        idle();
        assertEquals("home/", DataModel.getDataModel().getMqttTopicPrefix());
        assertEquals("3", DataModel.getDataModel().getDefaultAlarmEvents());

        // Row 3 starts the alarm topics screen; the started intent is used to build it.
        row(rows, 3).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        MqttAlarmTopicsSettings topics = Robolectric.buildActivity(MqttAlarmTopicsSettings.class, next).setup().get();
        RecyclerView events = topics.findViewById(R.id.events_recycler_view);
        int before = -1;
        // Scans the rows for the "Before alarm" title and stops at the first match.
        for (int i = 0; i < events.getAdapter().getItemCount() && before < 0; i++) {
            if ("Before alarm".contentEquals(((TextView) row(events, i).findViewById(R.id.add_alarm_mqtt_title)).getText())) {
                before = i;
            }
        }
        row(events, before).performClick();
        idle();
        dialog = dialog(topics);
        // "Trigger time" is stored as value type 4, the same type that sends the alarm time as
        // HH:mm.
        select(dialog.findViewById(R.id.new_event_message_spinner), "Trigger time");
        ((TextView) dialog.findViewById(R.id.new_event_topic)).setText("wake/soon");
        ((TextView) dialog.findViewById(R.id.add_event_minutes)).setText("20");
        select(dialog.findViewById(R.id.spinner_qos), "2");
        dialog.findViewById(R.id.dialog_save).performClick();
        idle();
        // Row of default type 3; columns 2, 4, 5 and 7 hold topic, minutes, QoS and value type.
        Cursor row = MqttDefaultEventsDatabase.getDefaultType(3);
        assertEquals("wake/soon", row.getString(2));
        assertEquals("20", row.getString(4));
        assertEquals(2, row.getInt(5));
        assertEquals(4, row.getInt(7));
    }

    @Test
    public void everyNewAlarmGetsItsOwnDefaultEvents() {
        MqttBroker.configureApp("d/");
        Sounds.playable();
        // Default events types 0 and 3, so each new alarm should get exactly two event rows.
        DataModel.getDataModel().setDefaultAlarmEvents("0,3");
        Context context = RuntimeEnvironment.getApplication();
        int first = AlarmHandler.setFastAlarm(context, 30).getAlarmId();
        int second = AlarmHandler.setFastAlarm(context, 60).getAlarmId();
        for (int alarmId : new int[]{first, second}) {
            // Each alarm's type 0 topic (column 3) must equal the default topic (column 2 of the
            // defaults table), and the alarm must own two settings rows of its own.
            assertEquals(MqttDefaultEventsDatabase.getDefaultType(0).getString(2), AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, 0).getString(3));
            assertEquals(2, AlarmsMqttSettingsDatabase.getMqttSettingsForAlarm(alarmId).getCount());
        }
    }

    @Test
    public void timerTopicIsSavedAndTestPublished() throws Exception {
        // Both resources are closed when the test ends, whether it passes or fails.
        try (MqttBroker broker = new MqttBroker(); AndroidServices services = new AndroidServices()) {
            MqttBroker.configureApp("t/");
            MqttTimerTopicsSettings activity = Robolectric.buildActivity(MqttTimerTopicsSettings.class).setup().get();
            RecyclerView events = activity.findViewById(R.id.events_recycler_view);
            // Row 3 of the timer list is the event edited and checked below.
            row(events, 3).performClick();
            idle();
            View dialog = dialog(activity);
            ((TextView) dialog.findViewById(R.id.fragment_timer_event_topic)).setText("kitchen/timer");
            select(dialog.findViewById(R.id.new_event_message_spinner), "Custom");
            ((TextView) dialog.findViewById(R.id.fragment_timer_event_message)).setText("done");
            select(dialog.findViewById(R.id.fragment_timer_qos_spinner), "1");
            // The test button publishes straight away; services.deliver() sends it so the broker
            // receives it under the "t/" prefix.
            dialog.findViewById(R.id.dialog_test_mqtt).performClick();
            services.deliver();
            assertEquals("done", broker.await("t/kitchen/timer", 5000));

            // Save is separate from the test publish; only now is the event stored.
            dialog.findViewById(R.id.dialog_save).performClick();
            idle();
            assertEquals("kitchen/timer", MqttSettingsHandler.getTimerTopic(3));
            assertEquals("done", MqttSettingsHandler.getTimerMessage(3));
            // The "Custom" choice is stored as payload type 0.
            assertEquals(0, MqttSettingsHandler.getTimerPayloadType(3));
            assertEquals(1, MqttSettingsHandler.getTimerQos(3));
            // The list row shows the new message after saving.
            assertEquals("done", ((TextView) row(events, 3).findViewById(R.id.add_alarm_mqtt_message)).getText().toString());
        }
    }

    @Test
    public void timerEventEditorSurvivesARotation() {
        ActivityController<MqttTimerTopicsSettings> controller = Robolectric.buildActivity(MqttTimerTopicsSettings.class).setup();
        row(controller.get().findViewById(R.id.events_recycler_view), 3).performClick();
        idle();
        // The framework re-creates the shown editor; it opens on the same timer event
        controller.recreate();
        idle();
        View dialog = dialog(controller.get());
        // The rebuilt dialog must show the title of timer type 3, the row that was opened.
        assertEquals(MqttSettingsHandler.MQTT_TIMER_TYPES_MAP.get(3),
                ((TextView) dialog.findViewById(R.id.fragment_timer_event_title)).getText().toString());
    }

    /**
     * Each child of the container is a row whose first child is the check box and second its
     * label; throws if no label matches.
     */
    private static CheckBox checkBoxLabelled(ViewGroup rows, String label) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (label.contentEquals(((TextView) row.getChildAt(1)).getText())) {
                return (CheckBox) row.getChildAt(0);
            }
        }
        throw new AssertionError("No checkbox " + label);
    }
}
