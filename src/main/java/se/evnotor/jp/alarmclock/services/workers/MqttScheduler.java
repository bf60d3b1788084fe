/*
 * Enqueues and cancels the periodic WorkManager jobs that keep MQTT alive and reconnect it, each
 * marked by its own tag and allowed to run only while a network is connected. Each schedule method
 * cancels all work with its tag before enqueuing, so calling it again replaces the job rather than
 * adding a second one. cancelAllWorks clears both jobs plus any work carrying the wifi tag.
 */
package se.evnotor.jp.alarmclock.services.workers;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import se.evnotor.jp.alarmclock.data.DataModel;

public class MqttScheduler {

    private static final String WORK_REQUEST_KEEP_ALIVE = "work_request_keep_alive";

    private static final String WORK_REQUEST_RECONNECT = "work_request_reconnect";

    private static final String WIFI_WORK_REQUEST_TAG = "wifi_work_request";

    private Constraints mNetworkConstraints;
    private WorkManager mWorkManager;

    public MqttScheduler() {
        mNetworkConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        mWorkManager = WorkManager.getInstance(DataModel.getDataModel().getContext());
    }

    /**
     * Schedule an MQTT Keep Alive to ensure connectivity in the background
     * @param interval The interval in milliseconds within the work request should be executed
     */
    public void scheduleMqttCheckAlive(long interval) {
        //Interval is never below WorkManager's minimum periodic interval
        if(interval < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
            interval = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS;
        }

        // With interval 60000 (one minute) the clamp above raises it to 900000 (15 minutes); a
        // retried run waits 30, then 60, then 90 seconds, growing by 30 seconds per attempt.
        WorkRequest request = new PeriodicWorkRequest.Builder(MqttKeepAliveWorker.class, interval, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30,
                        TimeUnit.SECONDS)
                .addTag(WORK_REQUEST_KEEP_ALIVE)
                .setConstraints(mNetworkConstraints)
                .build();

        // Cancelling first means a changed interval takes effect by replacing the old keep-alive
        // job.
        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_KEEP_ALIVE);
        mWorkManager.enqueue(request);
    }

    public void cancelMqttCheckAlive() {
        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_KEEP_ALIVE);
    }

    public void scheduleReconnectMqtt() {
        PeriodicWorkRequest.Builder periodicWorkRequestBuilder = new PeriodicWorkRequest
                .Builder(MqttReconnectWorker.class, 15, TimeUnit.MINUTES)
                .addTag(WORK_REQUEST_RECONNECT)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30,
                        TimeUnit.SECONDS)
                .setConstraints(mNetworkConstraints);
        WorkRequest request = periodicWorkRequestBuilder
                .build();

        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_RECONNECT);
        mWorkManager.enqueue(request);
    }

    public void cancelReconnectMqtt() {
        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_RECONNECT);
    }

    public void cancelAllWorks() {
        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_KEEP_ALIVE);
        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_RECONNECT);
        mWorkManager.cancelAllWorkByTag(WIFI_WORK_REQUEST_TAG);
    }

}
