/*
 * Periodically starts the MQTT service again, but only when the stored MQTT settings pass
 * MqttSettingsHandler's check.
 */
package se.evnotor.jp.alarmclock.services.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;

import timber.log.Timber;

public class MqttReconnectWorker extends Worker {

    Context mContext;

    public MqttReconnectWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = DataModel.getDataModel().getContext();
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.d("MqttReconnect is working");
        if(!MqttSettingsHandler.isConfigValid()) {
            // For periodic work, failure ends only this period's run; the job still runs again
            // next period.
            return Result.failure();
        } else {
            // Success is returned right after the start call, without waiting for a connection.
            MqttSettingsHandler.startMqttService();
            return Result.success();
        }
    }
}
