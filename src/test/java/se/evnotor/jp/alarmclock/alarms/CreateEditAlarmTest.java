/*
 * Drives the alarm editor through Robolectric as a user would and checks what ends up in the alarm
 * table and in the shadow AlarmManager. The first test opens the editor from the list's FAB, sets
 * the time through the picker dialog and the weekdays through their checkboxes, and adds the
 * alarm. It then reopens the same alarm from its card and saves new values. The helpers pickTime,
 * clickDays and assertArmedAt carry those steps, and expected ring times come from
 * AlarmTests.nextAt, so the assertions hold on whatever day the tests run. A second test recreates
 * the editor mid-edit, and a third binds one settings row of each view type.
 */
package se.evnotor.jp.alarmclock.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.idle;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.adapter.AddAlarmSettingsAdapter;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.NewAddAlarmActivity;

/** J3: an alarm made and changed in the editor is stored and armed for its next repeat day. */
@RunWith(RobolectricTestRunner.class)
public class CreateEditAlarmTest {

    /**
     * Both halves compare three things against the same nextAt value: the stored alarm time, the
     * AlarmManager trigger time and the AlarmClockInfo time.
     */
    @Test
    public void alarmCreatedFromTheFabAndEditedFromItsCardIsStoredAndArmed() {
        Sounds.playable();
        // The preference is set before the activity is built, because setup() runs onCreate
        // through onResume at once.
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        ActivityController<AlarmsActivity2> listController = Robolectric.buildActivity(AlarmsActivity2.class).setup();
        AlarmsActivity2 list = listController.get();
        idle();

        // New alarm: FAB, time picker 06:45, Monday, Wednesday and Friday, then "add"
        list.findViewById(R.id.fab_add_alarm).performClick();
        // getNextStartedActivity returns the Intent the FAB click recorded, and ViewActions.start
        // turns it into a running NewAddAlarmActivity.
        NewAddAlarmActivity editor = ViewActions.start(shadowOf(list).getNextStartedActivity(), NewAddAlarmActivity.class).get();
        // When adding, the picker is already the latest dialog without any click. In the edit
        // below, the time row has to be clicked first.
        pickTime(6, 45);
        // Box ids 1, 3 and 5 are Monday, Wednesday and Friday, which is why the stored repeat is
        // expected to read "1,3,5".
        clickDays(editor, 1, 3, 5);
        // The toast count is read just before the add, so toasts from earlier steps are not
        // counted.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(editor).clickMenuItem(R.id.action_add_alarm);
        idle();
        assertEquals("one toast tells when it rings", toasts + 1, ShadowToast.shownToastCount());

        List<AlarmValuesHolder> stored = AlarmTests.storedAlarms();
        assertEquals(1, stored.size());
        assertEquals("1,3,5", stored.get(0).getAlarmRepeat());
        assertEquals(1, stored.get(0).getAlarmActive());
        // Example: if the test runs on a Thursday at 10:00, then 06:45 that day has passed and
        // Thursday is not in the set, so nextAt steps forward to Friday 06:45.
        long expected = AlarmTests.nextAt(6, 45, Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY);
        assertEquals(expected, stored.get(0).getAlarmTime());
        assertArmedAt(expected);

        // Edit from the card: 21:10 on Sundays only, then "save"
        listController.pause().resume();
        idle();
        RecyclerView cards = list.findViewById(R.id.alarms_overview_recycler);
        ViewActions.row(cards, 0).performClick();
        editor = ViewActions.start(shadowOf(list).getNextStartedActivity(), NewAddAlarmActivity.class).get();
        // In edit mode the time picker opens only after the time row is clicked.
        editor.findViewById(R.id.alarm_open_time).performClick();
        pickTime(21, 10);
        // Each click toggles a box, so 1, 3 and 5 are unticked again and 7 ticks Sunday, leaving
        // the repeat "7".
        clickDays(editor, 1, 3, 5, 7);
        shadowOf(editor).clickMenuItem(R.id.action_save_alarm);
        idle();

        stored = AlarmTests.storedAlarms();
        assertEquals(1, stored.size());
        assertEquals("7", stored.get(0).getAlarmRepeat());
        expected = AlarmTests.nextAt(21, 10, Calendar.SUNDAY);
        assertEquals(expected, stored.get(0).getAlarmTime());
        assertArmedAt(expected);
    }

    /**
     * recreate destroys and rebuilds the editor as a rotation would. The picked time and Tuesday
     * must survive it, and the add must still store exactly one alarm.
     */
    @Test
    public void turningTheScreenWhileAddingKeepsTheOneNewAlarm() {
        Sounds.playable();
        ActivityController<NewAddAlarmActivity> editor = Robolectric.buildActivity(NewAddAlarmActivity.class).setup();
        idle();
        pickTime(9, 5);
        clickDays(editor.get(), 2);

        editor.recreate();
        idle();
        shadowOf(editor.get()).clickMenuItem(R.id.action_add_alarm);
        idle();

        List<AlarmValuesHolder> stored = AlarmTests.storedAlarms();
        assertEquals(1, stored.size());
        assertEquals("2", stored.get(0).getAlarmRepeat());
        assertEquals(AlarmTests.nextAt(9, 5, Calendar.TUESDAY), stored.get(0).getAlarmTime());
    }

    /**
     * Works on whatever dialog ShadowDialog saw last, so it must be called right after the picker
     * has opened.
     */
    private static void pickTime(int hour, int minute) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker timePicker = ViewActions.findView(picker.getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Weekday boxes have the ids 1 (Monday) .. 7 (Sunday). */
    private static void clickDays(NewAddAlarmActivity editor, int... days) {
        // A click on a day that is already ticked unticks it, so the same call both sets and
        // clears days.
        for (int day : days) {
            ((CheckBox) editor.findViewById(R.id.weekdays_container).findViewById(day)).performClick();
        }
    }

    /**
     * Exactly one alarm may target AlarmReceiver. Both its trigger time and its AlarmClockInfo
     * time must equal the expected instant.
     */
    private static void assertArmedAt(long time) {
        List<ShadowAlarmManager.ScheduledAlarm> armed = AlarmTests.scheduledFor(AlarmReceiver.class);
        assertEquals(1, armed.size());
        assertEquals(time, armed.get(0).triggerAtTime);
        assertEquals(time, armed.get(0).getAlarmClockInfo().getTriggerTime());
    }

    /**
     * The three labels are paired position by position with the three row types. Each bound row
     * must contain the view id of its type; for example, position 1 has the checkbox type and must
     * contain default_item_checkbox.
     */
    @Test
    public void settingsRowsGetTheLayoutOfTheirType() {
        AddAlarmSettingsAdapter adapter = new AddAlarmSettingsAdapter(AlarmTests.context());
        adapter.setData(List.<Object>of("Sound", "Vibrate", "Volume"), List.of(AddAlarmSettingsAdapter.ADAPTER_ONE_ROW_TYPE,
            AddAlarmSettingsAdapter.ADAPTER_CHECKBOX_TYPE, AddAlarmSettingsAdapter.ADAPTER_SEEKBAR_TYPE));
        FrameLayout parent = new FrameLayout(AlarmTests.context());
        int[] shown = {R.id.custom_text_1, R.id.default_item_checkbox, R.id.default_item_seekbar};
        for (int i = 0; i < shown.length; i++) {
            // The view type is read back from the adapter, so the type mapping set by setData is
            // checked along with the layout.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            assertNotNull(holder.itemView.findViewById(shown[i]));
        }
    }
}
