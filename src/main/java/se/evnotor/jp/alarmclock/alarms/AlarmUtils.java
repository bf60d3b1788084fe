package se.evnotor.jp.alarmclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import se.evnotor.jp.alarmclock.MqttData;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Repeat;
import se.evnotor.jp.alarmclock.WeekDays;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.services.AlarmService;

import timber.log.Timber;

/**
 * Static helpers for scheduling: the intents AlarmManager fires at AlarmReceiver, the next ring
 * time on the repeat days (skipping holidays when asked), test rings, re-arming after boot, the
 * per-alarm snooze store and the next MQTT event of an alarm.
 */
public class AlarmUtils {

    private static final String TAG = AlarmUtils.class.getName();

    /**
     * AlarmReceiver starts AlarmService for this action, so the alarm rings.
     */
    private static final String ACTION_NEW_ALARM = "se.evnotor.jp.alarmclock.ACTION_NEW_ALARM";
    /**
     * AlarmReceiver publishes the dismiss event and stops the alarm without ringing.
     */
    private static final String ACTION_AUTO_DISMISS = "se.evnotor.jp.alarmclock.ACTION_AUTO_DISMISS";
    private static final String ACTION_TEST_ALARM = "se.evnotor.jp.alarmclock.ACTION_TEST_ALARM";
    private static final String ACTION_TEST_AUTO_DISMISS = "se.evnotor.jp.alarmclock.ACTION_TEST_AUTO_DISMISS";

    private static final String PREF_NEXT_SNOOZE = "se.evnotor.jp.alarmclock.ALARM_NEXT_SNOOZE_";
    private static final String PREF_SNOOZE_COUNT = "se.evnotor.jp.alarmclock.ALARM_SNOOZE_COUNT_";

    /**
     * At most this many holidays in a row are skipped, so the search for a day always ends.
     */
    private static final int MAX_HOLIDAYS_SKIPPED = 366;

    /**
     * Inserts the alarm.
     *
     * @return The new id, or -1 if the insert failed.
     */
    public static int saveAlarm(Context context, AlarmValuesHolder alarm) {
        return AlarmDatabase.insertAlarm(alarm);
    }

