/*
 * Static entry points that carry an alarm through its life: creating, updating, arming,
 * cancelling, deleting, a quick alarm set some minutes from now, and stopping an alarm that is
 * ringing. Each one keeps the alarm database row, the system AlarmManager entry, notifications,
 * MQTT events, the log and the home-screen widget in step. Arming and cancelling are paired
 * through the alarm's request code, so the PendingIntent built in cancelAlarm matches the one
 * setAlarm handed to AlarmManager. setAlarm, cancelAlarm and deleteAlarm take their Context from
 * the DataModel singleton rather than from a caller.
 */
package se.evnotor.jp.alarmclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Toast;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.widget.ClockWidget;

import timber.log.Timber;

public class AlarmHandler {

    private static final String TAG = AlarmHandler.class.getName();

    public static void createNewAlarm(Context context, AlarmValuesHolder alarm) {
        // Create a new alarm (insert it in the db, then activate it)
        int dbinsert = AlarmUtils.saveAlarm(context, alarm);

        // saveAlarm returns -1 when the insert fails; any other value is the new row id.
        if (dbinsert == -1) {
            AlarmUtils.createInsertErrorToast(context);
        } else {
            // The id has to be on the holder before activation, because the MQTT events and
            // notifications started by activateAlarm are keyed by it.
            alarm.setAlarmId(dbinsert);
            // Any nonzero active flag arms the alarm; with 0 the alarm is only stored.
            if (alarm.getAlarmActive() != 0)
                activateAlarm(context, alarm);

        }
    }

    /**
     * Arms the alarm and runs the side effects of an alarm turning on.
     */
    public static void activateAlarm(Context context, AlarmValuesHolder alarm) {
        // The system alarm is armed first, so it is in place even if one of the later side effects
        // fails.
        setAlarm(alarm);

        if (alarm.getSendActivated()) {
            Timber.d("Alarm Activated is choosen");
            MqttSettingsHandler.publishPayload(new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_ACTIVATED, alarm));
        }

        LogDatabase.info("Alarm set at " + DateFormat.longToDateTime(alarm.getAlarmTime()), null);
        // A value of 0 means the alarm does not dismiss itself, so a lasting notification is shown
        // until it is cancelled.
        if (alarm.getAlarmAutoDismiss() == 0) { // Show permanent notification
            DataModel.getDataModel().broadcastAlarmNotification(alarm);
        }

        // Update widget
        updateWidget(context);

