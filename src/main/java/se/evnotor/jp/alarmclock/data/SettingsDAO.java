package se.evnotor.jp.alarmclock.data;

import android.content.SharedPreferences;

/**
 * Data Access Object for app settings.
 */
public class SettingsDAO {

    /**
     * All setters use apply(). The write reaches disk asynchronously, while later reads in this
     * process already see the new value.
     */
    static void setAlarmDuration(int duration, SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putInt("alarm_duration", duration).apply();
    }

    static int getAlarmDuration(SharedPreferences sharedPreferences) {
        // Returns 20 when the duration was never set.
        return sharedPreferences.getInt("alarm_duration", 20);
    }

    static void setDefaultAlarmRingtone(String stringToSave, SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putString("alarm_default_ringtone", stringToSave).apply();
    }

    static String getDefaultAlarmRingtone(SharedPreferences sharedPreferences) {
        // The default is computed even when a ringtone is stored, so DataModel's system ringtone
        // lookup runs on every call. The value is kept as a URI string.
        return sharedPreferences.getString("alarm_default_ringtone", DataModel.getDataModel().getSystemDefaultRingtoneUri().toString());
    }

    static void setSnoozeDuration(int duration, SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putInt("snooze_duration", duration).apply();
    }

    static int getSnoozeDuration(SharedPreferences sharedPreferences) {
        // Returns 5 when the snooze duration was never set.
        return sharedPreferences.getInt("snooze_duration", 5);
    }

    /**
     * Stored in minutes, going by the parameter name. Reads return 0 while unset.
     */
    static void setAscendingVolume(int ascendingVolumeMins, SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putInt("ascending_volume", ascendingVolumeMins).apply();
    }

    static int getAscendingVolume(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("ascending_volume", 0);
    }

    /**
     * The default mqtt start topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultStartTopic(SharedPreferences sharedPreferences) {
        // The default topic and message getters only read. Each fallback applies for as long as
        // its key is absent.
        return sharedPreferences.getString("mqtt_default_start_topic", "start");
    }

    /**
     * The default mqtt start message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultStartMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_start_msg", "alarming");
    }

    /**
     * The default mqtt topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_topic", "alarm");
    }

    /**
     * The default mqtt message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_msg", "alarm");
    }

    /**
     * The default mqtt snooze topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttSnoozeTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_snooze_topic", "snooze");
    }

    /**
     * The default mqtt snooze message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttSnoozeMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_snooze_msg", "snooze");
    }

    /**
     * The default mqtt minutes before alarm.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttBeforeMinutes(SharedPreferences sharedPreferences) {
        // Minutes are stored as strings, for example "0". Callers must parse them, and nothing
        // here rejects a non-numeric value.
        return sharedPreferences.getString("mqtt_default_before_minutes", "0");
    }

    /**
     * The default mqtt before alarm topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttBeforeTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_before_topic", "before_alarm");
    }

    /**
     * The default mqtt before alarm msg.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttBeforeMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_before_msg", "before_alarm");
    }

    /**
     * The default mqtt topic for timer.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultTimerMqttTopic(SharedPreferences sharedPreferences) {
        // The timer keys omit the "_default" part that the alarm keys use: "mqtt_timer_topic" and
        // "mqtt_timer_msg".
        return sharedPreferences.getString("mqtt_timer_topic", "timer");
    }

    /**
     * The default MQTT Message for Timer.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultTimerMqttMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_timer_msg", "timer_finish");
    }

    /**
     * Set the default add alarm topic.
     * @param newValue
     * @param sharedPreferences
     */
    static void setDefaultAddAlarmTopic(String newValue, SharedPreferences sharedPreferences) {
        // The key is "mqtt_add_alarm_topic", which differs from the
        // "mqtt_add_alarm_subscribe_topic" key that Preferences reads. The two are separate
        // settings.
        sharedPreferences.edit().putString("mqtt_add_alarm_topic", newValue).apply();
    }

    /**
     * If an alarm is added from mqtt, use this default topic as subscription topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultAddAlarmTopic(SharedPreferences sharedPreferences) {
        // The fallback ends with "/".
        return sharedPreferences.getString("mqtt_add_alarm_topic", "alarm_clock_mqtt/set/");
    }

    /**
     * Sets if ads are removed or not.
     * @param removed
     * @param sharedPreferences
     */
    static void setAdsRemoved(boolean removed, SharedPreferences sharedPreferences){
        sharedPreferences.edit().putBoolean("remove_ads", removed).apply();
    }

    /**
     * Returns false if ads are used, true if they are removed.
     * @param sharedPreferences
     * @return
     */
    static boolean getAdsRemoved(SharedPreferences sharedPreferences){
        // Defaults to false, so ads count as not removed until this is set.
        return sharedPreferences.getBoolean("remove_ads", false);
    }

    /**
     * The default MQTT alarm activated topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAlarmActivatedTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_activated_topic", "alarm_activated");
    }

    /**
     * The default MQTT alarm activated message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAlarmActivatedMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_activated_msg", "activated");
    }

    static String getDefaultMqttAlarmDeactivatedTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_deactivated_topic", "alarm_deactivated");
    }

    /**
     * The default MQTT alarm deactive message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAlarmDectivatedMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_deactivated_msg", "deactivated");
    }

    /**
     * The default MQTT after alarm topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAfterAlarmTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_after_topic", "after_alarm");
    }

    /**
     * The default MQTT after alarm message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAfterAlarmMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_after_msg", "after_alarm");
    }

    /**
     * The default minutes after alarm stops ringing.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAfterAlarmMinutes(SharedPreferences sharedPreferences) {
        // Stored as a string like the other minute values, and "0" when unset.
        return sharedPreferences.getString("mqtt_default_after_minutes", "0");
    }

    /**
     * The after snooze default MQTT topic.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAfterSnoozeTopic(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_after_snooze_topic", "after_snooze");
    }

    /**
     * The after snooze default MQTT message.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAfterSnoozeMsg(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_after_snooze_msg", "after_snooze");
    }

    /**
     * The default minutes after snooze ends.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultMqttAfterSnoozeMinutes(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("mqtt_default_after_snooze_minutes", "0");
    }

    /**
     * The default mqtt events.
     * @param string
     * @param sharedPreferences
     */
    static void setDefaultAlarmEvents(String string, SharedPreferences sharedPreferences) {
        // The events are kept as one opaque string, and this class neither parses nor checks it.
        sharedPreferences.edit().putString("mqtt_default_alarm_events", string).apply();
    }

    /**
     * The default mqtt events.
     * @param sharedPreferences
     * @return
     */
    static String getDefaultAlarmEvents(SharedPreferences sharedPreferences) {
        // Returns null, not an empty string, when no default events were ever saved.
        return sharedPreferences.getString("mqtt_default_alarm_events", null);
    }
}