    public static void createInsertErrorToast(Context context) {
        Toast.makeText(context, context.getString(R.string.set_alarm_db_insert_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows how long it is until the alarm, rounded up to whole minutes. Must run on a thread with
     * a Looper.
     */
    public static void makeNextAlarmToast(Context context, long alarmTime) {
        long millisLeft = Math.max(0L, alarmTime - DataModel.getDataModel().getTimeRightNow());
        long minutesLeft = (millisLeft + 59999L) / 60000L;
        long days = minutesLeft / (24 * 60);
        long hours = (minutesLeft / 60) % 24;
        long minutes = minutesLeft % 60;

        String text;
        if (days > 0) {
            text = context.getString(R.string.next_alarm_toast_days, days, hours, minutes);
        } else {
            text = context.getString(R.string.next_alarm_toast, hours, minutes);
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The intent AlarmManager delivers when the alarm is due. It depends only on the alarm's id and
     * auto-dismiss value, so AlarmHandler.cancelAlarm can build the same one again. A snoozed test
     * ring gets the test action instead: it comes back as a test, beside the alarm's own entry.
     */
    public static Intent alarmReceiverIntent(Context context, AlarmValuesHolder alarm) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (alarm.isTestAlarm()) {
            intent.setAction(alarm.getAlarmAutoDismiss() == 1 ? ACTION_TEST_AUTO_DISMISS : ACTION_TEST_ALARM);
            intent.putExtra(AlarmService.TEST_ALARM_EXTRA, true);
        } else {
            intent.setAction(alarm.getAlarmAutoDismiss() == 1 ? ACTION_AUTO_DISMISS : ACTION_NEW_ALARM);
        }
        intent.putExtra("alarm_id", alarm.getAlarmId());
        return intent;
    }

    /**
     * A broadcast PendingIntent with the alarm's request code, as AlarmHandler.cancelAlarm expects.
     * The entry for the other action is cancelled first, so switching auto-dismiss on or off does
     * not leave the old one armed. A test ring leaves the alarm's own entry alone.
     */
    public static PendingIntent createAlarmPendingIntent(Context context, AlarmValuesHolder alarm, Intent intent) {
        if (alarm.isTestAlarm()) {
            return PendingIntent.getBroadcast(context, alarm.getAlarmRequestCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Intent otherIntent = new Intent(intent);
        otherIntent.setAction(ACTION_NEW_ALARM.equals(intent.getAction()) ? ACTION_AUTO_DISMISS : ACTION_NEW_ALARM);
        PendingIntent otherPendingIntent = PendingIntent.getBroadcast(context, alarm.getAlarmRequestCode(),
            otherIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (otherPendingIntent != null && alarmManager != null) {
            alarmManager.cancel(otherPendingIntent);
            otherPendingIntent.cancel();
        }

        return PendingIntent.getBroadcast(context, alarm.getAlarmRequestCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Moves the alarm's time, in place, to its next occurrence after now, or after its current
     * time when isSnoozed is true (skip the pending occurrence). The hour and minute are kept, the
     * day must be one of the repeat days (any day for a one-off alarm), and holidays are skipped
     * when the alarm asks for it. A one-off alarm that is still ahead keeps its date.
     *
     * @return The same holder.
     */
    public static AlarmValuesHolder correctTime(AlarmValuesHolder alarm, boolean isSnoozed) {
        alarm.setAlarmTime(nextOccurrence(alarm, isSnoozed, true));
        return alarm;
    }

    /**
     * The next time the alarm rings after now. The holder is left unchanged.
     */
    public static long getNextAlarm(AlarmValuesHolder alarm) {
        return nextOccurrence(alarm, false, false);
    }

    private static long nextOccurrence(AlarmValuesHolder alarm, boolean skipCurrent, boolean notifyHoliday) {
        long now = DataModel.getDataModel().getTimeRightNow();
        List<Integer> repeatDays = getRepeatCalendarDays(alarm.getAlarmRepeat());

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(alarm.getAlarmTime());
        int hour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = alarmCalendar.get(Calendar.MINUTE);

        long threshold = skipCurrent ? Math.max(now, alarm.getAlarmTime()) : now;
        Calendar next = Calendar.getInstance();
        if (repeatDays.isEmpty() && !skipCurrent && alarm.getAlarmTime() > now) {
            next.setTimeInMillis(alarm.getAlarmTime());
        } else {
            next.setTimeInMillis(threshold);
        }
        setTimeOfDay(next, hour, minute);

        long skippedHoliday = 0L;
        int holidaysSkipped = 0;
        while (true) {
            if (next.getTimeInMillis() > threshold
                && (repeatDays.isEmpty() || repeatDays.contains(next.get(Calendar.DAY_OF_WEEK)))) {
                if (!alarm.isSkipHolidays() || holidaysSkipped >= MAX_HOLIDAYS_SKIPPED
                    || !HolidayModel.isDateHoliday(next.getTimeInMillis())) {
                    break;
                }
                if (skippedHoliday == 0L) {
                    skippedHoliday = next.getTimeInMillis();
                }
                holidaysSkipped++;
            }
            // Adding calendar days keeps the wall-clock time across daylight saving changes.
            next.add(Calendar.DAY_OF_MONTH, 1);
            setTimeOfDay(next, hour, minute);
        }

        if (notifyHoliday && skippedHoliday != 0L) {
            Timber.tag(TAG).i("Alarm %s skips the holiday at %s", alarm.getAlarmId(), skippedHoliday);
            HolidayModel.scheduleHolidayNotification(skippedHoliday);
        }
        return next.getTimeInMillis();
    }

    private static void setTimeOfDay(Calendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Monday-first repeat days as Calendar days. Empty for a one-off alarm (null or "").
     */
    private static List<Integer> getRepeatCalendarDays(String repeat) {
        List<Integer> calendarDays = new ArrayList<>();
        if (repeat == null) {
            return calendarDays;
        }
        for (Integer day : Repeat.makeRepeatArrayList(repeat.split(","))) {
            calendarDays.add(WeekDays.convertFromSundayFirst(day));
        }
        return calendarDays;
    }

    /**
     * Arms every active alarm again, e.g. after a reboot or when holidays changed. A pending snooze
     * is armed at its own time; otherwise the time is corrected and stored first.
     */
    public static void reActivateAllActiveAlarms(Context context) {
        Cursor cursor = AlarmDatabase.getAllAlarms();
        if (cursor == null) {
            return;
        }
        List<AlarmValuesHolder> activeAlarms = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            AlarmValuesHolder alarm = new AlarmValuesHolder(cursor);
            if (alarm.getAlarmActive() == 1) {
                activeAlarms.add(alarm);
            }
        }
        cursor.close();

        long now = DataModel.getDataModel().getTimeRightNow();
        for (AlarmValuesHolder alarm : activeAlarms) {
            alarm.setShowToast(false);
            long nextSnooze = getNextSnooze(alarm.getAlarmId());
            if (nextSnooze > now) {
                alarm.setAlarmTime(nextSnooze);
            } else {
                if (nextSnooze != 0L) {
                    setNextSnooze(alarm.getAlarmId(), 0L);
                }
                correctTime(alarm, false);
                AlarmHandler.setNewAlarmTime(alarm);
            }
            AlarmHandler.activateAlarm(context, alarm);
        }
        Timber.tag(TAG).i("Re-activated %s alarms", activeAlarms.size());
    }

    /**
     * Rings the alarm now as a test: AlarmReceiver starts it with the test flag, so dismissing it
     * leaves the scheduled alarm untouched. An "only publish" alarm only publishes.
     */
    public static void startAlarm(AlarmValuesHolder alarm, Context context) {
        if (alarm == null || alarm.getAlarmId() <= 0) {
            Timber.tag(TAG).w("No alarm to start");
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarm.getAlarmAutoDismiss() == 1 ? ACTION_TEST_AUTO_DISMISS : ACTION_TEST_ALARM);
        intent.putExtra("alarm_id", alarm.getAlarmId());
        intent.putExtra(AlarmService.TEST_ALARM_EXTRA, true);
        context.sendBroadcast(intent);
    }

    private static Preferences getPreferences() {
        return DataModel.getDataModel().getPreferences();
    }

    /**
     * Remembers when a snoozed alarm rings again. 0 clears it.
     */
    public static void setNextSnooze(int alarmId, long millis) {
        getPreferences().setLong(PREF_NEXT_SNOOZE + alarmId, millis);
    }

    /**
     * @return The time of the pending snooze, or 0 if there is none.
     */
    public static long getNextSnooze(int alarmId) {
        return getPreferences().getLong(PREF_NEXT_SNOOZE + alarmId, 0L);
    }

    public static int getAlarmSnoozeCount(int alarmId) {
        return getPreferences().getInt(PREF_SNOOZE_COUNT + alarmId, 0);
    }

    public static void updateAlarmSnoozeCount(int alarmId, int count) {
        getPreferences().setInt(PREF_SNOOZE_COUNT + alarmId, count);
    }

    public static void resetAlarmSnoozeCount(int alarmId) {
        updateAlarmSnoozeCount(alarmId, 0);
    }

    /**
     * The next timed MQTT event of an active alarm: "before alarm" (the alarm time minus its
     * minutes) or "alarm starts".
     *
     * @return [event type, epoch millis], or null if no such event is ahead.
     */
    public static List<Long> findNextEvent(int alarmId) {
        if (!MqttData.mqttEnabled()) {
            return null;
        }
        AlarmValuesHolder alarm = new AlarmValuesHolder(alarmId);
        if (alarm.getAlarmActive() != 1) {
            return null;
        }
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttSettingsForAlarm(alarmId);
        if (cursor == null) {
            return null;
        }

        long now = DataModel.getDataModel().getTimeRightNow();
        List<Long> nextEvent = null;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int type = cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TYPE_INDEX);
            long eventTime;
            if (type == MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM) {
                long minutesBefore;
                try {
                    minutesBefore = Long.parseLong(cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Zero minutes means the before-alarm publish is switched off.
                if (minutesBefore <= 0) {
                    continue;
                }
                eventTime = alarm.getAlarmTime() - minutesBefore * 60 * 1000;
            } else if (type == MqttSettingsHandler.ALARMS_MQTT_TYPE_ALARM_START) {
                eventTime = alarm.getAlarmTime();
            } else {
                continue;
            }
            if (eventTime > now && (nextEvent == null || eventTime < nextEvent.get(1))) {
                nextEvent = Arrays.asList((long) type, eventTime);
            }
        }
        cursor.close();
        return nextEvent;
    }
}
