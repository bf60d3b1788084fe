/*
 * Restores scheduling after a broadcast that the receiver does not filter by action. It re-arms
 * active alarms, starts the MQTT service when subscriptions exist and schedules the holiday sync,
 * all off the main thread.
 */
package se.evnotor.jp.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "se.evnotor.jp.alarmclock.BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("BootReceiver action: %s", intent.getAction());
        // goAsync keeps the broadcast alive after onReceive returns, and the 30-second wake lock
        // keeps the CPU awake while the posted work runs.
        BroadcastReceiver.PendingResult result = goAsync();
        PowerManager.WakeLock wl = AlarmWakeLock.partialWakeLock(context);
        wl.acquire(30000L);

        AsyncHandler.post(() -> {
            try {
                AlarmUtils.reActivateAllActiveAlarms(context);
                if (SubscriptionsDatabase.isNotEmpty()) {
                    MqttSettingsHandler.startMqttService();
                }
                HolidayModel.scheduleSync();
            } finally {
                result.finish();
                wl.release();
                Timber.d("Reboot alarm receiver done");
            }
        });
    }
}
