/*
 * Runs a ringing alarm as a foreground service. onStartCommand rebuilds the alarm from a non-zero
 * "alarm_id" extra and then takes one of three paths: snooze reschedules the alarm and stops; an
 * MQTT dismiss runs stopAlarm; any other action shows a full-screen notification and starts the
 * sound with a max-duration timer. The fields mAlarmValuesHolder, mIsStarted, mIntentAction,
 * mAlarmTime and mHandler are shared across these paths. A different alarm arriving while one is
 * active is pushed one minute later. Dismissal runs through stopAlarm, reached from the MQTT
 * receiver or from onDestroy whenever the service ends for a non-snooze reason.
 */
package se.evnotor.jp.alarmclock.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

import se.evnotor.jp.alarmclock.AlarmWakeLock;
import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.database.StatisticDatabaseNew;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.ringtone.AlarmSound;
import se.evnotor.jp.alarmclock.support.Events;
import se.evnotor.jp.alarmclock.ui.AlarmActivity;

import timber.log.Timber;

public class AlarmService extends Service {
    /**
     * Channel id shared by the ringing and snooze notifications; setupNotificationChannel creates
     * it on API 26 and later.
     */
    public static final String NOTIFICATION_CHANNEL = "Alarm Service Notification";
    /**
     * Extra key for the test-alarm flag, passed on to the activity and to the notification
     * buttons.
     */
    public static final String TEST_ALARM_EXTRA = "se.evnotor.jp.alarmclock.ACTION_TEST_ALARM";
    /**
     * Handled both as a start action and as a broadcast to MqttReceiver.
     */
    public static final String MQTT_DISMISS = "se.evnotor.jp.alarmclock.MQTT_DISMISS_ALARM";

    private static final String TAG = AlarmService.class.getName();

    /**
     * Used for startForeground, for the cancel in onDestroy, and as the base of the pending-intent
     * request codes: 25, 30 and 35 keep the three pending intents apart.
     */
    private static final int NOTIFICATION_ID = 25;
    private Context mContext;
    private Intent mAlarmActivityIntent;
    private NotificationManager mNotificationManager;
    private MqttReceiver mMqttReceiver;

    /**
     * Binding only toggles isBound; the binder exposes nothing.
     */
    private IBinder mBinder = new Binder();
    private boolean isBound = false;
    EventBus mEventBus = new EventBus();

    private StatisticDatabaseNew mStatisticDatabase;
    /**
     * Holds the start timestamp while ringing; stopAlarm and snoozeAlarm overwrite it with the
     * elapsed time.
     */
    private long mAlarmTime;
    private AlarmValuesHolder mAlarmValuesHolder;
    private AlarmSound mAlarmSound;

    private boolean mNoRingtone = false;
    private boolean mDarkMode = false;
    private String mIntentAction;
    NotificationCompat.Builder mNotificationCompat;
    /**
     * Set once an alarm is accepted; it gates the duplicate check, the MQTT receiver and the
     * stopAlarm call in onDestroy.
     */
    private boolean mIsStarted = false;

