/*
 * Keeps the stopwatch time in a foreground service that the stopwatch screen both binds to and
 * starts. The total time is mTimeBuff, the sum of earlier running spans, plus mMillisElapsed, the
 * current span measured from mStartTime with SystemClock.uptimeMillis. A handler runnable
 * recomputes it every 50 ms and pushes the formatted text to the listener. State and times are
 * written to the preferences on pause and destroy and read back on every start command; laps are
 * also written on each lap. setListener must be called first, because the control methods call the
 * listener without a null check.
 */
package se.evnotor.jp.alarmclock.ui.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.IdsAndRequestCodes;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

import timber.log.Timber;

public class StopwatchService extends Service {


    /**
     * Preference keys for the persisted state; the fragment reads STATE and LAPS as well.
     */
    public static final String STOPWATCH_PREFS_START_TIME = "stopwatch_prefs_start_time";
    public static final String STOPWATCH_PREFS_TIME_BUFF = "stopwatch_prefs_time_buff";
    public static final String STOPWATCH_PREFS_ELAPSED_TIME = "stopwatch_prefs_uptime";
    public static final String STOPWATCH_PREFS_STATE = "stopwatch_prefs_state";
    public static final String STOPWATCH_PREFS_LAPS = "stopwatch_prefs_laps";
    public static final String STOPWATCH_ACTION_UPDATE_UI = "stopwatch_update_ui";
    public static final String STOPWATCH_ACTION_UPDATE_LAP = "stopwatch_update_laps";
    public static final String STOPWATCH_ACTION_UPDATE_BUTTONS = "stopwatch_update_buttons";

    /**
     * Only 0 to 2 are ever stored in mStopwatchState; ADD_LAP and RESUMED are event codes passed
     * only to stateUpdated.
     */
    public static final int STOPWATCH_STOPPED = 0;
    public static final int STOPWATCH_PAUSED = 2;
    public static final int STOPWATCH_RUNNING = 1;
    public static final int STOPWATCH_ADD_LAP = 3;
    public static final int STOPWATCH_RESUMED = 4;


    int mSeconds, mMinutes, mMilliSeconds;
    Handler mHandler;
    NotificationManager mNotificationManager;
    private final IBinder mBinder = new StopwatchBinder();
    private MessageSender mMessageListener;
    /**
     * mStartTime is the uptime at the last start or resume; mTimeBuff holds the time from all
     * earlier running spans.
     */
    private long mStartTime, mTimeBuff;
    protected int mStopwatchState = STOPWATCH_STOPPED;
    /**
     * mUpdateTime is the total on display and mLastLap the total at the last lap; the fragment
     * reads both, and mStopwatchState, directly.
     */
    protected long mMillisElapsed, mUpdateTime = 0, mLastLap = 0;
    /**
     * Stays null until createLap loads it from the preferences, and is null again after a reset.
     */
    protected JSONArray mJsonLaps;
    /**
     * Set and cleared only inside startWatch, so that it reports RESUMED instead of RUNNING.
     */
    private boolean mStopwatchResumed = false;

