package se.evnotor.jp.alarmclock.data;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import se.evnotor.jp.alarmclock.AlarmClockApplication;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.database.WifiDatabase;

import timber.log.Timber;

/**
 * Class contains one-time changes that are applied after updates.
 */
public class Changes {
    public static final String WIFI_SETTINGS_DEPRECATED_KEY = "wifi_settings_deprecated_key";

    public static final String STOPWATCH_CHANGE_DONE_KEY = "add_stopwatch_change_key";

    /**
     * Adds the stopwatch MQTT defaults unless that change is already done.
     */
    public static void addStopwatchChange() {
        // A missing key counts as not done, so the defaults run on each call until the key is
        // stored as true.
        boolean changeDone = DataModel.getDataModel().getPreferences().getBoolean(STOPWATCH_CHANGE_DONE_KEY, false);
        if(!changeDone) {
            Timber.d("Add stopwatch MQTT-data to preferences");
            AlarmClockApplication.setStopwatchDefaults();
        }
    }

    /**
     * Makes default data for Dismiss over MQTT if it doesn't exist.
     */
    public static void addDismissOverMqttColumn() {
        // Check that column should be made.
        if(MqttDefaultEventsDatabase.getDefaultType(MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT) == null) {
            // The type must match the one checked above, so the next call finds this row and adds
            // nothing.
            AlarmMqttEventHandler defaultsObject = new AlarmMqttEventHandler(true, MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT);
            defaultsObject.setTopic("dismiss_current_alarm");
            MqttDefaultEventsDatabase.addDefault(defaultsObject);
        }
    }

    /**
     * Shows a dialog once telling the user that the WiFi settings are deprecated.
     */
    public static void deprecateWiFiSettings(Context context) {
        // The flag is set only when OK is tapped, so the dialog returns on each call until then.
        // It appears only while saved WiFi data exists.
        boolean wifiSettingsDeprecated = Preferences.getInstance(context).getBoolean(WIFI_SETTINGS_DEPRECATED_KEY, false);
        if(!wifiSettingsDeprecated) {
            if(!WifiDatabase.isDatabaseEmpty()) {
                // Prepare a dialog.
                AlertDialog.Builder deprecateWifiSettingsDialogBuilder = new AlertDialog.Builder(context);
                deprecateWifiSettingsDialogBuilder.setTitle(context.getString(R.string.wifi_settings_deprecate_title));
                TextView textView = new TextView(context);
                textView.setText(context.getString(R.string.wifi_settings_deprecation));
                textView.setPadding(60, 30, 60, 0);

                // Add button.
                deprecateWifiSettingsDialogBuilder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
                    Preferences.sSharedPreferences.edit().putBoolean(WIFI_SETTINGS_DEPRECATED_KEY, true).apply();
                });
                // Not cancelable, so OK is the only way to close the dialog, and OK is what
                // records the flag.
                deprecateWifiSettingsDialogBuilder.setCancelable(false);
                deprecateWifiSettingsDialogBuilder.setView(textView);
                deprecateWifiSettingsDialogBuilder.show();
            }
        }
    }
}
