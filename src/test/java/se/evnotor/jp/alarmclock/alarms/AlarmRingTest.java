/*
 * Robolectric tests follow a stored alarm from the moment AlarmManager fires it: AlarmService
 * rings, the ring screen is opened from the foreground notification, and the alarm is dismissed
 * through a swipe and puzzle, snoozed, or handed to MqttForegroundService to publish instead.
 * armedAlarm stores and arms an alarm for the current minute, fire pops the service start the
 * firing causes, and openRingScreen builds AlarmActivity from the notification's full-screen
 * intent. Tests read the queue of started services, so publishedTopics is called once before an
 * action to drain it and again after to see only what that action started. Players created during
 * a test are collected for playing to search.
 */
package se.evnotor.jp.alarmclock.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.alarms.AlarmTests.context;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import se.evnotor.jp.alarmclock.AlarmWakeLock;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.SwipeButton;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.services.AlarmService;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.ui.AboutActivity;
import se.evnotor.jp.alarmclock.ui.AlarmActivity;

/** J9, J10, J11: an armed alarm comes due: it rings and is dismissed or snoozed, or only publishes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    /**
     * Filled by the create listener registered in setUp; JUnit makes a new test instance per test,
     * so each test sees only its own players.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        Sounds.playable();
        // Records every MediaPlayer the code under test creates, so a test can check which one
        // plays without reaching into the service.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /**
     * A stored alarm, armed for the current minute, so it is due when AlarmManager fires it (the
     * test cannot move the clock that Calendar reads). Repeat null: once.
     */
    private static AlarmValuesHolder armedAlarm(String repeat, int puzzle, int autoDismiss) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        long now = System.currentTimeMillis();
        // Rounds down to the start of the current minute, e.g. now = 125,000 ms gives 120,000, so
        // the alarm time is never later than now and counts as due when fired.
        alarm.setAlarmTime(now - now % 60000);
        alarm.setAlarmRepeat(repeat);
        alarm.setAlarmPuzzle(puzzle);
        alarm.setAlarmAutoDismiss(autoDismiss);
        // Seven minutes is the span the snooze test expects between pressing snooze and the next
        // ring.
        alarm.setAlarmSnoozeLength(7);
        AlarmHandler.createNewAlarm(context(), alarm);
        return alarm;
    }

    /** AlarmManager fires the alarm's PendingIntent; returns the service start it leads to, if any. */
    private static Intent fire() {
        // Takes the first AlarmReceiver alarm on the shadow AlarmManager; throws if nothing is
        // armed.
        ShadowAlarmManager.ScheduledAlarm due = AlarmTests.scheduledFor(AlarmReceiver.class).get(0);
        AlarmTests.alarmManager().fireAlarm(due);
        idle();
        // Pops the next started service from the shadow context's queue; null if the firing
        // started none.
        return shadowOf(context()).getNextStartedService();
    }

    /** The alarm screen, opened from the ringing notification's full-screen intent. */
    private static ActivityController<AlarmActivity> openRingScreen(ServiceController<AlarmService> service) {
        Notification ringing = shadowOf(service.get()).getLastForegroundNotification();
        // The saved intent is the Intent wrapped inside the notification's PendingIntent, which
        // the activity is then built with.
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, screen).setup();
        idle();
        return controller;
    }

    @Test
    public void dueAlarmRingsAndASwipeThenTheSolvedMathPuzzleDismissesIt() {
        AlarmValuesHolder alarm = armedAlarm(null, 1, 0);

        Intent ring = fire();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        // The ring intent is delivered as start id 1; later starts in other tests use 2 so they
        // reach the same running service.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        idle();
        MediaPlayer sound = playing();
        assertNotNull("the alarm sound plays", sound);
        assertTrue(shadowOf((Vibrator) context().getSystemService(Vibrator.class)).isVibrating());

        ActivityController<AlarmActivity> screen = openRingScreen(service);
        swipe(screen.get());
        DialogFragment puzzle = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("alarm_puzzle_dialog");
        assertNotNull("the math puzzle is asked", puzzle);
        // The swipe alone must only show the puzzle, so no stop of AlarmService may be recorded
        // yet.
        assertNull("not dismissed yet", shadowOf(context()).getNextStoppedService());

        View dialog = puzzle.getDialog().getWindow().getDecorView();
        // The puzzle text is read as three space-separated tokens, operand, operator, operand,
        // e.g. "12 - 5" gives a = 12, operator "-", b = 5 and answer 7; any operator other than +
        // or - is taken as multiplication.
        String[] sum = ((TextView) dialog.findViewById(R.id.puzzle_text)).getText().toString().split(" ");
        int a = Integer.parseInt(sum[0]);
        int b = Integer.parseInt(sum[2]);
        int answer = sum[1].equals("+") ? a + b : sum[1].equals("-") ? a - b : a * b;
        ((EditText) dialog.findViewById(R.id.puzzle_input)).setText(String.valueOf(answer));
        dialog.findViewById(R.id.puzzle_ok).performClick();
        idle();

        // Solving the puzzle must stop AlarmService and finish the ring screen.
        assertEquals(AlarmService.class.getName(), shadowOf(context()).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        // destroy() runs the service's onDestroy; only after that is the sound checked.
        service.destroy();
        idle();
        assertFalse("the sound stops", sound.isPlaying());
        // Reloads the alarm by id from storage, so the check sees what the service wrote rather
        // than the in-memory holder.
        assertEquals("a one-off alarm is off after ringing", 0, new AlarmValuesHolder(alarm.getAlarmId()).getAlarmActive());
        assertTrue(AlarmTests.scheduledFor(AlarmReceiver.class).isEmpty());
    }

    @Test
    public void mqttPuzzleCountdownStopsWhenThePuzzleCloses() {
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The solved callback is empty because only the OK button's text is checked here.
        AlarmPuzzles puzzles = new AlarmPuzzles(host, 3, host.getSupportFragmentManager(), solved -> { });
        puzzles.show();
        idle();
        DialogFragment puzzle = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("alarm_puzzle_dialog");
        TextView ok = puzzle.getDialog().findViewById(R.id.puzzle_ok);
        // Two seconds of main-looper time let the countdown on the OK button tick before the
        // puzzle is closed.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        puzzles.dismiss();
        idle();
        String shown = ok.getText().toString();
        // Three more seconds pass after closing; an unchanged label shows no countdown tick
        // updates the button once the puzzle is gone.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(shown, ok.getText().toString());
    }

    @Test
    public void snoozeOnTheRingScreenRingsAgainAfterTheSnoozeLength() {
        AlarmValuesHolder alarm = armedAlarm(null, 0, 0);
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, fire()).create().startCommand(0, 1);
        MediaPlayer sound = playing();
        ActivityController<AlarmActivity> screen = openRingScreen(service);

        // pressed and done bracket the snooze handling, so the new trigger must fall between
        // pressed + 7 min and done + 7 min whatever time the handling takes.
        long pressed = System.currentTimeMillis();
        screen.get().findViewById(R.id.snooze_btn).performClick();
        Intent snooze = shadowOf(context()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), snooze.getComponent().getClassName());
        // The snooze intent goes to the already running service as start id 2, as the system would
        // deliver it.
        service.withIntent(snooze).startCommand(0, 2);
        idle();
        long done = System.currentTimeMillis();

        assertFalse("the sound stops", sound.isPlaying());
        List<ShadowAlarmManager.ScheduledAlarm> armed = AlarmTests.scheduledFor(AlarmReceiver.class);
        assertEquals(1, armed.size());
        long again = armed.get(0).triggerAtTime;
        assertTrue("rings again in 7 minutes", again >= pressed + 7 * 60 * 1000 && again <= done + 7 * 60 * 1000);
        // Snoozing arms a ring of its own; the stored alarm time stays the same.
        assertEquals(alarm.getAlarmTime(), new AlarmValuesHolder(alarm.getAlarmId()).getAlarmTime());

        service.destroy();
        // Firing the snooze ring starts AlarmService again.
        assertEquals(AlarmService.class.getName(), fire().getComponent().getClassName());
    }

    @Test
    public void onlyPublishAlarmPublishesItsDismissEventInsteadOfRinging() throws Exception {
        try (MqttBroker broker = new MqttBroker()) {
            MqttBroker.configureApp("alarms_test/");
            // Repeats every day with auto-dismiss set to 1; the test expects this alarm to publish
            // instead of ringing.
            AlarmValuesHolder alarm = armedAlarm("1,2,3,4,5,6,7", 0, 1);
            MqttSettingsHandler.addDefaultEventsToAlarm(alarm);
            long first = alarm.getAlarmTime();

            Intent publish = fire();
            assertEquals(MqttForegroundService.class.getName(), publish.getComponent().getClassName());
            // fire() already popped the MQTT start, so any further start here would mean the alarm
            // also rang.
            assertNull("nothing rings", shadowOf(context()).getNextStartedService());
            MqttPublishHolder event = publish.getParcelableExtra("publish_holder_parcel");
            ServiceController<MqttForegroundService> mqtt =
                Robolectric.buildService(MqttForegroundService.class, publish).create().startCommand(0, 1);
            String topic = "alarms_test/" + event.getTopic();
            // Polls up to 100 times, waiting 50 ms on the broker and then running 50 ms of
            // main-looper time, about 10 s at most, because the publish needs both real time and
            // queued main-thread work.
            for (int i = 0; i < 100 && broker.await(topic, 50) == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            }
            assertNotNull("dismiss event on " + topic, broker.await(topic, 0));
            mqtt.destroy();

            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(first);
            // Calendar.add by one day keeps the same wall-clock time even across a daylight-saving
            // change, where adding 24 hours would not.
            next.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(next.getTimeInMillis(), AlarmTests.scheduledFor(AlarmReceiver.class).get(0).triggerAtTime);
        }
    }

    @Test
    public void dismissPublishesTheDismissEventButNotActivatedOrDeactivated() {
        MqttBroker.configureApp("alarms_test/");
        DataModel.getDataModel().setDefaultAlarmEvents("0,5,7");
        // Runs once for a one-off alarm and once for a daily one; each pass arms and fires its own
        // alarm.
        for (String repeat : new String[]{null, "1,2,3,4,5,6,7"}) {
            AlarmValuesHolder alarm = armedAlarm(repeat, 0, 0);
            MqttSettingsHandler.addDefaultEventsToAlarm(alarm);
            ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, fire()).create().startCommand(0, 1);
            // Drains what was started while the alarm began ringing, so the next call sees only
            // what destroying the service starts.
            publishedTopics();
            service.destroy();
            idle();

            List<String> published = publishedTopics();
            // Exactly one publish, the dismiss topic, even though the default events list more
            // than one entry.
            assertEquals("repeat " + repeat, Collections.singletonList(
                MqttSettingsHandler.getMqttTypeDefaultTopicValue(MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS)), published);
        }
    }

    @Test
    public void startedAgainTheAlarmPlaysOneSoundAndAnMqttDismissEndsItOnce() {
        MqttBroker.configureApp("alarms_test/");
        DataModel.getDataModel().setDefaultAlarmEvents("0");
        AlarmValuesHolder alarm = armedAlarm(null, 0, 0);
        MqttSettingsHandler.addDefaultEventsToAlarm(alarm);
        Intent ring = fire();
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        // Delivering the same ring intent a second time must not start a second sound.
        service.withIntent(ring).startCommand(0, 2);
        idle();
        assertEquals("one sound plays", 1, mPlayers.stream().filter(MediaPlayer::isPlaying).count());

        // Drains earlier starts so only publishes after the dismiss broadcast are counted.
        publishedTopics();
        // The broadcast is limited to this app's package.
        context().sendBroadcast(new Intent(AlarmService.MQTT_DISMISS).setPackage(context().getPackageName()));
        idle();
        service.destroy();
        idle();
        assertNull(playing());
        // Both the MQTT dismiss and the later destroy end the alarm, yet the dismiss topic is
        // published only once.
        assertEquals(Collections.singletonList(MqttSettingsHandler.getMqttTypeDefaultTopicValue(
            MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS)), publishedTopics());
    }

    @Test
    public void aWakeLockThatRanOutIsTakenAgain() {
        // Starts with no held lock, whatever an earlier test left behind.
        AlarmWakeLock.releaseCpuLock();
        AlarmWakeLock.cpuWakeLock(context());
        // After 16 minutes of main-looper time the lock taken just before must no longer be held.
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MINUTES);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // by the next alarm, whether or not the alarm screen released it in between
        AlarmWakeLock.cpuWakeLock(context());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MINUTES);
        // Releasing and then taking the lock must also leave it held.
        AlarmWakeLock.releaseCpuLock();
        AlarmWakeLock.cpuWakeLock(context());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Released so the next test does not start with a held lock.
        AlarmWakeLock.releaseCpuLock();
    }

    /** The topics of the MQTT publishes started since the last call. */
    private static List<String> publishedTopics() {
        List<String> topics = new ArrayList<>();
        // Pops started services until the queue is empty; starts without the publish extra, such
        // as AlarmService, are dropped rather than kept.
        for (Intent started; (started = shadowOf(context()).getNextStartedService()) != null; ) {
            MqttPublishHolder event = started.getParcelableExtra("publish_holder_parcel");
            if (event != null) {
                topics.add(event.getTopic());
            }
        }
        return topics;
    }

    private MediaPlayer playing() {
        // Returns the first playing player in creation order, or null when none plays.
        for (MediaPlayer player : mPlayers) {
            if (player.isPlaying()) {
                return player;
            }
        }
        return null;
    }

    /** Drags the swipe bar's knob to the far end, lets go, then taps the bar, as the screen asks. */
    private static void swipe(AlarmActivity screen) {
        SwipeButton bar = ViewActions.findView(screen.getWindow().getDecorView(), SwipeButton.class);
        // Every touch is at half the bar's height; the down starts 10 px from the left edge.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 16 ms apart reach width * step / 10, e.g. a 500 px bar gives 50, 100, up
            // to 500 px, so the knob ends at the far end.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, bar.getWidth() * step / 10f, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        // One second of main-looper time lets the screen react to the finished drag before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        // The tap is a down and up at the bar's centre 50 ms apart, with a fresh event time.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        idle();
    }
}
