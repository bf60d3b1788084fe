/*
 * Tests the timer tab on the main screen and the TimerService that takes over once the screen is
 * stopped with a timer running or paused. The picker values set the duration, starting schedules
 * an ELAPSED_REALTIME_WAKEUP alarm, and assertExpiry compares that alarm's trigger time with the
 * time left. Idling the main looper advances the clock, and with auto-scheduling on, the expiry
 * alarm fires during an idle once its time is reached. After the screen is stopped, the tests work
 * the timer through the actions and intents of notification 13, then reopen the screen from those
 * intents to stop a ringing timer. Topics published over MQTT are read back through mServices.
 */
package se.evnotor.jp.alarmclock.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.services.TimerService;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

/** J19: the timer tab, and TimerService once the app is left while the timer runs. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AndroidServices mServices = new AndroidServices();
    /**
     * Filled by the create listener in setUp with every MediaPlayer made during a test; the checks
     * take the last one as the ringing sound.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Shadow of the alarm manager, used to read the next scheduled expiry alarm or to confirm that
     * none is pending.
     */
    private ShadowAlarmManager mAlarms;
    /**
     * Controller of the latest screen opened, used to pause and stop it when a test leaves the
     * app.
     */
    private ActivityController<AlarmsActivity2> mApp;
    private AlarmsActivity2 mActivity;

    @Before
    public void setUp() {
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // With auto-scheduling on, alarms set through the alarm manager fire when the looper is
        // idled past their trigger time, which lets a timer expire inside idle.
        ShadowAlarmManager.setAutoSchedule(true);
        Sounds.playable();
        // Collects each player as it is created, so the test can later check whether the newest
        // one is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        mServices.close();
    }

    @Test
    public void setStartPauseAddAMinuteReset() {
        openTimerTab(new Intent(mContext, AlarmsActivity2.class));
        // 0 h 1 min 30 s gives 90 s.
        setPickers(0, 1, 30);
        click(R.id.timer_start_button);
        // Expires after 90 s on the elapsed-realtime clock
        assertExpiry(90_000);
        assertShown(R.id.timer_pause_button, R.id.timer_add_time, R.id.timer_text_view);

        // After 10 of the 90 seconds, 80 s are left when the pause lands.
        idle(10);
        click(R.id.timer_pause_button);
        assertShown(R.id.timer_start_button, R.id.timer_reset_button, R.id.timer_add_time);
        String paused = text(R.id.timer_text_view);
        // A hundred paused seconds, more than the 80 s left, must neither change the display nor
        // leave an expiry alarm pending.
        idle(100);
        assertEquals(paused, text(R.id.timer_text_view));
        assertNull("a paused timer does not ring", mAlarms.peekNextScheduledAlarm());

        click(R.id.timer_add_time);
        // Adding a minute to the 80 s left gives 140 s and also sets the timer running, which is
        // why the pause button shows again.
        assertExpiry(80_000 + 60_000);
        assertShown(R.id.timer_pause_button);

        click(R.id.timer_pause_button);
        // Reset is reached from the paused state; it brings back the time inputs and cancels the
        // expiry alarm.
        click(R.id.timer_reset_button);
        assertShown(R.id.timer_start_button, R.id.time_input_layout);
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void leftRunningTheServiceCountsDownRingsAndStops() throws Exception {
        openTimerTab(new Intent(mContext, AlarmsActivity2.class));
        // 30 s, of which 25 s are left when the screen is stopped five seconds later.
        setPickers(0, 0, 30);
        click(R.id.timer_start_button);
        idle(5);
        // Pausing and stopping the screen while the timer runs leaves it to the service; deliver
        // is run before the notification is read.
        mApp.pause().stop();
        mServices.deliver();

        // The notification counts down and pauses, resumes and adds a minute
        Notification notification = timerNotification();
        assertEquals("Pause", notification.actions[0].title.toString());
        // Action 0 toggles between pause and start; after ten paused seconds it reads Start and no
        // alarm is pending.
        notification.actions[0].actionIntent.send();
        idle(10);
        assertEquals("Start", timerNotification().actions[0].title.toString());
        assertNull("a paused timer does not ring", mAlarms.peekNextScheduledAlarm());
        // Action 1 adds a minute: 25 + 60 = 85 s, and the timer runs again, so one second later 84
        // s remain.
        timerNotification().actions[1].actionIntent.send();
        idle(1);
        assertEquals("Pause", timerNotification().actions[0].title.toString());
        assertExpiry(84_000);

        // At expiry the alarm finishes the service: the sound plays and the full-screen notification opens the timer tab
        idle(85);
        mServices.deliver();
        // The newest player is the ringing sound checked here.
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        assertTrue(player.isPlaying());
        Intent fullScreen = shadowOf(timerNotification().fullScreenIntent).getSavedIntent();
        // The full-screen intent has an action, so openTimerTab leaves the tab as the intent
        // opened it.
        ActivityController<AlarmsActivity2> ringing = openTimerTab(fullScreen);
        mServices.deliver();
        // Stopping the ringing timer ends TimerService, silences the player and removes
        // notification 13.
        click(R.id.timer_button_stop_alarm);
        mServices.deliver();
        assertNull(mServices.running(TimerService.class));
        assertFalse(player.isPlaying());
        assertNull(shadowOf(notifications()).getNotification(13));

        // and the app shows the timer ready to be set again; going back to the stopped alarm does not ring again
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // The ringing screen is stopped, the next screen opened and destroyed, then the ringing
        // one restarted; resuming it must bring back neither the service nor the sound.
        ringing.pause().stop();
        openTimerTab(next).pause().stop().destroy();
        ringing.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        mServices.deliver();
        assertNull(mServices.running(TimerService.class));
        assertFalse(mPlayers.get(mPlayers.size() - 1).isPlaying());
    }

    @Test
    public void aPausedTimerLeftAndTakenBackGetsAMinuteAdded() throws Exception {
        openTimerTab(new Intent(mContext, AlarmsActivity2.class));
        // 60 s, with 55 s left at the pause five seconds later.
        setPickers(0, 1, 0);
        click(R.id.timer_start_button);
        idle(5);
        click(R.id.timer_pause_button);
        mApp.pause().stop();
        mServices.deliver();

        // Added from the notification while paused, the minute starts the timer again
        assertEquals("Start", timerNotification().actions[0].title.toString());
        // Adding a minute while paused gives 55 + 60 = 115 s and sets the timer running, so one
        // second later 114 s remain.
        timerNotification().actions[1].actionIntent.send();
        idle(1);
        assertExpiry(114_000);
        // Action 0 now reads Pause, so this send pauses the timer again.
        timerNotification().actions[0].actionIntent.send();
        idle(1);

        // Back in the app from the notification, the paused timer takes another minute
        openTimerTab(shadowOf(timerNotification().contentIntent).getSavedIntent());
        mServices.deliver();
        assertNull(mServices.running(TimerService.class));
        assertShown(R.id.timer_start_button, R.id.timer_reset_button);
        click(R.id.timer_add_time);
        // The paused remainder of about 113 s plus 60 s gives 173 s, within assertExpiry's
        // one-second tolerance.
        assertExpiry(173_000);
        assertShown(R.id.timer_pause_button);
    }

    @Test
    public void timerEventsArePublishedUnlessSkipped() throws Exception {
        try (MqttBroker broker = new MqttBroker()) {
            // The nanosecond clock makes the prefix unique to this run.
            String prefix = "timer" + System.nanoTime() + "/";
            MqttBroker.configureApp(prefix);
            // The loop gives each event index, 0 to 3 in this array's order, its own topic, a
            // custom message naming the event, and QoS 0.
            String[] events = {"started", "reset", "paused", "finished"};
            for (int event = 0; event < events.length; event++) {
                MqttSettingsHandler.setTimerTopic(event, "timer/" + events[event]);
                MqttSettingsHandler.setTimerMessage(event, "timer " + events[event]);
                MqttSettingsHandler.setTimerPayloadType(event, TimerEventHolder.TIMER_PAYLOAD_CUSTOM);
                MqttSettingsHandler.setTimerQos(event, 0);
            }
            // "started" sends when the timer fires
            MqttSettingsHandler.setTimerPayloadType(0, TimerEventHolder.TIMER_PAYLOAD_FIRES_TIMESTAMP);
            // In the app: start, pause, reset, then start, run out and stop
            openTimerTab(new Intent(mContext, AlarmsActivity2.class));
            setPickers(0, 0, 20);
            click(R.id.timer_start_button);
            // Expected payload in whole seconds, e.g. a click at 1_000_000_500 ms gives
            // (1_000_000_500 + 20_000) / 1000 = 1_000_020; it is compared within 1 s.
            long fires = (System.currentTimeMillis() + 20_000) / 1000;
            click(R.id.timer_pause_button);
            click(R.id.timer_reset_button);
            click(R.id.timer_start_button);
            // 21 s passes the 20 s duration, so the timer finishes while the screen is still
            // shown.
            idle(21);
            mServices.deliver();
            // The finished timer started the ringing screen; stopRinging opens it and taps stop,
            // which adds the final reset.
            stopRinging(shadowOf(mActivity).getNextStartedActivity());
            // Started, paused and reset come from the first run; started, finished and reset from
            // the second.
            assertEquals(Arrays.asList("timer/started", "timer/paused", "timer/reset", "timer/started", "timer/finished", "timer/reset"),
                    mServices.takePublished());
            assertEquals(fires, Long.parseLong(broker.await(prefix + "timer/started", 10_000)), 1.0);
            assertEquals("timer paused", broker.await(prefix + "timer/paused", 10_000));
            assertEquals("timer reset", broker.await(prefix + "timer/reset", 10_000));
            assertEquals("timer finished", broker.await(prefix + "timer/finished", 10_000));

            // Left running, the service publishes the notification's pause and resume, and the finish once
            setPickers(0, 0, 20);
            click(R.id.timer_start_button);
            runOutInService();
            // The first started comes from the app; the notification's pause and resume publish
            // paused and started, then finished and reset each come once.
            assertEquals(Arrays.asList("timer/started", "timer/paused", "timer/started", "timer/finished", "timer/reset"),
                    mServices.takePublished());

            // With the skip box ticked nothing is published
            click(R.id.timer_skip_mqtt);
            setPickers(0, 0, 20);
            click(R.id.timer_start_button);
            runOutInService();
            assertEquals(Arrays.asList(), mServices.takePublished());
        }
    }

    @Test
    public void startPauseOnTheServiceTheFinishStartedPausesIt() {
        // The stored state has a timer running with 30 s left before the service is created.
        DataModel.getDataModel().editPreferences().putBoolean("timer_running", true).putLong("timer_millis_left", 30_000).commit();
        Intent finish = new Intent(mContext, TimerService.class).setAction(TimerService.TIMER_FINISHED_ACTION);
        // The service is started with the finished action directly, without going through the
        // screen.
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, finish).create().startCommand(0, 1);
        // The start/pause broadcast reaches the created service; a second later its static running
        // flag must read false.
        mContext.sendBroadcast(new Intent(TimerService.START_PAUSE_TIMER_ACTION));
        idle(1);
        assertFalse(TimerService.mTimerRunning);
        // Destroyed so the service created by hand does not carry over into later tests.
        service.destroy();
    }

    /** Leaves the app, pauses and resumes from the notification, lets the timer run out and stops it. */
    private void runOutInService() throws Exception {
        mApp.pause().stop();
        mServices.deliver();
        // Action 0 pauses and, one second later, resumes; the 25 s that follow exceed the 20 s set
        // by the caller, so the timer rings.
        timerNotification().actions[0].actionIntent.send();
        idle(1);
        timerNotification().actions[0].actionIntent.send();
        idle(25);
        mServices.deliver();
        // The fired alarm leaves a full-screen intent on notification 13, which is the screen
        // stopRinging opens.
        stopRinging(shadowOf(timerNotification().fullScreenIntent).getSavedIntent());
    }

    /** Opens the app with the ringing timer's intent and taps stop; the app then shows the timer to set again. */
    private void stopRinging(Intent ringing) throws Exception {
        // The ringing intent has an action, so no tab is tapped; deliver runs before the stop
        // button is clicked.
        openTimerTab(ringing);
        mServices.deliver();
        click(R.id.timer_button_stop_alarm);
        mServices.deliver();
        // Stopping starts the timer screen again; opening it is needed before checking that the
        // service has ended.
        openTimerTab(shadowOf(mActivity).getNextStartedActivity());
        mServices.deliver();
        assertNull(mServices.running(TimerService.class));
    }

    private NotificationManager notifications() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification timerNotification() {
        Notification notification = shadowOf(notifications()).getNotification(13);
        assertNotNull("timer notification", notification);
        return notification;
    }

    /** Starts the main screen with the intent; one without an action opens on the alarms tab, so the timer tab is tapped. */
    private ActivityController<AlarmsActivity2> openTimerTab(Intent intent) {
        // Read before the screen is built; an intent with an action, such as a notification's,
        // reaches the timer tab by itself.
        boolean tapTab = intent.getAction() == null;
        ActivityController<AlarmsActivity2> controller = Robolectric.buildActivity(AlarmsActivity2.class, intent).setup();
        mApp = controller;
        mActivity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (tapTab) {
            mActivity.findViewById(R.id.navigation_timer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unlike the stopwatch test's open, mServices.deliver is left to the caller.
        return controller;
    }

    /**
     * The expiry checked later is the sum of the three pickers, e.g. 0, 1 and 30 give 90 s.
     */
    private void setPickers(int hours, int minutes, int seconds) {
        ((NumberPicker) mActivity.findViewById(R.id.timer_hours)).setValue(hours);
        ((NumberPicker) mActivity.findViewById(R.id.timer_minutes)).setValue(minutes);
        ((NumberPicker) mActivity.findViewById(R.id.timer_seconds)).setValue(seconds);
    }

    private void click(int id) {
        View view = mActivity.findViewById(id);
        // A failure names the hidden view by its resource entry before any click happens.
        assertEquals("shown: " + mActivity.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((android.widget.TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void assertShown(int... ids) {
        for (int id : ids) {
            // Each id is checked in turn, and the message names the first view that is not
            // visible.
            assertEquals(mActivity.getResources().getResourceEntryName(id), View.VISIBLE, mActivity.findViewById(id).getVisibility());
        }
    }

    /** The expiry alarm wakes the device on the elapsed-realtime clock about millis from now. */
    private void assertExpiry(long millis) {
        // Only the next scheduled alarm is inspected; the null checks elsewhere rely on it to show
        // that nothing is pending.
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertNotNull("expiry alarm", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger must fall within 1000 ms of the current elapsed-realtime clock plus millis.
        assertEquals(SystemClock.elapsedRealtime() + millis, alarm.getTriggerAtMs(), 1000.0);
    }
}