    /**
     * Runs the once-a-second max-duration ticker posted in startAlarmSound.
     */
    private Handler mHandler;
    private long mMaxAlarmDuration;
    private long mMillisAlarmTime;
    /**
     * -1 means no snooze-count limit is configured.
     */
    private int mSnoozeCountThreshold = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The DataModel context, not the service, is used to build intents, pending intents and
        // notifications.
        mContext = DataModel.getDataModel().getContext();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once and reused; startup fills in the alarm-specific extras each time.
        mAlarmActivityIntent = new Intent(mContext, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addCategory(Intent.CATEGORY_DEFAULT);
        mStatisticDatabase = new StatisticDatabaseNew(this);
        mMqttReceiver = new MqttReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Not exported, so the MQTT_DISMISS broadcast is received only from within this app.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction(MQTT_DISMISS);
        ContextCompat.registerReceiver(this, mMqttReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no alarm to ring, so nothing is done and the system is not asked
        // to restart.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Takes the CPU wake lock before any work so the device stays awake while the alarm is set
        // up.
        AlarmWakeLock.cpuWakeLock(getApplicationContext());
        AlarmValuesHolder parcelledAlarmValuesHolder = null;
        if (intent.getExtras() != null) {
            parcelledAlarmValuesHolder = intent.getExtras().getParcelable("ALARM_VALUES_HOLDER");
        }

        // An id of 0 is treated as no id; only this path builds a holder, and any other start
        // stops the service.
        if (parcelledAlarmValuesHolder == null && intent.getIntExtra("alarm_id", 0) != 0) {
            AlarmValuesHolder alarmValuesHolder = new AlarmValuesHolder(intent.getIntExtra("alarm_id", 0));
            alarmValuesHolder.setTestAlarm(intent.getBooleanExtra(TEST_ALARM_EXTRA, false));
            Timber.d("Alarm ID from holder: %s", alarmValuesHolder.getAlarmId());
            // Example: alarm 3 is ringing and alarm 7 starts. Alarm 7 is rescheduled for now plus
            // 60000 ms and alarm 3 keeps ringing. The same id arriving again replaces the holder
            // and restarts the sound.
            if (mIsStarted && mAlarmValuesHolder.getAlarmId() != alarmValuesHolder.getAlarmId()) {
                // Duplicate alarm, postpone 1 minute
                Timber.tag(TAG).i("Alarm already started, postpone 1 minute");
                postponeDuplicateAlarm(alarmValuesHolder);
                return START_STICKY;
            } else {
                mAlarmValuesHolder = alarmValuesHolder;
                mIsStarted = true;
            }
            // A null action becomes "ACTION_NULL" so the later equals calls on mIntentAction
            // cannot throw.
            mIntentAction = intent.getAction();
            if (mIntentAction == null) {
                mIntentAction = "ACTION_NULL";
            }
            Timber.d("Action for AlarmService: %s", mIntentAction);
            // Read on every start because the threshold depends on the current holder.
            readSnoozeCountThreshold();
            if (mIntentAction.equals("se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE")) {
                Timber.d("Snooze alarm");

                // Snooze
                snoozeAlarm(intent.getDoubleExtra("snooze_time", mAlarmValuesHolder.getAlarmSnoozeLength()));
                startForeground(NOTIFICATION_ID, getSnoozeNotification());
            } else if (mIntentAction.equals(MQTT_DISMISS)) {
                stopAlarm();
            } else {
                mAlarmActivityIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
                mAlarmActivityIntent.putExtra(TEST_ALARM_EXTRA, mAlarmValuesHolder.isTestAlarm());
                mAlarmActivityIntent.setAction(intent.getAction());
                mAlarmActivityIntent.setAction("REGULAR_ALARM");
                // NEW_TASK is needed to start an activity from a service context.
                mAlarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // The channel must exist before startForeground posts on it.
                setupNotificationChannel();
                startForeground(NOTIFICATION_ID, getNotification());
                // For puzzle type 3 the MQTT service is started for dismissal; stopAlarm sends the
                // matching stop action.
                if (mAlarmValuesHolder.getAlarmPuzzle() == 3) {
                    startMqttService();
                }
                startAlarmSound();
            }
            Log.d(TAG, "Service action: " + mIntentAction);
            return START_STICKY;
        } else {
            Timber.d("AlarmValuesHolder and AlarmID is null");
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    private void readSnoozeCountThreshold() {
        AlarmMqttEventHandler mqttSettingsSnoozeCount = new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT, mAlarmValuesHolder);
        // An event id of 0 means no snooze-count MQTT setting exists, so the threshold stays -1.
        if (mqttSettingsSnoozeCount.getEventId() == 0) {
            return;
        }
        // The threshold comes from the setting's minutes string; a non-numeric value throws
        // NumberFormatException out of onStartCommand.
        mSnoozeCountThreshold = Integer.parseInt(mqttSettingsSnoozeCount.getMinutes());
        Timber.d("Snooze count threshold: %s", mSnoozeCountThreshold);
        Timber.d("Times snoozed: %s", AlarmUtils.getAlarmSnoozeCount(mAlarmValuesHolder.getAlarmId()));
    }

    private void setupNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        CharSequence name = "AlarmService Notification";
        String description = getString(R.string.mqtt_service_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
        channel.setDescription(description);
        // The channel has no sound and no vibration because AlarmSound produces both.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(channel);
    }

    private Notification getNotification() {
        NotificationCompat.Builder createdNotification = createNotification();

        if (createdNotification == null) {
            return null;
        } else {
            return createdNotification.build();
        }
    }

    private Notification getSnoozeNotification() {
        NotificationCompat.Builder createdNotification = createSnoozeNotification();

        if (createdNotification == null) {
            return null;
        } else {
            return createdNotification.build();
        }
    }

    private NotificationCompat.Builder createNotification() {
        // The full-screen intent opens AlarmActivity. FLAG_UPDATE_CURRENT makes the extras of the
        // current alarm replace those of an earlier pending intent with the same request code.
        PendingIntent intentActivity = PendingIntent.getActivity(mContext, NOTIFICATION_ID, mAlarmActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_alarm);

        // In dark mode the title is made white so it stays readable.
        if (DataModel.getDataModel().isDarkMode()) {
            notificationLayout.setTextColor(R.id.notif_title, getResources().getColor(android.R.color.white));
        }
        // The dismiss and snooze buttons broadcast to AlarmReceiver with the alarm id and the test
        // flag, so the receiver can route back to this service.
        Intent cancelIntent = new Intent(mContext, AlarmReceiver.class);
        cancelIntent.setAction("se.evnotor.jp.alarmclock.ACTION_NOTIF_DISMISS");
        cancelIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
        cancelIntent.putExtra(TEST_ALARM_EXTRA, mAlarmValuesHolder.isTestAlarm());

        Intent snoozeIntent = new Intent(mContext, AlarmReceiver.class);
        snoozeIntent.setAction("se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE");
        snoozeIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
        snoozeIntent.putExtra(TEST_ALARM_EXTRA, mAlarmValuesHolder.isTestAlarm());

        notificationLayout.setOnClickPendingIntent(R.id.notif_button_dismiss,
                PendingIntent.getBroadcast(mContext, NOTIFICATION_ID + 5,
                        cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationLayout.setOnClickPendingIntent(R.id.notif_button_snooze,
                PendingIntent.getBroadcast(mContext, NOTIFICATION_ID + 10, snoozeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The builder is kept in mNotificationCompat. The custom view carries the two buttons, and
        // the full-screen intent can show the activity over the lock screen.
        mNotificationCompat = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .setSmallIcon(R.drawable.ic_alarm_off_icon)
                .setFullScreenIntent(intentActivity, true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory("alarm")
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        return mNotificationCompat;
    }

    /**
     * Plain notification with a title only, used while the snooze path finishes.
     */
    private NotificationCompat.Builder createSnoozeNotification() {
        Timber.d("Snooze. Alarm ID: %s", mAlarmValuesHolder.getAlarmId());
        mNotificationCompat = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                .setContentTitle("Snooze alarm")
                .setSmallIcon(R.drawable.ic_alarm_off_icon)
                .setAutoCancel(false);
        return mNotificationCompat;
    }

    private void startAlarmSound() {
        // The same alarm id starting again while it rings gets a new sound and timeout, so the
        // ones already running are stopped first.
        stopAlarmSound();
        // Clears the ticker of an earlier ring so that two timeouts never run at once.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Publishes the MQTT alarm-start event after 2.5 s on a separate handler, which the
        // removeCallbacksAndMessages calls on mHandler do not cancel.
        new Handler().postDelayed(() -> {
            AlarmMqttEventHandler alarmMqttEventHandler = new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_ALARM_START, mAlarmValuesHolder);
            MqttSettingsHandler.publishPayload(alarmMqttEventHandler);
        }, 2500);
        String logMessage = getString(R.string.log_alarm_started, mAlarmValuesHolder.getAlarmId());
        LogDatabase.info(logMessage, null);
        // Save start time to measure how long the alarm rang
        mAlarmTime = DataModel.getDataModel().getTimeRightNow();

        // Stop alarm after max duration
        mHandler = new Handler();
        // Minutes to milliseconds: for example, 10 gives 600000. Zero or less disables the
        // timeout.
        mMaxAlarmDuration = DataModel.getDataModel().getAlarmDuration() * 60 * 1000;
        if (mMaxAlarmDuration > 0) {
            Timber.d("Max duration: %s", mMaxAlarmDuration);
            // Each tick adds 1000 to mMillisAlarmTime. With 600000 the 601st tick exceeds it, and
            // stopSelf then leads onDestroy to run stopAlarm.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMillisAlarmTime += 1000;
                    if (mMillisAlarmTime > mMaxAlarmDuration) {
                        Timber.d("Stopping alarm after max duration");
                        LogDatabase.info(getString(R.string.log_alarm_max_duration_exceeded) + " (" + (mMaxAlarmDuration / 60 / 1000) + " min)", null);
                        stopSelf();
                    } else {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }

        // The sound object is created even for a silent alarm so vibration is still configured;
        // only playback is skipped.
        initiateAlarmSound();
        if (!mNoRingtone) {
            mAlarmSound.play(mAlarmValuesHolder.getVolume(), mAlarmValuesHolder.isSkipFade());
        }
    }

    private void initiateAlarmSound() {
        // A null or "silent" ringtone suppresses playback.
        if (mAlarmValuesHolder.getAlarmRingtone() == null || mAlarmValuesHolder.getAlarmRingtone().equals("silent")) {
            mNoRingtone = true;
        }

        String ringtone;
        // For an initiated holder without a ringtone, the system default alarm URI is passed to
        // AlarmSound.
        if (mAlarmValuesHolder.isInitiated()) {
            if (mAlarmValuesHolder.getAlarmRingtone() == null) {
                Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = String.valueOf(defaultRingtone);
            } else {
                ringtone = mAlarmValuesHolder.getAlarmRingtone();
            }
        } else {
            ringtone = mAlarmValuesHolder.getAlarmRingtone();
        }

        mAlarmSound = new AlarmSound(mContext, ringtone, DataModel.getDataModel().getAscendingVolume());
        mAlarmSound.setVibrate(mAlarmValuesHolder.getVibrateMode());
    }

    private void postponeDuplicateAlarm(AlarmValuesHolder alarmValuesHolder) {
        // Reschedules the incoming alarm one minute from now. The warning logs the id that is
        // still ringing.
        long timePlusMin = DataModel.getDataModel().getTimeRightNow() + 60000L;
        alarmValuesHolder.setAlarmTime(timePlusMin);
        alarmValuesHolder.setTestAlarm(mIntentAction.equals(TEST_ALARM_EXTRA));
        AlarmHandler.activateAlarm(this, alarmValuesHolder);
        LogDatabase.warn(getString(R.string.log_alarm_duplicate_postpone_title, mAlarmValuesHolder.getAlarmId()),
                getString(R.string.log_alarm_duplicate_postpone));
    }

    private void snoozeAlarm(double snoozeLength) {
        Timber.d("Snooze: %s", snoozeLength);
        // A length of 0 becomes 5 minutes; lengths are in minutes, for example 9 gives 540000 ms.
        if (snoozeLength == 0) {
            snoozeLength = 5;
        }
        stopAlarmSound();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // For non-test alarms, the start timestamp becomes the elapsed ringing time.
        if (!mIntentAction.equals(TEST_ALARM_EXTRA) && !mAlarmValuesHolder.isTestAlarm()) {
            mAlarmTime = DataModel.getDataModel().getTimeRightNow() - mAlarmTime;
        }

        long snoozeTime = (int) (snoozeLength * 1000 * 60);
        // The snooze deadline is taken from the wall clock, not from DataModel's time.
        snoozeTime += System.currentTimeMillis();
        Timber.d("New alarmtime after snooze: %s", snoozeTime);
        mAlarmValuesHolder.setAlarmTime(snoozeTime);
        // The same holder is rescheduled with the new alarm time.
        AlarmHandler.activateAlarm(this, mAlarmValuesHolder);

        LogDatabase.info(getString(R.string.log_alarm_snoozed, mAlarmValuesHolder.getAlarmId()), null);
        AlarmMqttEventHandler alarmMqttEventHandler = new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE, mAlarmValuesHolder);
        MqttSettingsHandler.publishPayload(alarmMqttEventHandler);
        MqttSettingsHandler.initiateAfterAlarm(getApplicationContext(), mAlarmValuesHolder.getAlarmId(), MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_SNOOZE);

        // The stored count is incremented before the threshold check. With a threshold of 3, the
        // third snooze publishes the snooze-count event and resets the count to 0.
        int snoozeCount = AlarmUtils.getAlarmSnoozeCount(mAlarmValuesHolder.getAlarmId());
        snoozeCount += 1;
        AlarmUtils.updateAlarmSnoozeCount(mAlarmValuesHolder.getAlarmId(), snoozeCount);

        if (mSnoozeCountThreshold != -1) {
            if (AlarmUtils.getAlarmSnoozeCount(mAlarmValuesHolder.getAlarmId()) >= mSnoozeCountThreshold) {
                LogDatabase.info(getString(R.string.log_snooze_count_reached) + " (" + snoozeCount + ")", null);
                AlarmMqttEventHandler snoozeCountEventHandler = new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT, mAlarmValuesHolder);
                MqttSettingsHandler.publishPayload(snoozeCountEventHandler);
                AlarmUtils.resetAlarmSnoozeCount(mAlarmValuesHolder.getAlarmId());
            }
        }

        AlarmUtils.setNextSnooze(mAlarmValuesHolder.getAlarmId(), snoozeTime);

        // Posts on the default EventBus so listeners can react to the snooze.
        EventBus.getDefault().post(new Events.AlarmEvent(mAlarmValuesHolder, Events.AlarmEvent.EVENT_SNOOZE));
        // onDestroy sees the snooze action and does not call stopAlarm.
        stopSelf();
    }

    private void stopAlarmSound() {
        if (mAlarmSound != null) {
            mAlarmSound.stop();
        }
    }

    private void stopAlarm() {
        DataModel dataModel = DataModel.getDataModel();
        long timeRightNow = dataModel.getTimeRightNow();
        // Example: started at 07:00:00 and dismissed at 07:02:30 gives 150000 ms, which is
        // formatted into the log message.
        mAlarmTime = timeRightNow - mAlarmTime;
        stopAlarmSound();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        Timber.d("Alarm ID alarming: %s", mAlarmValuesHolder.getAlarmId());
        String dismissMessage = getString(R.string.log_dismissed_after) + DateFormat.reformatTime(mAlarmTime);
        LogDatabase.info(getString(R.string.log_alarm_dismissed, mAlarmValuesHolder.getAlarmId()), dismissMessage);
        AlarmMqttEventHandler alarmMqttEventHandler = new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS, mAlarmValuesHolder);
        MqttSettingsHandler.publishPayload(alarmMqttEventHandler);
        MqttSettingsHandler.initiateAfterAlarm(getApplicationContext(), mAlarmValuesHolder.getAlarmId(), MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM);

        // Stop next alarm
        if (mIntentAction.equals(TEST_ALARM_EXTRA) || mAlarmValuesHolder.isTestAlarm()) {
            // A test alarm only removes its notification; a real alarm has its pending schedule
            // handled by stopPendingAlarm with both send flags cleared.
            dataModel.removeAlarmNotification(mAlarmValuesHolder);
        } else {
            mAlarmValuesHolder.setSendActivated(false);
            mAlarmValuesHolder.setSendDeactivated(false);
            AlarmHandler.stopPendingAlarm(this, mAlarmValuesHolder, false);
        }

        // Stops the MQTT dismissal service that startMqttService started at ring time.
        if (mAlarmValuesHolder.getAlarmPuzzle() == 3) {
            MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS_STOP");
        }
        EventBus.getDefault().post(new Events.AlarmEvent(mAlarmValuesHolder, Events.AlarmEvent.EVENT_DISMISS));
        // Cleared so that onDestroy, or a further MQTT dismiss, does not run this a second time.
        mIsStarted = false;
        stopSelf();
    }

    private void startMqttService() {
        Timber.d("MQTT Dismiss choosen, start service");
        MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(mMqttReceiver);
        // The snooze path already rescheduled and cleaned up in snoozeAlarm. Every other action
        // that was handled, timeout included, is finished through stopAlarm here, unless an MQTT
        // dismiss already ran it.
        if (mIsStarted && mIntentAction != null && !mIntentAction.equals("se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE")) {
            stopAlarm();
        } else {
            mIntentAction = null;
        }
        // Runs whichever path ended the service, so the pending notification is always removed
        // when a holder exists.
        if (mAlarmValuesHolder != null) {
            DataModel.getDataModel().removePendingAlarmNotification(mAlarmValuesHolder);
        }
        // Removes the foreground notification posted under NOTIFICATION_ID.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Receives MQTT_DISMISS broadcasts registered in onCreate and dismisses only while an alarm is
     * active.
     */
    class MqttReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsStarted && intent.getAction() != null && intent.getAction().equals(MQTT_DISMISS)) {
                stopAlarm();
            }
        }
    }
}
