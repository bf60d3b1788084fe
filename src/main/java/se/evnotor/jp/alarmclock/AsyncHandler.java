package se.evnotor.jp.alarmclock;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work off the main thread on one shared background thread. The thread has a Looper, so the
 * posted work may use Handlers and Toasts.
 */
public final class AsyncHandler {

    private static final String TAG = "AsyncHandler";
    private static final HandlerThread sHandlerThread = new HandlerThread(TAG);
    private static final Handler sHandler;

    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    private AsyncHandler() {
    }

    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }
}
