/*
 * Drives the stopwatch tab through clicks on its buttons and checks the shown time, the lap table,
 * the stopwatch notification and the topics published over MQTT. Time passes only when the main
 * looper is idled for whole seconds, so each expected display follows from adding up the idles
 * made while the stopwatch runs. Every step goes through open and click, which idle the looper and
 * call mServices.deliver so that a click's effects are in place before the next assertion. Each
 * call to open replaces mActivity, and the helpers always read views from the latest screen.
 */
package se.evnotor.jp.alarmclock.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService;

/** J20: the stopwatch tab and its StopwatchService. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Registered for StopwatchService in setUp and closed in tearDown; the MQTT test also reads
     * from it the topics published since its last takePublished call.
     */
    private final AndroidServices mServices = new AndroidServices();
    /**
     * The screen built by the most recent open; click, text and laps all look their views up here.
     */
    private AlarmsActivity2 mActivity;

    @Before
    public void setUp() {
        // Stored before any screen is built, so every test starts the activity with this
        // preference already true.
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        // Done in setUp so it is in place before open builds the first screen and the first click
        // reaches StopwatchService.
        mServices.bindable(StopwatchService.class);
    }

    @After
    public void tearDown() {
        // Paired with bindable in setUp; as an @After method it runs even when an assertion has
        // failed.
        mServices.close();
    }

    @Test
    public void startPauseResumeLapLeaveComeBackAndReset() throws Exception {
        open(new Intent(mContext, AlarmsActivity2.class));
        click(R.id.stopwatch_button_start);
        // Three seconds of looper time while running put the display at 00:03 plus hundredths,
        // hence the check for ":03.".
        idle(3);
        assertTrue(text(R.id.stopwatch_timer), text(R.id.stopwatch_timer).contains(":03."));
        click(R.id.stopwatch_button_lap);
        click(R.id.stopwatch_button_pause);
        // Captured at the pause; the five idle seconds that follow must leave it unchanged.
        String paused = text(R.id.stopwatch_timer);
        idle(5);
        assertEquals(paused, text(R.id.stopwatch_timer));
        click(R.id.stopwatch_button_start);
        idle(2);
        // Resumed from 3 s and idled 2 s more gives 5 s; the five paused seconds do not count.
        assertTrue(text(R.id.stopwatch_timer), text(R.id.stopwatch_timer).contains(":05."));
        click(R.id.stopwatch_button_lap);
        // One lap taken at 3 s and one at 5 s give two rows below the header.
        assertEquals(2, laps());

        // Left running, its notification brings the stopwatch tab back with the laps
        mActivity.findViewById(R.id.navigation_home).performClick();
        // Ten more seconds on another tab bring the running total to 5 + 10 = 15 s.
        idle(10);
        // The notification with id 1041 is reopened through its content intent as a fresh screen,
        // so the time and the two laps checked next come from a newly built activity.
        Notification notification = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1041);
        open(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(text(R.id.stopwatch_timer), text(R.id.stopwatch_timer).contains(":15."));
        assertEquals(2, laps());

        click(R.id.stopwatch_button_pause);
        // click asserts that the reset button is shown, and this test pauses first; reset then
        // zeroes the display and hides both the lap table and the lap button.
        click(R.id.stopwatch_button_reset);
        assertEquals("00:00.00", text(R.id.stopwatch_timer));
        assertEquals(View.GONE, mActivity.findViewById(R.id.stopwatch_laps_layout).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.stopwatch_button_lap).getVisibility());
    }

    @Test
    public void stateChangesArePublishedOnTheTopicsSetInTheDialogUnlessSkipped() throws Exception {
        try (MqttBroker broker = new MqttBroker()) {
            // The nanosecond clock makes the prefix unique, so the topics awaited below belong to
            // this run only.
            String prefix = "stopwatch" + System.nanoTime() + "/";
            MqttBroker.configureApp(prefix);
            open(new Intent(mContext, AlarmsActivity2.class));

            // The settings dialog shows the topic of each event and saves the one edited
            click(R.id.stopwatch_settings_button);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The container holds one text field per event, found by the handler's id constant;
            // the started field shows its default topic before it is edited.
            TextInputLayout started = dialog.findViewById(R.id.stopwatch_settings_container).findViewById(MqttSettingsHandler.STOPWATCH_MQTT_STARTED);
            assertEquals("stopwatch_started", started.getEditText().getText().toString());
            started.getEditText().setText("watch/started");
            dialog.findViewById(R.id.dialog_save).performClick();
            // Idled so that the save has completed before the stored topic is read back.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("watch/started", MqttSettingsHandler.getStopwatchTopic(MqttSettingsHandler.STOPWATCH_MQTT_STARTED));

            click(R.id.stopwatch_button_start);
            idle(2);
            click(R.id.stopwatch_button_lap);
            click(R.id.stopwatch_button_pause);
            click(R.id.stopwatch_button_start);
            click(R.id.stopwatch_button_pause);
            click(R.id.stopwatch_button_reset);
            // Only the edited started topic differs; lap, pause, resume, the second pause and
            // reset keep their default topics, in the order of the clicks.
            assertEquals(Arrays.asList("watch/started", "stopwatch_lap", "stopwatch_paused", "stopwatch_resumed",
                    "stopwatch_paused", "stopwatch_reset"), mServices.takePublished());
            // The lap came two idle seconds after the start, so it carries one lap and a
            // last_lap_time of 2000 ms within 100 ms, with state_id 3.
            JSONObject lap = new JSONObject(broker.await(prefix + "stopwatch_lap", 10_000));
            assertEquals(3, lap.getInt("state_id"));
            assertEquals(1, lap.getInt("laps"));
            assertEquals(2000, lap.getLong("last_lap_time"), 100.0);
            // Start, resume and reset carry state_id 1, 4 and 0 respectively.
            assertEquals(1, new JSONObject(broker.await(prefix + "watch/started", 10_000)).getInt("state_id"));
            assertEquals(4, new JSONObject(broker.await(prefix + "stopwatch_resumed", 10_000)).getInt("state_id"));
            assertEquals(0, new JSONObject(broker.await(prefix + "stopwatch_reset", 10_000)).getInt("state_id"));

            // The skip box stops publishing
            click(R.id.stopwatch_enable_mqtt_checkbox);
            click(R.id.stopwatch_button_start);
            click(R.id.stopwatch_button_pause);
            // Once the box is ticked, a start followed by a pause publishes nothing at all.
            assertEquals(Arrays.asList(), mServices.takePublished());
        }
    }

    /** Starts the main screen with the intent; one without an action opens on the alarms tab, so the stopwatch tab is tapped. */
    private ActivityController<AlarmsActivity2> open(Intent intent) throws Exception {
        // Read before the screen is built; an intent that has an action, such as the
        // notification's, reaches the stopwatch tab without the tap.
        boolean tapTab = intent.getAction() == null;
        ActivityController<AlarmsActivity2> controller = Robolectric.buildActivity(AlarmsActivity2.class, intent).setup();
        mActivity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (tapTab) {
            mActivity.findViewById(R.id.navigation_stopwatch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Called after the tab is shown so that the screen's connection to the service is in place
        // before the first click.
        mServices.deliver();
        return controller;
    }

    private void click(int id) throws Exception {
        View view = mActivity.findViewById(id);
        // A failure names the view by its resource entry, which catches a button that the current
        // state hides before the click is attempted.
        assertEquals("shown: " + mActivity.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        view.performClick();
        // The looper is idled before and after deliver, so work posted by the click and work
        // posted while delivering both finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        mServices.deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Rows of the lap table below its header. */
    private int laps() {
        TableLayout table = mActivity.findViewById(R.id.stopwatch_laps_layout);
        // The table's first child is its header row; a hidden table counts as zero laps whatever
        // children it still has.
        return table.getVisibility() == View.VISIBLE ? table.getChildCount() - 1 : 0;
    }
}
