/*
 * String keys for shared preferences, default MQTT topics and payloads, and numeric defaults
 * shared across the app. Changing a key string orphans any value already stored under the old key.
 */
package se.evnotor.jp.alarmclock;

public class Constants {

    /**
     * Package-private, so only classes in this package can read it; AlarmClockApplication uses it
     * to detect the first launch.
     */
    static final String FIRST_START_KEY = "first_start_prefs_key";

    // --------------------------------------- //
    // ----------- PREFERENCES ---------------//
    // ---------------------------------------//
    public static final String ALARM_DURATION_PREFERENCES = "alarm_duration_preferences";
    /**
     * The misspelled name is kept as it stands; what counts for stored data is the key string
     * itself.
     */
    public static final String HOLIDAY_LAST_NOTIFICAITON_PREFERENCES = "holiday_last_notification_pref";
    public static final String HOLIDAY_SYNC_ENABLED_PREFERENCE = "holiday_sync_enabled_preference";
    public static final String HOLIDAY_LAST_SYNC_PREFERENCE = "holiday_last_sync_pref";
    // --------------------------------------- //
    // ----------- MQTT Defaults -------------//
    // ---------------------------------------//
    public static final String MQTT_DEFAULT_TOPIC = "alarm";
    public static final String MQTT_DEFAULT_MSG = "alarm";
    public static final String MQTT_DEFAULT_START_TOPIC = "start";
    public static final String MQTT_DEFAULT_START_MSG = "alarming";
    public static final String MQTT_DEFAULT_AFTER_SNOOZE_TOPIC = "after_snooze";
    public static final String MQTT_DEFAULT_AFTER_SNOOZE_MSG = "after_snooze";
    public static final String MQTT_DEFAULT_COUNT_SNOOZE_TOPIC = "snooze_count";
    public static final String MQTT_DEFAULT_COUNT_SNOOZE_MSG = "snooze_count";
    /**
     * The snooze count is kept as text, like the minute offsets below, so it can be stored with
     * the other string defaults.
     */
    public static final String MQTT_DEFAULT_COUNT_SNOOZE_AMOUNT = "1";
    public static final String MQTT_DEFAULT_AFTER_ALARM_TOPIC = "after_alarm";
    public static final String MQTT_DEFAULT_AFTER_ALARM_MSG = "after_alarm";
    public static final String MQTT_DEFAULT_BEFORE_TOPIC = "before_alarm";
    public static final String MQTT_DEFAULT_BEFORE_MSG = "before_alarm";
    /**
     * Zero minutes means the after-snooze, after-alarm and before-alarm events carry no offset by
     * default.
     */
    public static final String MQTT_DEFAULT_AFTER_SNOOZE_MINUTES = "0";
    public static final String MQTT_DEFAULT_AFTER_ALARM_MINUTES = "0";
    public static final String MQTT_DEFAULT_BEFORE_MINUTES = "0";
    public static final String MQTT_DEFAULT_ALARM_ACTIVATED_TOPIC = "alarm_activated";
    public static final String MQTT_DEFAULT_ALARM_ACTIVATED_MSG = "activated";
    public static final String MQTT_DEFAULT_ALARM_DEACTIVATED_TOPIC = "alarm_deactivated";
    public static final String MQTT_DEFAULT_ALARM_DEACTIVATED_MSG = "deactivated";
    public static final String MQTT_DEFAULT_STOPWATCH_STARTED_TOPIC = "stopwatch_started";
    public static final String MQTT_DEFAULT_STOPWATCH_RESET_TOPIC = "stopwatch_reset";
    public static final String MQTT_DEFAULT_STOPWATCH_PAUSED_TOPIC = "stopwatch_paused";
    public static final String MQTT_DEFAULT_STOPWATCH_LAP_TOPIC = "stopwatch_lap";
    public static final String MQTT_DEFAULT_STOPWATCH_RESUMED_TOPIC = "stopwatch_resumed";
    public static final String MQTT_DEFAULT_TIMER_STARTED_TOPIC = "timer_started";
    public static final String MQTT_DEFAULT_TIMER_STARTED_MSG = "timer_started";
    public static final String MQTT_DEFAULT_TIMER_PAUSED_TOPIC = "timer_paused";
    public static final String MQTT_DEFAULT_TIMER_PAUSED_MSG = "timer_paused";
    public static final String MQTT_DEFAULT_TIMER_STOPPED_TOPIC = "timer_stopped";
    public static final String MQTT_DEFAULT_TIMER_STOPPED_MSG = "timer_stopped";
    public static final String MQTT_DEFAULT_TIMER_TOPIC = "timer";
    public static final String MQTT_DEFAULT_TIMER_MSG = "timer_finish";
    public static final String MQTT_DEFAULT_DISMISS_OVER_MQTT_TOPIC = "dismiss_current_alarm";
    /**
     * Ends in a slash, so a suffix can be appended directly to form a full subscription topic.
     */
    public static final String MQTT_DEFAULT_ADD_ALARM_SUB_TOPIC = "alarm_clock_mqtt/set/";
    public static final String MQTT_DEFAULT_SNOOZE_TOPIC = "snooze";
    public static final String MQTT_DEFAULT_SNOOZE_MSG = "snooze";
    /**
     * MQTT QoS 0 is at-most-once delivery, with no acknowledgement from the broker.
     */
    public static final int MQTT_DEFAULT_QOS = 0;
    /**
     * Retained is stored as an int flag, where 0 means false.
     */
    public static final int MQTT_DEFAULT_RETAINED = 0;
    /**
     * Written under MQTT_TOPIC_PREFIX_KEY on the first start; its trailing slash lets topics be
     * joined without an extra separator.
     */
    public static final String MQTT_TOPIC_PREFIX_DEFAULT = "alarm_clock_mqtt/";
    // --------------------------------------- //
    // ---------- VERSION UPDATES ------------ //
    // --------------------------------------- //
    public static final int VERSION_DIALOG_PREFS_VALUE = 9;
    public static final String VERSION_DIALOG_PREFS_NAME = "app_version_name";
    public static final int VERSION_CHANGES = 2;
    public static final String VERSION_CHANGES_KEY = "app_update_changes";
    // --------------------------------------- //
    // ---------- Shared Constants ----------- //
    // --------------------------------------- //
    public static final String CONFIRM_BEFORE_DELETE_ALARM_PREF = "se.evnotor.jp.alarmclock.CONFIRM_BEFORE_DELETE_ALARM_PREF";
    public static final String MQTT_TOPIC_PREFIX_KEY = "topic_prefix";
    public static final String AD_BANNER_UNIT = "ca-app-pub-0000000000000000/0000000000";
    public static final String APP_AD_ID = "ca-app-pub-0000000000000000~0000000000";
    /**
     * Keys for one-time hints, which the user dismisses once.
     */
    public static final String FIRST_INFO_SEEN_KEY = "first_info_seen_key";
    public static final String ADD_TONE_DONT_SHOW_AGAIN = "add_tone_dont_show_again";
    public static final String HOLIDAY_SETTINGS_SHOW_ALARM_NOTIFICATION = "show_holiday_alarm_notification";
}
