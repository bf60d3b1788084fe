/*
 * Robolectric tests for the quick alarms reached from the main screen's floating action button.
 * The first test opens the FAB menu and checks its five labels. It then triggers an alarm entry
 * and the timer entry and reads the results from the AlarmManager shadow, the alarm list, the
 * started services and the stored preferences. The second test edits a label in
 * QuickAlarmsSettings and checks that a newly built main screen shows it. Each click is followed
 * by idle() so the UI settles before it is read.
 */
package se.evnotor.jp.alarmclock.ui.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.findView;
import static se.evnotor.jp.alarmclock.ViewActions.idle;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.services.TimerService;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.QuickAlarmsSettings;

/**
 * J8: the FAB menu offers the quick alarms from the database; one sets an alarm in N minutes, the
 * timer entry starts the timer, and a label edited in the quick alarm settings shows in the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAlarmsTest {

    /**
     * The label views of the five menu entries, in the order fab1 to fab5.
     */
    private static final int[] FAB_TEXTS = {R.id.fabText1, R.id.fabText2, R.id.fabText3, R.id.fabText4, R.id.fabText5};

    @Before
    public void introSeen() {
        // The system's alarm sounds can be opened, as on a device
        Sounds.playable();
        // The intro is marked seen so that AlarmsActivity2 shows the main screen rather than the
        // intro.
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
    }

    @Test
    public void quickAlarmAndQuickTimer() {
        AlarmsActivity2 activity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        idle();
        // Clicking the main FAB opens the menu of quick entries.
        activity.findViewById(R.id.fab).performClick();
        idle();
        // The seeded names in menu order: the first entry is the 10-minute nap and the second the
        // 30-minute nap.
        int[] names = {R.string.nav_10_minutes_nap, R.string.nav_30_minutes_nap, R.string.nav_1_hour_nap,
                R.string.nav_4_hour_nap, R.string.nav_8_hours_sleep};
        for (int i = 0; i < FAB_TEXTS.length; i++) {
            TextView label = activity.findViewById(FAB_TEXTS[i]);
            // Visibility is checked on each label's parent, the container the menu shows.
            assertEquals(View.VISIBLE, ((View) label.getParent()).getVisibility());
            assertEquals(activity.getString(names[i]), label.getText().toString());
        }

        // "30 minutes nap": an alarm in 30 minutes, scheduled and shown in the list
        long expected = System.currentTimeMillis() + 30 * 60 * 1000;
        activity.findViewById(R.id.fab2).performClick();
        idle();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The scheduled PendingIntent targets AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // expected is 30 × 60 × 1000 = 1,800,000 ms ahead and was taken before the click, so a
        // 5000 ms tolerance absorbs the time spent.
        assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - expected) < 5000);
        RecyclerView list = activity.findViewById(R.id.alarms_overview_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView time = list.getChildAt(0).findViewById(R.id.alarm_clock_text);
        // The card shows the trigger time formatted as HH:mm.
        assertEquals(DateFormat.longToHHmm(alarms.get(0).getTriggerAtMs()), time.getText().toString());

        // "10 minutes nap" is a timer: it starts the timer service with 10 minutes left
        activity.findViewById(R.id.fab).performClick();
        // The menu is opened again before fab1 is picked.
        activity.findViewById(R.id.fab1).performClick();
        idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
        // 10 × 60 × 1000 = 600,000 ms is stored as the timer's remaining time, and the running
        // flag is set.
        assertEquals(10 * 60 * 1000L, DataModel.getDataModel().getPreferences().getLong("timer_millis_left", 0));
        assertTrue(DataModel.getDataModel().getPreferences().getBoolean("timer_running", false));

        // Only one timer at a time
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab1).performClick();
        idle();
        assertEquals("Timer already running", ShadowToast.getTextOfLatestToast());
        // The first timer's service intent was already taken by the earlier read, so any new start
        // would show here; null means none was made.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void editedLabelShowsInMenu() {
        // Position 1 in the settings list is the quick alarm shown in the menu's second slot.
        QuickAlarmsSettings settings = Robolectric.buildActivity(QuickAlarmsSettings.class).setup().get();
        idle();
        RecyclerView rows = settings.findViewById(R.id.quick_alarm_settings_recyclerview);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findView(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("Power nap");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The list is looked up again and the holder at position 1 is read anew after the save.
        rows = settings.findViewById(R.id.quick_alarm_settings_recyclerview);
        TextView label = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.custom_text_1);
        assertEquals("Power nap", label.getText().toString());

        AlarmsActivity2 activity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        // The label is read right after setup with no idle, so the menu texts are filled while the
        // activity is created.
        assertEquals("Power nap", ((TextView) activity.findViewById(R.id.fabText2)).getText().toString());
    }
}
