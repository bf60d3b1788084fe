/*
 * Binds to MqttForegroundService from the worker thread, waits until the binder arrives, and asks
 * the service to send an MQTT keep-alive. The run succeeds only when the service has a client and
 * sendKeepAlive returns true; in every other case it returns retry, so WorkManager tries again
 * after the 30-second linear backoff set by MqttScheduler. Both return paths unbind the connection
 * first.
 */
package se.evnotor.jp.alarmclock.services.workers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;

import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;

public class MqttKeepAliveWorker extends Worker {
    private static final String TAG = MqttKeepAliveWorker.class.getName();

    private MqttForegroundService mMqttForegroundService;

    private boolean isBound = false;

    /**
     * Single-use latch; WorkManager creates a new worker instance for each run, so each run starts
     * with a fresh one.
     */
    private final CountDownLatch mConnected = new CountDownLatch(1);

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MqttForegroundService.MqttServiceBinder binder = (MqttForegroundService.MqttServiceBinder) service;
            // This reference is read by doWork on the worker thread only after the latch opens.
            mMqttForegroundService = binder.getService();
            isBound = true;
            mConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMqttForegroundService = null;
            isBound = false;
        }
    };

    Context mContext;

    public MqttKeepAliveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = DataModel.getDataModel().getContext();
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d(TAG, "MqttKeepAlive is working");

        Intent serviceIntent = new Intent(mContext, MqttForegroundService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        // The binder arrives later on the main thread: wait for it before reading the service.
        if (mContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                mConnected.await();
            } catch (InterruptedException e) {
                // Left without a service, so the run is retried below.
            }
        }

        Result result;

        // Also reached when bindService returned false or the wait was interrupted, since the
        // service reference is then never set.
        if(mMqttForegroundService == null) {
            Log.d(TAG, "Service is null");
            mContext.unbindService(serviceConnection);
            return Result.retry();
        }

        // A service without an MQTT client cannot send a keep-alive, so the run is retried.
        if(mMqttForegroundService.mCustomMqttAsyncClient == null) {
            result = Result.retry();
        } else if(mMqttForegroundService.sendKeepAlive()) {
            result = Result.success();
        } else {
            result = Result.retry();
        }

        mContext.unbindService(serviceConnection);
        // Cleared so the finished worker keeps no reference to the service.
        mMqttForegroundService = null;

        return result;
    }

}