        if (alarm.isShowToast()) {
            AlarmUtils.makeNextAlarmToast(context, alarm.getAlarmTime());
        }
        // Runs last and uses the alarm time set above to schedule any "before alarm" MQTT events.
        MqttSettingsHandler.setBeforeAlarmMqtt(context, alarm);

    }

    /**
     * Updates an existing alarm
     *
     * @param alarm
     */
    public static boolean updateAlarm(Context context, AlarmValuesHolder alarm) {
        // Only a successful row update re-arms the alarm, and only when the active flag is exactly
        // 1; an inactive alarm is saved without touching AlarmManager.
        if (AlarmDatabase.updateAlarm(alarm)) {
            Timber.i(TAG, "Alarm with ID %s updated", alarm.getAlarmId());
            if (alarm.getAlarmActive() == 1)
                activateAlarm(context, alarm);
            // True means the row was written, whether or not the alarm was armed.
            return true;
        } else {
            Timber.e(TAG, "Error updating alarm with ID %s", alarm.getAlarmId());
            Toast.makeText(context, context.getResources().getString(R.string.set_alarm_db_update_error),
                Toast.LENGTH_LONG).show();
        }
        return false;
    }


    public static void setNewAlarmTime(AlarmValuesHolder alarm) {

        AlarmDatabase.updateAlarmTime(alarm);
    }

    public static void changeActiveState(int alarmId, int activeState) {
        AlarmDatabase.updateAlarmActive(alarmId, activeState);
    }

    /**
     * Tells the system service ALARM_SERVICE when to call the receiver and with what extra data.
     */

    public static void setAlarm(AlarmValuesHolder alarm) {
        // Uses the app context held by DataModel, so this works without a caller's Context.
        Context context = DataModel.getDataModel().getContext();

        Intent intent = new Intent(context, AlarmsActivity2.class);
        // This intent opens the alarm list when the user taps the system's next-alarm indicator.
        // The per-alarm request code keeps each alarm's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a second.
        PendingIntent showIntent = PendingIntent.getActivity(context,
            alarm.getAlarmRequestCode(), intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarm.getAlarmTime(), showIntent);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingAlarmIntent = AlarmUtils.createAlarmPendingIntent(
            context, alarm, AlarmUtils.alarmReceiverIntent(context, alarm));

        // setAlarmClock fires at the exact time, even in idle mode, and shows the alarm as the
        // next alarm clock; setting the same PendingIntent again replaces the earlier schedule.
        am.setAlarmClock(alarmClockInfo, pendingAlarmIntent);

        Timber.tag(TAG).i("Alarm is set");
    }

    public static void cancelAlarm(AlarmValuesHolder alarm) {
        // Remove the notification in the notification bar
        DataModel.getDataModel().removePendingAlarmNotification(alarm);
        // Notifications are removed first, so they go away even if AlarmManager cannot be reached
        // below.
        DataModel.getDataModel().removeAlarmNotification(alarm);

        Context context = DataModel.getDataModel().getContext();
        Intent intent = AlarmUtils.alarmReceiverIntent(context, alarm);

		/*
         * Create a PendingIntent that points to the receiver with the alarm's request code,
		 * so AlarmManager can match it against the PendingIntent that was set and cancel it.
		 */
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, alarm.getAlarmRequestCode(),
            intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On this early return the database active flag, snooze state and MQTT schedules are left
        // unchanged.
        if (alarmManager == null) {
            Timber.tag(TAG).e("AlarmManager is null, can't cancel alarm");
            Toast.makeText(context, "Cancel alarm error", Toast.LENGTH_LONG).show();
            return;
        }

        // AlarmManager matches by intent and request code, so this removes the entry setAlarm
        // registered for the same alarm.
        alarmManager.cancel(pendingIntent);
        if (alarm.getSendDeactivated())
            MqttSettingsHandler.publishPayload(new AlarmMqttEventHandler(MqttSettingsHandler.ALARMS_MQTT_TYPE_DEACTIVATED, alarm));
        String dateTime = DateFormat.longToDateTime(alarm.getAlarmTime());
        LogDatabase.info(context.getString(R.string.log_cancel_alarm) + " " + dateTime, null);

        MqttSettingsHandler.cancelBeforeAlarmMqtt(context, alarm.getAlarmId());

        // Passing 0L reschedules the holiday notification with no alarm time.
        HolidayModel.scheduleHolidayNotification(0L);

        // The row is marked inactive and any pending snooze time is cleared, so a later reload
        // does not re-arm or re-snooze it.
        changeActiveState(alarm.getAlarmId(), 0);
        AlarmUtils.setNextSnooze(alarm.getAlarmId(), 0L);

        /* Update widget */
        updateWidget(context);
    }


    public static boolean deleteAlarm(AlarmValuesHolder alarm) {
        // Cancelling comes first, so the system alarm, notifications and MQTT schedules are gone
        // even when the row delete below fails.
        cancelAlarm(alarm);

        Context context = DataModel.getDataModel().getContext();
        if (AlarmDatabase.deleteAlarm(alarm.getAlarmId())) {
            // Per-alarm MQTT settings are removed only after the alarm row itself is gone.
            AlarmsMqttSettingsDatabase.deleteMqttSettings(alarm.getAlarmId());
            Timber.tag(TAG).i("Alarm deleted");
            LogDatabase.info(context.getString(R.string.log_alarm_deleted, alarm.getAlarmId()), null);
            return true;
        } else {
            Timber.w("Problem deleting alarm");
            Toast.makeText(context, context.getString(R.string.set_alarm_db_delete_error),
                Toast.LENGTH_SHORT).show();
            LogDatabase.info(context.getString(R.string.log_error_delete_alarm, alarm.getAlarmId()), null);
        }

        return false;
    }

    public static void updateWidget(Context context) {
        Intent intent = new Intent(context, ClockWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Every placed ClockWidget instance is included, so one broadcast refreshes them all.
        int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ClockWidget.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    public static AlarmValuesHolder setFastAlarm(Context context, int minutes) {

        // Minutes are turned into milliseconds and added to now; for example, 10 gives 10 * 60 *
        // 1000 = 600000 ms from the current time.
        long alarmTime = System.currentTimeMillis() + minutes * 60 * 1000;
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        Uri ringtoneUri = Uri.parse(DataModel.getDataModel().getDefaultRingtone());
        Ringtone defaultRingtone = RingtoneManager.getRingtone(context, ringtoneUri);
        int defaultSnoozeLength = DataModel.getDataModel().getSnoozeLength();

        alarm.setAlarmTime(alarmTime);
        alarm.setAlarmRingtone(String.valueOf(ringtoneUri));
        // Ringtone title and URI come from the app-wide default, and the snooze length comes from
        // the global setting.
        alarm.setAlarmRingtoneTitle(defaultRingtone.getTitle(context));
        alarm.setAlarmAutoDismiss(0);
        alarm.setAlarmSnoozeLength(defaultSnoozeLength);

        createNewAlarm(context, alarm);

        // Default MQTT events are attached after createNewAlarm, because they need the id it
        // assigned, and the before-alarm events are then scheduled with them.
        MqttSettingsHandler.addDefaultEventsToAlarm(alarm);
        MqttSettingsHandler.setBeforeAlarmMqtt(context, alarm);

        return alarm;
    }

    public static void stopPendingAlarm(Context context, AlarmValuesHolder alarm, boolean isSnoozed) {
        // Reset the snooze count and next snooze
        AlarmUtils.resetAlarmSnoozeCount(alarm.getAlarmId());
        // Snooze count and next snooze time are reset for both one-time and repeating alarms.
        AlarmUtils.setNextSnooze(alarm.getAlarmId(), 0L);

        // A non-null repeat marks a repeating alarm: its time is moved to the next occurrence,
        // stored, and armed again. A one-time alarm is cancelled, which also marks it inactive.
        if (alarm.getAlarmRepeat() != null) {
            // Correct alarm time after dismiss
            AlarmUtils.correctTime(alarm, isSnoozed);

            // Re-enable the alarm
            alarm.setAlarmActive(1);
            setNewAlarmTime(alarm);
            AlarmHandler.activateAlarm(context, alarm);
        } else {
            AlarmHandler.cancelAlarm(alarm);
        }
    }

}