    /**
     * Returns this instance for same-process binding; the fragment casts the IBinder to this type.
     */
    public class StopwatchBinder extends Binder {
        public StopwatchService getService() {
            return StopwatchService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so ticks also run there, where the
        // fragment updates its views.
        mHandler = new Handler();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command reloads the persisted state and times, overwriting the in-memory
        // values. On a first start, or after a reset has removed the keys, they fall back to
        // stopped and zero.
        mStopwatchState = DataModel.getDataModel().getPreferences().getInt(STOPWATCH_PREFS_STATE, STOPWATCH_STOPPED);
        mMillisElapsed = DataModel.getDataModel().getPreferences().getLong(STOPWATCH_PREFS_ELAPSED_TIME, 0);
        mTimeBuff = DataModel.getDataModel().getPreferences().getLong(STOPWATCH_PREFS_TIME_BUFF, 0);
        mStartTime = DataModel.getDataModel().getPreferences().getLong(STOPWATCH_PREFS_START_TIME, 0);

        Timber.d("State: %s", mStopwatchState);

        // The foreground start comes before the action check, so even a command that ends in
        // stopSelf posts the notification first.
        startForegroundService();

        // A null action, as sent by the fragment's onResume restore, only reloads the fields
        // above; stopSelf ends the started state while a bound client keeps the service alive.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any other action returns START_STICKY while running or paused, and stops the service
        // when it is stopped.
        if (intent.getAction().equals("start_stopwatch")) {
            startWatch();
        } else if (mStopwatchState == STOPWATCH_STOPPED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private void startForegroundService() {
        Notification notification = createNotification();
        startForeground(IdsAndRequestCodes.STOPWATCH_SERVICE_NOTIFICATION_ID, notification);
    }

    /**
     * Builds the tap-to-open notification and posts it directly under the same ID that
     * startForeground then uses. API 26 and up need a channel, so the builder takes the app's
     * channel id after the high-priority channel is created; older versions set the priority on
     * the notification instead.
     */
    private Notification createNotification() {
        Notification notification = null;
        Intent notificationIntent = new Intent(this, AlarmsActivity2.class);
        notificationIntent.setAction("se.evnotor.jp.alarmclock.ui.stopwatch.SET_STOPWATCH_ACTIVE_LAYOUT");
        PendingIntent tapIntent = PendingIntent.getActivity(this, IdsAndRequestCodes.STOPWATCH_OPEN_ACTIVITY_REQUEST_CODE, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= 26) {
            DataModel.getDataModel().createHighNotificationChannel(null);
            Notification.Builder builder = new Notification.Builder(this, DataModel.getDataModel().getNotificationChannelId())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Stopwatch running")
                    .setSmallIcon(R.drawable.ic_timerwatch)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setAutoCancel(true);

            builder.setContentIntent(tapIntent);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Stopwatch running")
                    .setSmallIcon(R.drawable.ic_timerwatch)
                    .setAutoCancel(true)
                    .setVibrate(null)
                    .setSound(null)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setColor(getResources().getColor(R.color.colorPrimary));

            builder.setContentIntent(tapIntent);
            notification = builder.build();
        }
        mNotificationManager.notify(IdsAndRequestCodes.STOPWATCH_SERVICE_NOTIFICATION_ID, notification);
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    protected interface MessageSender {

        void sendMessage(String action, String message);

        void sendMessage(String action, JSONArray jsonArray);

        void sendAction(String action);

        void stateUpdated(int state);
    }

    protected void setListener(MessageSender listener) {
        mMessageListener = listener;
    }


    /**
     * Starts a new span from now while keeping mTimeBuff, so a resume continues the total. After
     * 3000 ms running and a pause, mTimeBuff is 3000, and a tick 500 ms after resuming gives
     * mUpdateTime 3500.
     */
    public void startWatch() {
        mStartTime = SystemClock.uptimeMillis();
        // Must be read before setState overwrites the old state.
        mStopwatchResumed = (mStopwatchState == STOPWATCH_PAUSED);
        setState(STOPWATCH_RUNNING);
        mHandler.postDelayed(runnable, 0);
        mMessageListener.sendAction(STOPWATCH_ACTION_UPDATE_BUTTONS);
        mMessageListener.stateUpdated((mStopwatchResumed) ? STOPWATCH_RESUMED : mStopwatchState);
        mStopwatchResumed = false;
    }

    /**
     * Stops the ticks, folds the current span into mTimeBuff and saves everything, so a later
     * start command reloads exactly this pause point.
     */
    public void pauseWatch() {
        mHandler.removeCallbacks(runnable);
        mTimeBuff += mMillisElapsed;
        setState(STOPWATCH_PAUSED);
        saveToPrefs();

        mMessageListener.stateUpdated(mStopwatchState);

    }

    /**
     * Clears the fields and all five preference keys, then sends the zero text and a null lap
     * list, which hides the fragment's lap table.
     */
    public void resetWatch() {
        mMillisElapsed = 0L;
        mStartTime = 0L;
        mTimeBuff = 0L;
        mUpdateTime = 0L;
        mSeconds = 0;
        mMinutes = 0;
        mMilliSeconds = 0;
        mJsonLaps = null;
        mLastLap = 0L;

        setState(STOPWATCH_STOPPED);
        mHandler.removeCallbacks(runnable);
        mMessageListener.sendMessage(STOPWATCH_ACTION_UPDATE_UI, "00:00.00");

        Preferences.getInstance(this).remove(STOPWATCH_PREFS_START_TIME);
        Preferences.getInstance(this).remove(STOPWATCH_PREFS_TIME_BUFF);
        Preferences.getInstance(this).remove(STOPWATCH_PREFS_ELAPSED_TIME);
        Preferences.getInstance(this).remove(STOPWATCH_PREFS_STATE);
        Preferences.getInstance(this).remove(STOPWATCH_PREFS_LAPS);

        mMessageListener.sendMessage(STOPWATCH_ACTION_UPDATE_LAP, mJsonLaps);
        mMessageListener.stateUpdated(mStopwatchState);
    }

    /**
     * Total and lap text both use mUpdateTime from the last tick. The total is taken first because
     * createLapTime advances mLastLap. The lap list is sent before stateUpdated, so the fragment's
     * lap count already includes this lap when the event is published.
     */
    public void createLap() {
        if (mJsonLaps == null)
            mJsonLaps = Preferences.getInstance(this).getJsonArray(STOPWATCH_PREFS_LAPS, new JSONArray());

        JSONObject obj = new JSONObject();
        try {
            obj.put("total_time", timeText());
            obj.put("lap_time", createLapTime());
            mJsonLaps.put(obj);
        } catch (JSONException e) {
            Timber.e(e, "Error putting values into JSON");
        }
        Timber.d("JSON: %s", mJsonLaps.toString());
        // Kept at once: a fragment that binds later lists the laps from the preferences
        Preferences.getInstance(this).setJsonArray(STOPWATCH_PREFS_LAPS, mJsonLaps);

        mMessageListener.sendMessage(STOPWATCH_ACTION_UPDATE_LAP, mJsonLaps);
        mMessageListener.stateUpdated(STOPWATCH_ADD_LAP);

    }

    private void setState(int state) {
        mStopwatchState = state;
    }


    /**
     * Reposts itself every 50 ms until pauseWatch, resetWatch or onDestroy removes it.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            mMillisElapsed = SystemClock.uptimeMillis() - mStartTime;
            mUpdateTime = mTimeBuff + mMillisElapsed;
            mMessageListener.sendMessage(STOPWATCH_ACTION_UPDATE_UI, timeText());
            mHandler.postDelayed(this, 50);
        }

    };

    /**
     * Example: mUpdateTime 65230 gives mSeconds 65, then mMinutes 1, mSeconds 5 and mMilliSeconds
     * 230; the returned text is formatted from mUpdateTime directly.
     */
    protected String timeText() {
        mSeconds = (int) (mUpdateTime / 1000);
        mMinutes = mSeconds / 60;
        mSeconds = mSeconds % 60;
        mMilliSeconds = (int) (mUpdateTime % 1000);

        return DateFormat.formatTime("mm:ss.SS", mUpdateTime);
    }

    /**
     * The lap time is the difference from the previous lap's total: laps taken at totals of 10000
     * and 25500 ms give a second lap of 15500. The first lap measures from zero, since mLastLap
     * starts at 0 and a reset clears it.
     */
    private String createLapTime() {
        long lapTime = mUpdateTime - mLastLap;

        mSeconds = (int) (lapTime / 1000);
        mMinutes = mSeconds / 60;
        mSeconds = mSeconds % 60;
        mMilliSeconds = (int) (lapTime % 1000);

        mLastLap = mUpdateTime;
        return DateFormat.formatTime("mm:ss.SS", lapTime);
    }

    /**
     * mUpdateTime is not stored; the next tick recomputes it from the start time and buffer saved
     * here.
     */
    private void saveToPrefs() {

        Preferences.getInstance(this).setInt(STOPWATCH_PREFS_STATE, mStopwatchState);
        Preferences.getInstance(this).setLong(STOPWATCH_PREFS_START_TIME, mStartTime);
        Preferences.getInstance(this).setLong(STOPWATCH_PREFS_ELAPSED_TIME, mMillisElapsed);
        Preferences.getInstance(this).setLong(STOPWATCH_PREFS_TIME_BUFF, mTimeBuff);
        Preferences.getInstance(this).setJsonArray(STOPWATCH_PREFS_LAPS, mJsonLaps);

    }

    /**
     * Saves before the service goes away, so the next instance can restore the time in
     * onStartCommand.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        saveToPrefs();
        mHandler.removeCallbacks(runnable);
    }


}
