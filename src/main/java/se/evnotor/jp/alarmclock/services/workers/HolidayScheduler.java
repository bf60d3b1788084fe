/*
 * Keeps one network-bound periodic WorkManager job that runs HolidaySyncWorker about once a week,
 * under a unique work name that is also its tag. scheduleHolidaySync leaves an existing job alone,
 * rescheduleSync swaps in a fresh request, and cancelHolidaySync removes it; all three share the
 * WorkManager and the connected-network constraint built once in the constructor.
 */
package se.evnotor.jp.alarmclock.services.workers;

import android.text.format.DateUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import se.evnotor.jp.alarmclock.data.DataModel;

public class HolidayScheduler {

    private static final String WORK_REQUEST_SYNC = "work_request_sync_holidays";
    private static HolidayScheduler sInstance = null;
    public static final long SYNC_INTERVAL_MILLIS = DateUtils.WEEK_IN_MILLIS;

    private Constraints mNetworkConstraints;
    private WorkManager mWorkManager;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static HolidayScheduler getInstance() {
        if(null == sInstance) {
            sInstance = new HolidayScheduler();
        }
        return sInstance;
    }

    public HolidayScheduler() {
        mNetworkConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        mWorkManager = WorkManager.getInstance(DataModel.getDataModel().getContext());
    }

    public PeriodicWorkRequest getPeriodicRequest() {
        // The 90000-minute flex is longer than the one-week interval, so WorkManager clamps it to
        // the interval and a run may fall anywhere in each week; a run that returns retry waits 5
        // hours before its next attempt.
        return new PeriodicWorkRequest.Builder(HolidaySyncWorker.class,
                SYNC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, 90000, TimeUnit.MINUTES)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        5 * DateUtils.HOUR_IN_MILLIS,
                        TimeUnit.MILLISECONDS)
                .addTag(WORK_REQUEST_SYNC)
                .setConstraints(mNetworkConstraints)
                .build();
    }

    public void scheduleHolidaySync() {
        // KEEP leaves an already enqueued job and its timing in place, so calling this at every
        // start does not push the next run back.
        mWorkManager.enqueueUniquePeriodicWork(WORK_REQUEST_SYNC,
                ExistingPeriodicWorkPolicy.KEEP, getPeriodicRequest());
    }

    public void cancelHolidaySync() {
        mWorkManager.cancelAllWorkByTag(WORK_REQUEST_SYNC);
    }

    public void rescheduleSync() {
        // REPLACE cancels the existing job and enqueues a new one, so the weekly period restarts
        // from now.
        mWorkManager.enqueueUniquePeriodicWork(WORK_REQUEST_SYNC,
                ExistingPeriodicWorkPolicy.REPLACE, getPeriodicRequest());
    }
}
