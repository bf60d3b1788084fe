/*
 * Sets up app-wide state when the process starts. It opens a private shared-preferences file, in
 * device-protected storage on Android N and later, and hands it to DataModel. On the first launch
 * it seeds the default MQTT events, quick alarms, topic prefix and stopwatch topics. It also keeps
 * a static context and a background flag, which the static helpers use to start and stop the MQTT
 * service, so those helpers only work once onCreate has run.
 */
package se.evnotor.jp.alarmclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.database.QuickAlarmsDatabase;
import se.evnotor.jp.alarmclock.timer.StopwatchEventHolder;

public class AlarmClockApplication extends MultiDexApplication {
    /**
     * Public and static, so it can be written directly as well as through the setters below.
     */
    public static boolean applicationInBackground;
    /**
     * Kept statically so the static service helpers can reach a context; it stays null until
     * onCreate assigns it.
     */
    private static Context mContext;
    Context mStorageContext;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        // Device-protected storage exists only from API 24, and its files can be read before the
        // user unlocks after a boot; older devices fall back to the normal application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mStorageContext = getApplicationContext().createDeviceProtectedStorageContext();
        else
            mStorageContext = getApplicationContext();

        SharedPreferences preferences = mStorageContext.getSharedPreferences("se.evnotor.jp.alarmclock.SHARED_PREFS_FILE", MODE_PRIVATE);

        // DataModel must be set up before the first-start check, because firstStart reaches
        // preferences through DataModel.getPreferences().
        DataModel.getDataModel().init(mContext, preferences);

        // A missing key reads as true, so a fresh install or cleared data counts as a first start;
        // the flag is written false only after firstStart returns, so a throw inside it makes
        // setup run again on the next launch.
        if (preferences.getBoolean(Constants.FIRST_START_KEY, true)) {
            firstStart();
            preferences.edit().putBoolean(Constants.FIRST_START_KEY, false).apply();
        }
    }

    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void firstStart() {
        DataModel.getDataModel().getPreferences().setInt(Constants.VERSION_DIALOG_PREFS_NAME, Constants.VERSION_DIALOG_PREFS_VALUE);

        MqttDefaultEventsDatabase.insertAllDefaults();
        QuickAlarmsDatabase.firstSetup();
        // The QoS is passed as text, so the default of 0 arrives as "0".
        DataModel.getDataModel().setDefaultAlarmEvents(String.valueOf(Constants.MQTT_DEFAULT_QOS));
        DataModel.getDataModel().getPreferences().setString(Constants.MQTT_TOPIC_PREFIX_KEY, Constants.MQTT_TOPIC_PREFIX_DEFAULT);
        AlarmClockApplication.setStopwatchDefaults();
    }

    /**
     * Creates one StopwatchEventHolder per entry of MQTT_STOPWATCH_TYPES_MAP, using the loop index
     * as the event type and QoS 0, then sets a flag. Only the five matched indices get a topic;
     * any other index is saved with no topic set.
     */
    public static void setStopwatchDefaults() {
        for (int i = 0; i < MqttSettingsHandler.MQTT_STOPWATCH_TYPES_MAP.size(); i++) {
            StopwatchEventHolder stopwatchEventHolder = new StopwatchEventHolder();
            stopwatchEventHolder.setEventType(i);
            stopwatchEventHolder.setQos(Constants.MQTT_DEFAULT_QOS);

            switch (i) {
                case MqttSettingsHandler.STOPWATCH_MQTT_STARTED:
                    stopwatchEventHolder.setTopic(Constants.MQTT_DEFAULT_STOPWATCH_STARTED_TOPIC);
                    break;

                case MqttSettingsHandler.STOPWATCH_MQTT_RESET:
                    stopwatchEventHolder.setTopic(Constants.MQTT_DEFAULT_STOPWATCH_RESET_TOPIC);
                    break;

                case MqttSettingsHandler.STOPWATCH_MQTT_PAUSED:
                    stopwatchEventHolder.setTopic(Constants.MQTT_DEFAULT_STOPWATCH_PAUSED_TOPIC);
                    break;

                case MqttSettingsHandler.STOPWATCH_MQTT_LAP:
                    stopwatchEventHolder.setTopic(Constants.MQTT_DEFAULT_STOPWATCH_LAP_TOPIC);
                    break;

                case MqttSettingsHandler.STOPWATCH_MQTT_RESUMED:
                    stopwatchEventHolder.setTopic(Constants.MQTT_DEFAULT_STOPWATCH_RESUMED_TOPIC);
                    break;
            }

            stopwatchEventHolder.save();

        }

        DataModel.getDataModel().getPreferences().setBoolean("add_stopwatch_change_key", true);
    }

    public static boolean isApplicationInBackground() {
        return applicationInBackground;
    }

    public static void setApplicationInBackground() {
        AlarmClockApplication.applicationInBackground = true;
    }

    public static void setApplicationNotInBackground() {
        applicationInBackground = false;
    }

    /**
     * Both arguments are optional; replaceExtras swaps out all of the service intent's extras for
     * those carried by the given intent.
     */
    public static void startMqttService(String action, Intent extras) {
        Intent intent = MqttSettingsHandler.getMqttServiceIntent();
        if (action != null)
            intent.setAction(action);

        if (extras != null)
            intent.replaceExtras(extras);

        // From API 26 a background start must use startForegroundService, and the service then has
        // to call startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
    }

    public static void stopMqttService() {
        Intent intent = MqttSettingsHandler.getMqttServiceIntent();
        mContext.stopService(intent);
    }

}
