package se.evnotor.jp.alarmclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps a single shared wake lock in a static field, so only one lock from this class is held at a
 * time.
 */
public class AlarmWakeLock {

    private static final String TAG = "WakeLock:AlarmWakeLock";
    private static PowerManager.WakeLock mWakeLock;

    public static PowerManager.WakeLock partialWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    public static void cpuWakeLock(Context context) {
        // Returns early while the stored lock is held, so repeated calls do not stack locks.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            return;
        }
        mWakeLock = partialWakeLock(context);
        // 900000 ms is 15 minutes, after which the system releases the lock by itself.
        mWakeLock.acquire(900000L);
    }

    public static void screenCpuWakeLock(Context context) {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            return;
        }
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLock.acquire(900000L);
    }

    /**
     * Clears the field after releasing so that a later call can acquire a new lock.
     */
    public static void releaseCpuLock() {
        if (mWakeLock != null) {
            // A lock whose 15 minutes ran out is no longer held, but is cleared all the same.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }
}
