/*
 * Runs a countdown timer as a foreground service and keeps one notification in step with it. The
 * notification shows the time left and has start/pause and add-time buttons, which come back as
 * broadcasts to the receiver below. When the service is started with TIMER_FINISHED_ACTION it
 * plays a sound and replaces that notification with a full-screen alarm whose reset button stops
 * the service. Time left and the running and finished flags live in static fields that other
 * classes can read. They are saved to preferences in onDestroy and read back in onCreate. Started,
 * paused, reset and finished events are published over MQTT unless mSkipMqtt is set.
 */
package se.evnotor.jp.alarmclock.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import se.evnotor.jp.alarmclock.MqttData;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.ringtone.AlarmSound;
import se.evnotor.jp.alarmclock.timer.TimerEventHolder;
import se.evnotor.jp.alarmclock.timer.TimerModel;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.timer.TimerFragment;

public class TimerService extends Service {

    /**
     * Used for both the countdown notification and the finish notification, so each replaces the
     * other instead of stacking.
     */
    private static final int NOTIFICATION_ID = 13;
    private static final String TAG = TimerService.class.getName();
    public static final String START_PAUSE_TIMER_ACTION = "se.evnotor.jp.alarmclock.START_PAUSE_TIMER";
    public static final String STOP_TIMER_ACTION = "se.evnotor.jp.alarmclock.STOP_TIMER";
    public static final String TIMER_FINISHED_ACTION = "se.evnotor.jp.alarmclock.TIMER_FINISHED";
    public static final String TIMER_RESET_ACTION = "se.evnotor.jp.alarmclock.TIMER_RESET";
    public static final String TIMER_FINISHED_KEY = "timer_finished_key";
    public static final String ADD_TIME_ACTION = "se.evnotor.jp.alarmclock.TIMER_ADD_TIME";

    /**
     * Null until startTimer first runs, which is why every cancel below checks for null.
     */
    CountDownTimer mCountDownTimer;
    /**
     * Static so other classes can read the remaining time while the service runs; it is written on
     * every tick and by addTime.
     */
    public static long mMillisLeft;
    /**
     * Text shown in the notification, rebuilt by formatTimeLeft from mMillisLeft.
     */
    private String mTimeLeft;
    public static boolean mTimerRunning, mFinished, serviceRunning;
    /**
     * Set in onCreate: true whenever MQTT is disabled, otherwise taken from the "skip_timer_mqtt"
     * preference.
     */
    private boolean mSkipMqtt = false;
    /**
     * Wall-clock end time, sent with every MQTT event so receivers get an absolute moment and not
     * a duration.
     */
    public long mEndTimeMillis;
    private NotificationManager mNotificationManager;
    private AlarmSound mAlarmSound;
    TimerModel mTimerModel;
    /**
     * Set only when the service was started with the finish action, so that a reset reopens the
     * timer screen.
     */
    private boolean mBackToActivity = false;

