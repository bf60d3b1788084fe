package se.evnotor.jp.alarmclock.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import se.evnotor.jp.alarmclock.data.IdsAndRequestCodes;
import se.evnotor.jp.alarmclock.services.TimerService;

public class TimerModel {

    private static final String TAG = TimerModel.class.getName();
    private AlarmManager mAlarmManager;
    private long mTimerExpires = 0;
    private Context mContext;

    public TimerModel (Context context) {
        this.mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Creates an {@link Intent} for starting the {@link TimerService} with the appropriate action
     * to signal that the timer has finished.
     */
    private Intent createTimerExpiredIntent() {
        return new Intent(mContext, TimerService.class)
                .setAction("se.evnotor.jp.alarmclock.TIMER_FINISHED");
    }

    /**
     * Builds the {@link PendingIntent} used to start the {@link TimerService}.
     */
    private PendingIntent getTimerPendingIntent() {
        // A fixed request code with the same intent means every call yields a matching
        // PendingIntent. That is why cancel in pauseTimer removes what scheduleExpiredTimer set,
        // and why rescheduling replaces the alarm instead of adding one.
        return PendingIntent.getService(mContext, IdsAndRequestCodes.TIMER_PENDING_INTENT_REQUEST_CODE, createTimerExpiredIntent(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void updateExpireTime(long nextExpireTime) {
        mTimerExpires = nextExpireTime;
        scheduleExpiredTimer();
    }


    /**
     * Pauses the timer by removing from {@link AlarmManager}
     */
    public void pauseTimer() {
        mAlarmManager.cancel(getTimerPendingIntent());
    }


    /**
     * Updates the {@link AlarmManager} with the new time for the timer.
     */
    public void scheduleExpiredTimer() {
        // Zero means no expiry has been set. pauseTimer leaves mTimerExpires as it is, so calling
        // this after a pause re-arms the old time.
        if (mTimerExpires == 0)
            return;


        // ELAPSED_REALTIME_WAKEUP means mTimerExpires must be in elapsedRealtime milliseconds
        // since boot, not wall-clock time. From API 23 the AllowWhileIdle variant is used so the
        // alarm still fires in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    mTimerExpires, getTimerPendingIntent());
        } else {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    mTimerExpires, getTimerPendingIntent());
        }
    }

}
