/*
 * Screenless activity that handles the system ACTION_SET_ALARM intent when it carries an hour. It
 * builds a time from the hour, minute and AM/PM extras on the date of DataModel's current time. It
 * fills an AlarmValuesHolder with optional repeat days, the default alarm ringtone, the app's
 * snooze length and auto dismiss 0, then passes it to AlarmHandler.createNewAlarm. The activity
 * finishes right away whether or not an alarm was created.
 */
package se.evnotor.jp.alarmclock.receivers;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import se.evnotor.jp.alarmclock.Repeat;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;

public class SetalarmActivity extends Activity {
    private static final String TAG = "SetalarmActivity";

    @Override
    protected void onCreate(Bundle savedInstances){
        super.onCreate(savedInstances);

        Log.d(TAG, "Setting alarm from voice");
        // Without an hour extra the intent is ignored and the activity just finishes.
        if (AlarmClock.ACTION_SET_ALARM.equals(getIntent().getAction()) && getIntent().hasExtra(AlarmClock.EXTRA_HOUR)){
            int alarmHour = getIntent().getIntExtra(AlarmClock.EXTRA_HOUR, 0);
            // Minutes default to 0 when the extra is absent.
            int alarmMinute = getIntent().getIntExtra(AlarmClock.EXTRA_MINUTES, 0);

            Log.d(TAG, "Sätter larm vid timme: " + alarmHour + " och vid minut: " + alarmMinute);

            //Initialize the calendar
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(DataModel.getDataModel().getTimeRightNow());

            //Check if PM
            boolean isPm = getIntent().getBooleanExtra(AlarmClock.EXTRA_IS_PM, false);

            // HOUR is the 12-hour field and AM_PM is set after it, so the calendar combines them:
            // hour 7 with is-PM true gives 19:00, and hour 7 without the extra gives 07:00.
            // Seconds and milliseconds keep the values of the current time.
            cal.set(Calendar.HOUR, alarmHour);
            cal.set(Calendar.MINUTE, alarmMinute);

            int amPm = Calendar.AM;
            if (isPm) {
                amPm = Calendar.PM;
            }
            cal.set(Calendar.AM_PM, amPm);

            // This can be earlier than now; the holder is passed through AlarmUtils.correctTime
            // below with this raw value.
            long selectedTime = cal.getTimeInMillis();
            Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            Ringtone ringtone = RingtoneManager.getRingtone(this, alertSound);

            int snoozeTime = DataModel.getDataModel().getSnoozeLength();
            ArrayList<Integer> voiceDays = getIntent().getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS);
            // Stays null when the intent has no days extra, so the alarm gets no repeat days.
            String repeatDays = null;

            if (voiceDays != null) {
                Log.d(TAG, "Dagar: " + voiceDays);
                repeatDays = Repeat.monToSun(voiceDays);
                Log.d(TAG, "Dagar efter konvertering: " + repeatDays);
            }

            AlarmValuesHolder alarmValuesHolder = new AlarmValuesHolder();

            alarmValuesHolder.setAlarmTime(selectedTime);
            alarmValuesHolder.setAlarmRepeat(repeatDays);
            // Called only after both time and repeat are on the holder, so correctTime sees both.
            AlarmUtils.correctTime(alarmValuesHolder, false);
            alarmValuesHolder.setAlarmRingtone(String.valueOf(alertSound));
            // The ringtone title comes from the same default alarm URI stored just above.
            alarmValuesHolder.setAlarmRingtoneTitle(ringtone.getTitle(this));
            alarmValuesHolder.setAlarmSnoozeLength(snoozeTime);
            alarmValuesHolder.setAlarmAutoDismiss(0);

            AlarmHandler.createNewAlarm(this, alarmValuesHolder);
        }

        // Runs on every path, so the activity never stays on screen.
        finish();
    }
}
