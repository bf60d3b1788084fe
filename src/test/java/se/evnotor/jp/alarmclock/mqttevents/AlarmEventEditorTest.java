/*
 * Exercises MQTT events in the alarm editor. Each editor test first confirms the time picker that
 * NewAddAlarmActivity opens, which creates the alarm, then opens the add-event dialog and fills it
 * through ViewActions helpers. The first test presses the test button and has AndroidServices
 * deliver the publish. It reads the payload from the broker under the j4/ prefix, then saves and
 * checks the database row and the event list. The second test checks that an empty topic or empty
 * minutes shows a toast and keeps the dialog with its values. The third binds one view holder to
 * two events in turn and checks that fields are hidden and shown again.
 */
package se.evnotor.jp.alarmclock.mqttevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evnotor.jp.alarmclock.ViewActions.dialog;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.ViewActions.row;
import static se.evnotor.jp.alarmclock.ViewActions.select;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.adapter.AlarmEventsAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.ui.NewAddAlarmActivity;

/**
 * J4: in the alarm editor the user adds an MQTT event, tests it (published at once on the broker)
 * and saves it (stored for the alarm and listed).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmEventEditorTest {
    private MqttBroker mBroker;
    /**
     * Closed in tearDown, together with the broker, after every test.
     */
    private final AndroidServices mServices = new AndroidServices();

    @Before
    public void setUp() throws Exception {
        mBroker = new MqttBroker();
        // Events are published under the j4/ prefix, so lamp/on arrives on the broker as
        // j4/lamp/on.
        MqttBroker.configureApp("j4/");
        Sounds.playable();
    }

    @After
    public void tearDown() throws Exception {
        mServices.close();
        mBroker.close();
    }

    @Test
    public void addTestAndSaveAnEvent() throws Exception {
        NewAddAlarmActivity activity = Robolectric.buildActivity(NewAddAlarmActivity.class).setup().get();
        // A new alarm opens the time picker; OK creates the alarm
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The alarm id is parsed from the label, after removing the "Alarm ID: " prefix.
        int alarmId = Integer.parseInt(((TextView) activity.findViewById(R.id.add_alarm_id)).getText().toString().replace("Alarm ID: ", ""));

        activity.findViewById(R.id.add_alarm_add_event).performClick();
        idle();
        View dialog = dialog(activity);
        select(dialog.findViewById(R.id.new_event_title_spinner), "Before alarm");
        ((TextView) dialog.findViewById(R.id.new_event_topic)).setText("lamp/on");
        ((TextView) dialog.findViewById(R.id.add_event_payload)).setText("bright");
        ((TextView) dialog.findViewById(R.id.add_event_minutes)).setText("15");
        select(dialog.findViewById(R.id.spinner_qos), "1");

        dialog.findViewById(R.id.dialog_test_mqtt).performClick();
        // The test button does not put the message on the broker alone; deliver lets it go out
        // before the broker is awaited for up to 5 seconds.
        mServices.deliver();
        assertEquals("bright", mBroker.await("j4/lamp/on", 5000));

        dialog.findViewById(R.id.dialog_save).performClick();
        idle();
        // "Before alarm" is stored as type 3. Columns 3 to 6 hold topic, payload, minutes and QoS,
        // and the topic is stored without the j4/ prefix.
        Cursor saved = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, 3);
        assertEquals("lamp/on", saved.getString(3));
        assertEquals("bright", saved.getString(4));
        assertEquals("15", saved.getString(5));
        assertEquals(1, saved.getInt(6));
        // The list shows each topic with the prefix, so the topic texts of all rows are joined
        // with ';' and searched for j4/lamp/on.
        RecyclerView list = activity.findViewById(R.id.alarm_mqtt_event_recyclerview);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.append(((TextView) row(list, i).findViewById(R.id.add_alarm_mqtt_topic)).getText()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains("j4/lamp/on"));
    }

    @Test
    public void saveWithAMissingValueKeepsTheDialogAndItsValues() {
        NewAddAlarmActivity activity = Robolectric.buildActivity(NewAddAlarmActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.add_alarm_add_event).performClick();
        idle();
        View dialog = dialog(activity);
        select(dialog.findViewById(R.id.new_event_title_spinner), "Before alarm");
        ((TextView) dialog.findViewById(R.id.new_event_topic)).setText("");
        ((TextView) dialog.findViewById(R.id.add_event_payload)).setText("bright");
        dialog.findViewById(R.id.dialog_save).performClick();
        idle();
        // Empty topic, then empty minutes: the dialog stays open with what was typed
        assertEquals("Topic cannot be empty", ShadowToast.getTextOfLatestToast());
        // Still attached to the window means the failed save did not dismiss the dialog.
        assertTrue(dialog.isAttachedToWindow());
        ((TextView) dialog.findViewById(R.id.new_event_topic)).setText("lamp/on");
        ((TextView) dialog.findViewById(R.id.add_event_minutes)).setText("");
        dialog.findViewById(R.id.dialog_save).performClick();
        idle();
        assertEquals("Minutes cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAttachedToWindow());
        // The dialog is looked up again, to show that the payload typed before both failed saves
        // is still in it.
        assertEquals("bright", ((TextView) dialog(activity).findViewById(R.id.add_event_payload)).getText().toString());
    }

    @Test
    public void aRecycledEventRowShowsTheFieldsOfItsNewType() {
        // The first event has type 3 with minutes and a payload; the second, named dismiss, sets
        // only its type.
        AlarmMqttEventHandler before = new AlarmMqttEventHandler();
        before.setMqttType(3);
        before.setMinutes("15");
        before.setPayload("bright");
        AlarmMqttEventHandler dismiss = new AlarmMqttEventHandler();
        dismiss.setMqttType(13);
        NewAddAlarmActivity activity = Robolectric.buildActivity(NewAddAlarmActivity.class).setup().get();
        AlarmEventsAdapter adapter = new AlarmEventsAdapter(activity, List.of(before, dismiss));
        RecyclerView parent = activity.findViewById(R.id.alarm_mqtt_event_recyclerview);
        // One holder, bound first to position 0 and then to position 1, acts as a recycled row.
        AlarmEventsAdapter.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // After the holder is bound to the dismiss event, the minutes field and its title are
        // hidden.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.add_alarm_mqtt_minutes).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.add_alarm_minutes_title).getVisibility());

        // Binding back to the first event must show the message and payload title again, so
        // binding has to set visibility both ways and not only hide.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.add_alarm_mqtt_message).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.add_alarm_mqtt_payload_title).getVisibility());
    }
}