    /**
     * Handles the notification buttons; onCreate registers it and onDestroy unregisters it.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            String action = intent.getAction();
            switch (action) {
                case START_PAUSE_TIMER_ACTION:
                    // The single start/pause button toggles on mTimerRunning, so its meaning
                    // depends on the state at the moment of the tap.
                    if (mTimerRunning) {
                        // pauseTimer publishes the paused event itself
                        pauseTimer();
                    } else {
                        startTimer();
                        // The started event is sent after startTimer so that mEndTimeMillis
                        // already holds the new end time.
                        if(!mSkipMqtt) {
                            TimerEventHolder timerEventHolder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_STARTED_NEW);
                            timerEventHolder.setEndTime(mEndTimeMillis);
                            MqttSettingsHandler.publishPayload(timerEventHolder);
                        }
                    }
                    break;
                case TIMER_FINISHED_ACTION: {
                    finishTimer();
                    break;
                }
                case TIMER_RESET_ACTION: {
                    resetTimer();
                    break;
                }
                case ADD_TIME_ACTION: {
                    addTime();
                    break;
                }
                default:
                    return;
            }
        }
    };

    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Restores what onDestroy saved; with no saved data the timer is zero, not running and
        // counted as finished.
        mMillisLeft = DataModel.getDataModel().getPreferences().getLong("timer_millis_left", 0);
        mTimerRunning = DataModel.getDataModel().getPreferences().getBoolean("timer_running", false);
        mFinished = DataModel.getDataModel().getPreferences().getBoolean("timer_finished", true);
        // Formats and posts the notification at once, so a notification is visible even before
        // onStartCommand promotes the service to the foreground.
        formatTimeLeft();
        updateNotification();

        IntentFilter filter = new IntentFilter();
        filter.addAction(START_PAUSE_TIMER_ACTION);
        filter.addAction(ADD_TIME_ACTION);
        filter.addAction(TIMER_RESET_ACTION);
        registerReceiver(broadcastReceiver, filter);

        if (MqttData.mqttEnabled()) {
            mSkipMqtt = Preferences.sSharedPreferences.getBoolean("skip_timer_mqtt", false);
        }else {
            mSkipMqtt = true;
        }
        // Builds a resource URI for the bundled finish sound in the app's own package.
        String dynamicURI = "android.resource://" + getPackageName() + "/" + R.raw.pokemon_fight;
        mAlarmSound = new AlarmSound(getApplicationContext(), dynamicURI, 0);
        mTimerModel = new TimerModel(getApplicationContext());

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered on every start command, whichever action it carries, so the service is always
        // promoted to the foreground.
        startForegroundService();
        Log.d(TAG, "Service startad");

        // A start with no intent or no action resumes the countdown only if the restored state
        // says it was running; a paused timer stays paused.
        if (intent == null || intent.getAction() == null) {
            serviceRunning = true;
            if (mTimerRunning) {
                startTimer();
            }

        }

        else if (intent.getAction() != null && intent.getAction().equals(TIMER_FINISHED_ACTION)) {
            Log.d(TAG, "Timer finishing");

            // Records that this finish came from a start command, so resetTimer later reopens the
            // activity.
            mBackToActivity = true;
            finishTimer();
        }


        // Sticky, so after the process is killed the system restarts the service with a null
        // intent, which takes the resume branch above.
        return START_STICKY;
    }

    private void startTimer() {
        // The timer model gets its expiry on the elapsed-realtime clock, which is not affected by
        // wall-clock changes. mEndTimeMillis uses wall-clock time for MQTT. For example, 60000 ms
        // left gives an end time of now plus 60000 on each clock.
        mTimerModel.updateExpireTime(mMillisLeft + SystemClock.elapsedRealtime());
        mEndTimeMillis = mMillisLeft + System.currentTimeMillis();
        mTimerRunning = true;
        // Counts down from the current mMillisLeft with a tick about once per second. No earlier
        // countdown is cancelled here; addTime cancels one before calling.
        mCountDownTimer = new CountDownTimer(mMillisLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keeping the static field current is what lets a later pause, add-time or restart
                // continue from where the countdown stopped.
                mMillisLeft = millisUntilFinished;
                mTimerRunning = true;
                mFinished = false;
                updateNotification();
            }

            @Override
            public void onFinish() {
                // Only the flags change here. The alarm notification and sound come from
                // finishTimer, and the notification keeps the text of the last tick.
                mTimerRunning = false;
                mFinished = true;
            }
        }.start();
    }

    public void pauseTimer() {
        // The timer model is paused first, so its stored expiry no longer points at the old end
        // time.
        mTimerModel.pauseTimer();
        // A service started by the finish action has no countdown, even with a running state
        // restored.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        mTimerRunning = false;
        // Rebuilds the notification so the button label switches back to start.
        updateNotification();
        if(!mSkipMqtt) {
            TimerEventHolder timerEventHolder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_PAUSED_NEW);
            timerEventHolder.setEndTime(mEndTimeMillis);
            MqttSettingsHandler.publishPayload(timerEventHolder);
        }
    }

    public void addTime() {
        // Cancel before restarting so that two CountDownTimers never write to the same static
        // fields. A service started with a paused timer has none yet.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        mTimerRunning = false;
        // Adds a fixed amount to whatever is left, whether the timer was running or paused. The
        // startTimer call below then resumes it, so add-time also unpauses.
        mMillisLeft += TimerFragment.MILLIS_TO_ADD_ON_ACTION;
        mTimerModel.updateExpireTime(mMillisLeft + SystemClock.elapsedRealtime());
        startTimer();
        // Refreshes at once so the new total shows without waiting for the first tick.
        updateNotification();
    }

    /**
     * Integer division drops fractions. For example, 3725000 ms is 3725 s, which gives 1 h, 2 min
     * and 5 s, shown as "1:02:05". 125000 ms gives "02:05", and 1999 ms shows as "00:01".
     */
    private void formatTimeLeft() {
        int hours = (int) (mMillisLeft / 1000) / 3600;
        int minutes = (int) ((mMillisLeft / 1000) % 3600) / 60;
        int seconds = (int) (mMillisLeft / 1000) % 60;

        if (hours > 0) {
            mTimeLeft = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            mTimeLeft = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * startForeground needs a notification, so the one built for the current state is reused.
     */
    private void startForegroundService() {
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the countdown notification and also posts it, so every caller updates what is on
     * screen. The Notification is returned only for startForeground.
     */
    private Notification createNotification() {

        Intent startActivityIntent = new Intent(TimerService.this, AlarmsActivity2.class);
        startActivityIntent.setAction("se.evnotor.jp.alarmclock.ui.timer.SET_TIMER_ACTIVE_LAYOUT");
        // Each PendingIntent has its own request code (1020 to 1022). FLAG_CANCEL_CURRENT replaces
        // an older one with the same identity when the notification is rebuilt.
        PendingIntent contentIntent = PendingIntent.getActivity(TimerService.this, 1020, startActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Intent startTimerIntent = new Intent(START_PAUSE_TIMER_ACTION);
        startTimerIntent.setAction(START_PAUSE_TIMER_ACTION);
        PendingIntent startPausePendingIntent = PendingIntent.getBroadcast(TimerService.this, 1021, startTimerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Intent addTimeIntent = new Intent(ADD_TIME_ACTION);
        addTimeIntent.setAction(ADD_TIME_ACTION);
        PendingIntent addTimePendingIntent = PendingIntent.getBroadcast(TimerService.this, 1022, addTimeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Action startPauseAction, addTimeAction;

        // Only the label differs: both states send the same broadcast, and the receiver decides
        // between pause and start.
        if (mTimerRunning) {
            startPauseAction = new Notification.Action(R.drawable.ic_snooze, getString(R.string.timer_cancel), startPausePendingIntent);

        } else {
            startPauseAction = new Notification.Action(R.drawable.ic_snooze, getString(R.string.timer_start), startPausePendingIntent);
        }
        addTimeAction = new Notification.Action(R.drawable.ic_alarm_add, getString(R.string.add_timer_time), addTimePendingIntent);

        Notification notification;
        // Build the notification based on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification must name a channel, so the channel is created
            // before the builder uses its id.
            DataModel.getDataModel().createHighNotificationChannel(null);
            Notification.Builder notificationBuilder = new Notification.Builder
                    (TimerService.this, DataModel.getDataModel().getNotificationChannelId()).setContentTitle(getString(R.string.app_name))
                    .setContentText(String.valueOf(mTimeLeft))
                    .setSmallIcon(R.drawable.notification_logo).addAction(startPauseAction).addAction(addTimeAction)
                    .setColor(ContextCompat.getColor(TimerService.this, R.color.colorPrimary)).setAutoCancel(true);
            notificationBuilder.setContentIntent(contentIntent);
            notification = notificationBuilder.build();

        } else {

            // Before Android O there are no channels; the compat builder takes the priority and
            // silence settings directly.
            String actionName;
            if (mTimerRunning) {
                actionName = getString(R.string.timer_cancel);
            } else {
                actionName = getString(R.string.timer_start);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(TimerService.this).setContentTitle(getString(R.string.app_name))
                    .setContentText(String.valueOf(mTimeLeft)).setSmallIcon(R.drawable.notification_logo).setAutoCancel(true).setVibrate(null)
                    .addAction(R.drawable.ic_pause, actionName, startPausePendingIntent)
                    .addAction(R.drawable.ic_alarm_add, getString(R.string.add_timer_time), addTimePendingIntent).setSound(null).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(getResources().getColor(R.color.colorPrimary));
            notificationBuilder.setContentIntent(contentIntent);
            notification = notificationBuilder.build();
        }

        mNotificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    /**
     * The text has to be reformatted before the rebuild, because createNotification reads only
     * mTimeLeft.
     */
    private void updateNotification() {

        formatTimeLeft();
        createNotification();

    }

    /**
     * Publishes the reset event, then clears the finished flag so the next finish publishes its
     * event again.
     */
    private void resetTimer() {
        if(!mSkipMqtt) {
            TimerEventHolder timerEventHolder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_RESET_NEW);
            timerEventHolder.setEndTime(mEndTimeMillis);
            MqttSettingsHandler.publishPayload(timerEventHolder);
        }
        DataModel.getDataModel().getPreferences().setBoolean(TIMER_FINISHED_KEY, false);
        if(mBackToActivity) {
            Intent startActivityIntent = new Intent(getApplicationContext(), AlarmsActivity2.class);
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityIntent.setAction("se.evnotor.jp.alarmclock.ui.timer.SET_TIMER_ACTIVE_LAYOUT");
            startActivity(startActivityIntent);
        }

        // Stopping leads to onDestroy, which stops the sound, saves state and removes the
        // notification.
        stopSelf();
    }

    private void finishTimer() {

        // The sound is started only if it is not already playing, and the finished event is
        // published only while the finished flag is unset, so a repeated finish repeats neither.
        startSound();
        // The stored flag is checked before it is set below, so only the first finish after a
        // reset publishes; repeated finishes still refresh the alarm notification.
        if(!mSkipMqtt && !DataModel.getDataModel().getPreferences().getBoolean(TIMER_FINISHED_KEY, false)) {
            TimerEventHolder timerEventHolder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_FINISHED_NEW);
            timerEventHolder.setEndTime(mEndTimeMillis);
            MqttSettingsHandler.publishPayload(timerEventHolder);
        }
        DataModel.getDataModel().getPreferences().setBoolean(TIMER_FINISHED_KEY, true);

        Intent startActivityIntent = new Intent(getApplicationContext(), AlarmsActivity2.class);
        startActivityIntent.setAction(TIMER_FINISHED_ACTION);
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The full-screen intent opens the activity with the finished action when the alarm
        // appears.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1020, startActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_timer);

        // The custom layout sets its own text colours, so in dark mode the title and reset button
        // are switched to white to stay readable.
        if (DataModel.getDataModel().isDarkMode()) {
            remoteViews.setTextColor(R.id.notif_title, getResources().getColor(android.R.color.white));
            remoteViews.setTextColor(R.id.notif_button_reset, getResources().getColor(android.R.color.white));
        }
        // The reset button sends a broadcast that the registered receiver handles as resetTimer.
        Intent resetIntent = new Intent(TIMER_RESET_ACTION);
        remoteViews.setOnClickPendingIntent(R.id.notif_button_reset, PendingIntent.getBroadcast(getApplicationContext(), 1023, resetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));

        // Marked as an alarm with a full-screen intent and no auto-cancel, so it stays until
        // reset.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), DataModel.getDataModel().getNotificationChannelId())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.notification_logo)
                .setFullScreenIntent(contentIntent, true)
                .setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // Posting under NOTIFICATION_ID replaces the countdown notification.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void startSound() {
        // Checking first means a repeated finish does not start the sound a second time.
        if (!mAlarmSound.isPlaying()) {
            mAlarmSound.play();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered first, so no button broadcast can act on the service while
        // it is being torn down.
        unregisterReceiver(broadcastReceiver);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mAlarmSound.stop();
        serviceRunning = false;
        // commit writes synchronously, so the values are stored before the process can go away.
        // onCreate reads them back under the same keys.
        DataModel.getDataModel().editPreferences().putLong("timer_millis_left", mMillisLeft).commit();
        DataModel.getDataModel().editPreferences().putBoolean("timer_running", mTimerRunning).commit();
        DataModel.getDataModel().editPreferences().putBoolean("timer_finished", mFinished).commit();

        Log.d(TAG, "Destroying");

        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started and never bound.
        return null;
    }
}
