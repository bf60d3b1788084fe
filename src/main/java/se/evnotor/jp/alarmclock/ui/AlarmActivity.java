/*
 * Runs the full-screen screen shown while an alarm rings: it reads the alarm id from the launching
 * intent, works out three snooze lengths and sends either a snooze request or a stop to
 * AlarmService. The three snooze buttons and the volume-down key all go through snoozeAlarm, which
 * hands the minutes to the service and closes the task. A swipe or an
 * "mqtt_dismiss_alarm_finished" event from the default EventBus leads to stopAlarm, which shows a
 * puzzle or stops the service directly. The activity is registered on the default bus only between
 * onStart and onStop.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.evnotor.jp.alarmclock.AlarmWakeLock;
import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.SwipeButton;
import se.evnotor.jp.alarmclock.alarms.AlarmPuzzles;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.services.AlarmService;
import se.evnotor.jp.alarmclock.support.Events;

import timber.log.Timber;

public class AlarmActivity extends AppCompatActivity implements SwipeButton.OnSwipeCallback {

    private Button snoozeButton, snooze1Button, snooze2Button;
    /**
     * Static, so every instance shares it and it holds the id from the most recently created one;
     * 0 (the default when the extra is missing) makes updateSnoozeButton use the global snooze
     * length.
     */
    private static int alarmId;
    private double snoozeLength, snoozeLength1, snoozeLength2;
    private AlarmValuesHolder mAlarmValuesHolder;
    private int MORNING_HOUR = 10;
    private int MORNING_MINUTE = 0;
    private AlarmPuzzles mAlarmPuzzle;
    /**
     * Counts calls to stopAlarm; with a threshold of 15, calls made at counts 0 to 14 show the
     * puzzle and the sixteenth call stops the alarm without one.
     */
    private int mDismissCount = 0;
    private int mDismissThreshold = 15;
    EventBus mEventBus = new EventBus();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        alarmId = getIntent().getIntExtra("alarm_id", 0);
        Timber.d("Alarm ID: %s ", alarmId);

        // Show the alarm over the lock screen and keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // Must be built before updateSnoozeButton and stopAlarm, which both read the alarm's
        // settings from it.
        mAlarmValuesHolder = new AlarmValuesHolder(alarmId);

        hideNavigationBar();
        snoozeButton = findViewById(R.id.snooze_btn);
        snooze1Button = findViewById(R.id.snooze1_btn);
        snooze2Button = findViewById(R.id.snooze2_btn);

        // Runs after the three buttons are looked up, because it writes their labels.
        updateSnoozeButton();
        setDateText();
        setMessageText();

        snoozeButton.setOnClickListener(v -> {
            snoozeAlarm(snoozeLength);
        });

        snooze1Button.setOnClickListener(v -> {
            snoozeAlarm(snoozeLength1);
        });

        snooze2Button.setOnClickListener(v -> {
            snoozeAlarm(snoozeLength2);
        });

        // Posted on the default bus before onStart registers this activity, so the activity is not
        // yet one of its receivers.
        EventBus.getDefault().post(new Events.MessageEvent("should_mqtt_alarming_be_sent_question"));
    }

    @Override
    protected void onStart() {

        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Priority 2 puts this subscriber ahead of those with the default priority 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 2)
    public void onEvent(Events.SendMessage event) {
        Timber.d("Event message: %s", event.getMessage());
        if (event.getMessage().equals("mqtt_dismiss_alarm_finished")) {
            if (mAlarmPuzzle != null) mAlarmPuzzle.dismiss();
            // Setting the puzzle type to zero before stopAlarm makes its puzzle check fail, so a
            // remote dismissal stops the service at once.
            mAlarmValuesHolder.setAlarmPuzzle(0);
            stopAlarm();
        }
    }

    @Override
    public void swipeFinishedCallback(boolean finished) {}

    /**
     * Stops the alarm whatever the finished flag says.
     */
    @Override
    public void swipeClickAfter(boolean finished) {
        stopAlarm();
    }

    /**
     * A nonzero per-alarm length overrides the global one, and the other two buttons get about two
     * thirds and one third of it, rounded up: for 10 minutes, ceil(6.6) gives 7 and ceil(3.3)
     * gives 4.
     */
    private void updateSnoozeButton() {

        if (alarmId == 0) {
            snoozeLength = DataModel.getDataModel().getSnoozeLength();
        } else {
            snoozeLength =
                    mAlarmValuesHolder.getAlarmSnoozeLength() != 0
                            ? mAlarmValuesHolder.getAlarmSnoozeLength()
                            : DataModel.getDataModel().getSnoozeLength();
        }

        snoozeLength1 = Math.ceil(snoozeLength * 0.66);
        snoozeLength2 = Math.ceil(snoozeLength * 0.33);

        // The int cast drops any fraction from the label; the ceil values are already whole.
        snoozeButton.setText(
                getResources().getString(R.string.button_snooze)
                        + " "
                        + (int) snoozeLength
                        + " "
                        + getResources().getString(R.string.minutes_short));
        snooze1Button.setText(
                getResources().getString(R.string.button_snooze)
                        + " "
                        + (int) snoozeLength1
                        + " "
                        + getResources().getString(R.string.minutes_short));
        snooze2Button.setText(
                getResources().getString(R.string.button_snooze)
                        + " "
                        + (int) snoozeLength2
                        + " "
                        + getResources().getString(R.string.minutes_short));
    }

    private void setDateText() {
        TextView dateTextView = findViewById(R.id.alarm_text_date);
        long millis = Calendar.getInstance().getTimeInMillis();
        String format = DateFormat.formatTime("d MMM", millis);
        dateTextView.setText(format);
    }

    private void setMessageText() {
    }

    /**
     * Returns true for every key, so all key presses are consumed here; only volume-down acts, and
     * it snoozes for the full length.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                Timber.d("Volume down pressed!");

                snoozeAlarm(snoozeLength);

                break;
        }
        return true;
    }

    /**
     * triggerTime is the snooze length in minutes. The test-alarm flag is copied from the
     * launching intent so the service treats a snoozed test alarm the same way.
     */
    private void snoozeAlarm(double triggerTime) {
        Intent alarmServiceIntent =
                new Intent(DataModel.getDataModel().getContext(), AlarmService.class);
        alarmServiceIntent.putExtra("alarm_id", alarmId);
        alarmServiceIntent.putExtra("snooze_time", triggerTime);
        alarmServiceIntent.putExtra(AlarmService.TEST_ALARM_EXTRA, getIntent().getBooleanExtra(AlarmService.TEST_ALARM_EXTRA, false));
        alarmServiceIntent.setAction("se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE");

        // From Android O on, a service started while the app may be in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DataModel.getDataModel().getContext().startForegroundService(alarmServiceIntent);
        } else {
            DataModel.getDataModel().getContext().startService(alarmServiceIntent);
        }
        finishAndRemoveTask();
    }

    private void stopAlarm() {

        // The CPU wake lock is released on every dismiss attempt, whether or not a puzzle follows.
        AlarmWakeLock.releaseCpuLock();

        // A puzzle has to be solved before the alarm is dismissed
        if (mAlarmValuesHolder.getAlarmPuzzle() != 0 && mDismissCount < mDismissThreshold) {

            mAlarmPuzzle =
                    new AlarmPuzzles(
                            this,
                            mAlarmValuesHolder.getAlarmPuzzle(),
                            getSupportFragmentManager(),
                            puzzleSolved -> {
                                Timber.d("Puzzle solved");

                                // Only a solved puzzle stops the service and sends the MQTT
                                // dismiss-stop action; closing the puzzle unsolved leaves the
                                // alarm running.
                                stopService(new Intent(this, AlarmService.class));

                                MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS_STOP");

                                finishAndRemoveTask();
                            });
            mAlarmPuzzle.show();
        } else {
            stopService(new Intent(this, AlarmService.class));
            finishAndRemoveTask();
        }
        // Counts every attempt, including those that opened a puzzle.
        mDismissCount++;
    }

    /**
     * Sticky immersive mode hides the navigation bar; a swipe shows it only briefly.
     */
    private void hideNavigationBar() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart so the default bus stops delivering events to a
        // stopped activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Back is disabled while the alarm screen is shown
    @Override
    public void onBackPressed() {}
}
