/*
 * Handles three notification broadcasts by action. "alarm_notification" shows an alarm
 * notification through DataModel. The holiday action shows a heads-up holiday notification.
 * "alarm_dismiss" removes the alarm's pending notification and stops its pending alarm. When the
 * id is nonzero, it also publishes an MQTT dismiss event and starts the after-alarm handling.
 * Broadcasts with no action or any other action are ignored.
 */
package se.evnotor.jp.alarmclock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationReceiver.class.getName();
    /**
     * Overwritten by the notification and dismiss cases on each broadcast; it becomes 0 when the
     * "alarm_id" extra is absent.
     */
    int alarmId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Broadcast received");

        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "alarm_notification":
                Log.d(TAG, "Showing alarm notification");
                alarmId = intent.getIntExtra("alarm_id", 0);
                // Defaults to 0 when the "time" extra is missing; it is passed on unchecked.
                long alarmTimeInMillis = intent.getLongExtra("time", 0);
                DataModel.getDataModel().showAlarmNotification(alarmId, alarmTimeInMillis);
                break;
            case "se.evnotor.jp.alarmclock.HOLIDAY_NOTIFICATION_BROADCAST":
                Log.d(TAG, "Showing heads-up notification for holidays");
                long holidayInMillis = intent.getLongExtra("holiday_notification_broadcast_millis_extra", 0);
                HolidayModel.showHolidayNotification(holidayInMillis);
                break;
            case "alarm_dismiss":

                alarmId = intent.getIntExtra("alarm_id", 0);

                // Alarm notification dismissed, unregister the alarm
                Log.d(TAG, "Dismissing alarm with id " + alarmId);

                AlarmValuesHolder alarmValuesHolder = new AlarmValuesHolder(alarmId);
                // Both send flags are cleared on the holder before it is handed to the removal and
                // stop calls below.
                alarmValuesHolder.setSendActivated(false);
                alarmValuesHolder.setSendDeactivated(false);

                DataModel.getDataModel().removePendingAlarmNotification(alarmValuesHolder);
                AlarmHandler.stopPendingAlarm(context, alarmValuesHolder, true);

                // Removal and stopping above still run for id 0, but MQTT publishing is skipped
                // for it. Returning here ends onReceive just as the break would.
                if (alarmId == 0) {
                    return;
                }

                AlarmMqttEventHandler alarmEventHandler =
                        new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS, alarmValuesHolder);

                MqttSettingsHandler.publishPayload(alarmEventHandler);

                // Runs after the dismiss payload is published, with the same context and id.
                MqttSettingsHandler.initiateAfterAlarm(context, alarmId, MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM);

                break;
        }
    }

}
