/*
 * Turns alarm broadcasts into actions. A broadcast with no action opens AlarmActivity. Named
 * actions either start AlarmService (new, test, snooze), stop it (dismiss), or publish MQTT
 * payloads through MqttSettingsHandler (auto dismiss, publish before alarm). onReceive first
 * requires extras and a nonzero "alarm_id". It then stores the context, an AlarmValuesHolder built
 * from that id and the event id in fields that the private helpers read, so the helpers must only
 * run after onReceive has set them. Actions not listed in the switch are ignored.
 */
package se.evnotor.jp.alarmclock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.services.AlarmService;
import se.evnotor.jp.alarmclock.ui.AlarmActivity;

import timber.log.Timber;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getName();
    /**
     * Read on each broadcast from a boolean extra whose key is the test-alarm action string; the
     * snooze and test launches forward it.
     */
    private boolean mIsTestAlarm;
    /**
     * Taken from the "eventId" extra, 0 when it is absent; only the publish-before-alarm path uses
     * it.
     */
    int mEventId;
    /**
     * Assigned at the start of onReceive so the helper methods can start and stop services with
     * it.
     */
    private Context mContext;
    private AlarmValuesHolder mAlarmValuesHolder;
    private Intent alarmActivityIntent;

    public AlarmReceiver() {
        mIsTestAlarm = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        Timber.d("Initiate alarm-receiver");

        // A broadcast with no extras cannot carry an alarm id, so it is dropped before anything
        // else.
        if (intent.getExtras() == null) {
            return;
        }

        Timber.d("Intent has extras, go on");

        Bundle bundle = intent.getExtras();
        // Logs every extra for debugging, printing NULL for null values.
        if (bundle != null){
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Timber.d(key + " : " + (value != null ? value : "NULL"));
            }
        }

        int alarmId = intent.getIntExtra("alarm_id", 0);

        // 0 is the default when "alarm_id" is missing, so it marks a broadcast that names no
        // alarm. Nothing is done, not even for the dismiss or snooze actions.
        if (alarmId == 0){
            Timber.e("No alarmID was sent with broadcast");
            return;
        }

        mAlarmValuesHolder = new AlarmValuesHolder(alarmId);

        Timber.d("AlarmValuesHolder ID: %s", mAlarmValuesHolder.getAlarmId());

        mEventId = intent.getIntExtra("eventId", 0);

        Timber.d("Alarm ID in receiver: %s and auto dismiss is: %s", mAlarmValuesHolder.getAlarmId(), mAlarmValuesHolder.getAlarmAutoDismiss());
        Timber.d("Action for receiver is: %s", intent.getAction());

        mIsTestAlarm = intent.getBooleanExtra("se.evnotor.jp.alarmclock.ACTION_TEST_ALARM", false);

        // No action means the alarm itself has fired. NEW_TASK is required to start an activity
        // from a receiver context. SINGLE_TOP with CLEAR_TOP reuses a running AlarmActivity
        // instead of stacking a second one.
        if (intent.getAction() == null){
            Timber.d("Alarm! Start sound and open new activity");
            alarmActivityIntent = new Intent(context.getApplicationContext(), AlarmActivity.class);
            alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmActivityIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
            // Copies the incoming action, which is null in this branch.
            alarmActivityIntent.setAction(intent.getAction());
            context.startActivity(alarmActivityIntent);

        } else {
            Timber.d("Receiver action: %s", intent.getAction());
            switch (intent.getAction()) {
                case "se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE":
                    snoozeAlarmService();
                    break;
                case "se.evnotor.jp.alarmclock.ACTION_AUTO_DISMISS":
                // Both auto-dismiss actions set auto dismiss to 1 on the holder before it is
                // passed to the MQTT handler in launchAutoDismiss.
                case "se.evnotor.jp.alarmclock.ACTION_TEST_AUTO_DISMISS":
                    mAlarmValuesHolder.setAlarmAutoDismiss(1);
                    launchAutoDismiss(intent.getAction());
                    break;
                case "se.evnotor.jp.alarmclock.ACTION_PUBLISH_BEFORE_ALARM":
                    launchPublishBeforeAlarm();
                    break;
                case "se.evnotor.jp.alarmclock.ACTION_NOTIF_DISMISS":
                    stopAlarmService();
                    break;
                case "se.evnotor.jp.alarmclock.ACTION_NEW_ALARM":
                    launchNewAlarm();
                    break;
                // The holder's test flag is set here, but launchTestAlarm forwards mIsTestAlarm
                // from the broadcast, not the holder's flag.
                case "se.evnotor.jp.alarmclock.ACTION_TEST_ALARM":
                    mAlarmValuesHolder.setTestAlarm(true);
                    launchTestAlarm();
                    break;
            }
        }
    }

    /**
     * Always publishes a dismiss-type MQTT payload. Only the real auto-dismiss action also stops
     * the pending alarm, using a fresh holder filled by setAllValues from the same id and false as
     * the last argument. The test variant only publishes.
     */
    private void launchAutoDismiss(String pAction){
        Timber.d("Auto-dismissing alarm");
        AlarmMqttEventHandler autoDismissEventHandler =
                new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS, mAlarmValuesHolder);

        MqttSettingsHandler.publishPayload(autoDismissEventHandler);

        if (!pAction.equals("se.evnotor.jp.alarmclock.ACTION_TEST_AUTO_DISMISS")){
            AlarmValuesHolder autoDismissAlarmValuesHolder = new AlarmValuesHolder();
            autoDismissAlarmValuesHolder.setAllValues(mAlarmValuesHolder.getAlarmId());
            AlarmHandler.stopPendingAlarm(mContext, autoDismissAlarmValuesHolder, false);
        }

    }

    /**
     * The MQTT handler is built from the event id alone; without an "eventId" extra this is 0.
     */
    private void launchPublishBeforeAlarm(){
        Timber.d("Want to publish before alarm");

        AlarmMqttEventHandler publishBeforeEventHandler = new AlarmMqttEventHandler(mEventId);

        Timber.d("Event ID: %s", mEventId);

        MqttSettingsHandler.publishPayload(publishBeforeEventHandler);
    }

    /**
     * Forwards the alarm id and the holder's test flag. From Android 8.0 on, a service started
     * from the background must use startForegroundService, and that service must then promote
     * itself to the foreground.
     */
    private void launchNewAlarm(){
        Intent alarmIntent = new Intent(mContext, AlarmService.class);
        alarmIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
        alarmIntent.putExtra("se.evnotor.jp.alarmclock.ACTION_TEST_ALARM", mAlarmValuesHolder.isTestAlarm());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(alarmIntent);
        } else {
            mContext.startService(alarmIntent);
        }

    }

    /**
     * Unlike launchNewAlarm, this sets the test action on the service intent, so AlarmService can
     * tell the two starts apart.
     */
    private void launchTestAlarm(){
        Intent alarmIntent = new Intent(mContext, AlarmService.class);

        mAlarmValuesHolder.setTestAlarm(true);
        alarmIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
        alarmIntent.putExtra("se.evnotor.jp.alarmclock.ACTION_TEST_ALARM", mIsTestAlarm);
        alarmIntent.setAction("se.evnotor.jp.alarmclock.ACTION_TEST_ALARM");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(alarmIntent);
        } else {
            mContext.startService(alarmIntent);
        }

    }

    /**
     * Stops AlarmService without passing any alarm id, so whatever the service is running is
     * stopped.
     */
    private void stopAlarmService(){
        mContext.stopService(new Intent(mContext, AlarmService.class));
    }

    /**
     * Sends the snooze action with the alarm's snooze length. The length is read from a second
     * holder built from the same id and widened to a double for the "snooze_time" extra.
     */
    private void snoozeAlarmService(){
        Intent alarmIntent = new Intent(mContext, AlarmService.class);
        alarmIntent.putExtra("alarm_id", mAlarmValuesHolder.getAlarmId());
        alarmIntent.putExtra("se.evnotor.jp.alarmclock.ACTION_TEST_ALARM", mIsTestAlarm);
        alarmIntent.setAction("se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE");

        AlarmValuesHolder snoozeServiceAlarmValuesHolder = new AlarmValuesHolder(mAlarmValuesHolder.getAlarmId());
        double snoozeTime = snoozeServiceAlarmValuesHolder.getAlarmSnoozeLength();

        alarmIntent.putExtra("snooze_time", snoozeTime);

        Timber.d("Snooze time: %s", snoozeServiceAlarmValuesHolder.getAlarmSnoozeLength());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(alarmIntent);
        } else {
            mContext.startService(alarmIntent);
        }

    }
}
