/*
 * Publishes alarm, timer and stopwatch events over MQTT and stores the per-alarm settings that
 * drive those publishes. Event type numbers map to display labels and to default topics, messages
 * and minutes, and one event row per type is saved for an alarm through
 * AlarmsMqttSettingsDatabase. Publishes go to the MQTT foreground service through
 * AlarmClockApplication as an action plus intent extras. Before-alarm and after-alarm rows are
 * scheduled with AlarmManager as broadcasts to AlarmReceiver, using a request code built from the
 * row id so that setting and cancelling build the same PendingIntent. The static maps read strings
 * through DataModel's context during class initialization, so DataModel must hold a context before
 * any method or map here is first used.
 */
package se.evnotor.jp.alarmclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.AlarmClockApplication;
import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.MqttData;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.timer.StopwatchEventHolder;
import se.evnotor.jp.alarmclock.timer.TimerEventHolder;

import timber.log.Timber;

/**
 * All members are static, and the only shared mutable state is the three public label maps filled
 * during class initialization.
 */
public class MqttSettingsHandler {
    private static final String TAG = "MqttSettingsHandler";

    /**
     * Alarm event codes share one numbering with the older timer codes 9 to 11 and
     * TIMER_MQTT_FINISHED below. The same number is stored as the type of each event row and used
     * as the key in MQTT_ALARM_TYPES_MAP and the default-value switches.
     */
    public static final int ALARMS_MQTT_TYPE_DISMISS = 0;
    public static final int ALARMS_MQTT_TYPE_SNOOZE = 1;
    public static final int ALARMS_MQTT_TYPE_ALARM_START = 2;
    public static final int ALARMS_MQTT_TYPE_BEFORE_ALARM = 3;
    public static final int ALARMS_MQTT_TYPE_ACTIVATED = 5;
    public static final int ALARMS_MQTT_TYPE_AFTER_ALARM = 6;
    public static final int ALARMS_MQTT_TYPE_DEACTIVATED = 7;
    public static final int ALARMS_MQTT_TYPE_AFTER_SNOOZE = 8;
    public static final int ALARMS_MQTT_TYPE_SNOOZE_COUNT = 12;
    public static final int ALARMS_TYPE_DISMISS_OVER_MQTT = 13;

    public static final int TIMER_MQTT_STARTED = 9;
    public static final int TIMER_MQTT_RESET = 10;
    public static final int TIMER_MQTT_PAUSED = 11;

    /**
     * Stopwatch codes restart at 0 and overlap the alarm codes, so they only mean something
     * together with MQTT_STOPWATCH_TYPES_MAP and the stopwatch preference keys.
     */
    public static final int STOPWATCH_MQTT_STARTED = 0;
    public static final int STOPWATCH_MQTT_RESET = 1;
    public static final int STOPWATCH_MQTT_PAUSED = 2;
    public static final int STOPWATCH_MQTT_LAP = 3;
    public static final int STOPWATCH_MQTT_RESUMED = 4;

    /**
     * The newer timer codes are a separate 0-based numbering keyed in MQTT_TIMER_TYPES_MAP and
     * used as the preference suffix in newTimerHolderInstance.
     */
    public static final int TIMER_MQTT_STARTED_NEW = 0;
    public static final int TIMER_MQTT_RESET_NEW = 1;
    public static final int TIMER_MQTT_PAUSED_NEW = 2;
    public static final int TIMER_MQTT_FINISHED_NEW = 3;
    /**
     * TIMER_MQTT_FINISHED (4) is keyed in MQTT_ALARM_TYPES_MAP and the default topic and message
     * switches, not in MQTT_TIMER_TYPES_MAP.
     */
    public static final int TIMER_MQTT_FINISHED = 4;



    /**
     * These are keys of the inner map given to insertMqttEvent(int, ArrayMap). That method reads
     * only the topic, message and before keys.
     */
    public static final String ALARMS_MQTT_TYPE = "type";
    public static final String ALARMS_MQTT_TOPIC = "topic";
    public static final String ALARMS_MQTT_QOS = "qos";
    public static final String ALARMS_MQTT_MESSAGE = "message";
    /**
     * Holds the minutes for before-alarm rows and also for after-alarm rows, as
     * insertDefaultMqttSettings stores the after-alarm minutes under this same key.
     */
    public static final String ALARMS_MQTT_BEFORE = "before";
    public static final String ALARMS_MQTT_EVENT_VALUE = "event_value";

    public static final String MQTT_ADD_ALARM_TOPIC_KEY = "mqtt_add_alarm_topic";

    // MQTT Service Actions
    public static final String MQTT_SERVICE_ACTION_REFRESH_SUBSCRIPTIONS = "se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS";
    public static final String MQTT_SERVICE_ACTION_CHANGE_SUBSCRIPTION = "se.evnotor.jp.alarmclock.MQTT_CHANGE_SUBSCRIPTION";
    public static final String MQTT_SERVICE_ACTION_ONLY_PUBLISH = "se.evnotor.jp.alarmclock.MQTT_SERVICE_PUBLISH";
    public static final String MQTT_SERVICE_ACTION_TEST_PUBLISH = "se.evnotor.jp.alarmclock.MQTT_TEST_PUBLISH";
    public static final String MQTT_SERVICE_ACTION_TEST_CONNECT = "se.evnotor.jp.alarmclock.MQTT_TEXT_CONNECTION";
    public static final String MQTT_SERVICE_ACTION_ALARM_DISMISS = "se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS";
    public static final String MQTT_SERVICE_ACTION_UNSUBSCRIBE = "se.evnotor.jp.alarmclock.MQTT_UNSUBSCRIBE";
    public static final String MQTT_SERVICE_STOP_ALARM_DISMISS = "se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS_STOP";

    // MQTT Service intents
    public static final String MQTT_SERVICE_INTENT_EXTRA_ID = "mqtt_service_intent_extra_id";
    public static final String MQTT_SERVICE_INTENT_EXTRA_PUBLISH_TOPIC = "mqtt_service_intent_extra_publish_topic";
    public static final String MQTT_SERVICE_INTENT_EXTRA_PUBLISH_MSG = "mqtt_service_intent_extra_publish_msg";
    public static final String MQTT_SERVICE_INTENT_EXTRA_UNSUBSCRIBE_TOPIC = "mqtt_service_intent_extra_unsub_topic";

    // Map for all MQTT-types. If a type is missing, add it to strings.xml and the corresponding number
    // to this map.
    public static ArrayMap<Integer, String> MQTT_ALARM_TYPES_MAP = new ArrayMap<>();
    static {
        // Every label is fetched through DataModel's context while the class initializes. If that
        // context is null here, the getString call fails, and class initialization fails with it.
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_DISMISS, DataModel.getDataModel().getContext().getString(R.string.alarm_dismissed));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_SNOOZE, DataModel.getDataModel().getContext().getString(R.string.alarm_snoozed));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_ALARM_START, DataModel.getDataModel().getContext().getString(R.string.alarm_starts));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_BEFORE_ALARM, DataModel.getDataModel().getContext().getString(R.string.alarm_before));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_ACTIVATED, DataModel.getDataModel().getContext().getString(R.string.alarm_activated));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_DEACTIVATED, DataModel.getDataModel().getContext().getString(R.string.alarm_deactivated));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_AFTER_ALARM, DataModel.getDataModel().getContext().getString(R.string.alarm_after));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_AFTER_SNOOZE, DataModel.getDataModel().getContext().getString(R.string.alarm_after_snooze));
        // The older timer codes and TIMER_MQTT_FINISHED get their labels in this alarm map because
        // their numbers do not clash with the alarm codes.
        MQTT_ALARM_TYPES_MAP.put(TIMER_MQTT_STARTED, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_started));
        MQTT_ALARM_TYPES_MAP.put(TIMER_MQTT_RESET, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_reset));
        MQTT_ALARM_TYPES_MAP.put(TIMER_MQTT_PAUSED, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_paused));
        MQTT_ALARM_TYPES_MAP.put(TIMER_MQTT_FINISHED, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_finished));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_MQTT_TYPE_SNOOZE_COUNT, DataModel.getDataModel().getContext().getString(R.string.alarm_snooze_count));
        MQTT_ALARM_TYPES_MAP.put(ALARMS_TYPE_DISMISS_OVER_MQTT, DataModel.getDataModel().getContext().getString(R.string.puzzle_mqtt_title));
    }

    public static ArrayMap<Integer, String> MQTT_TIMER_TYPES_MAP = new ArrayMap<>();
    static {
        // Keys 0 to 3 here are the newer timer codes. They are kept apart from the alarm map
        // because 0 to 3 already name alarm events there.
        MQTT_TIMER_TYPES_MAP.put(TIMER_MQTT_STARTED_NEW, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_started));
        MQTT_TIMER_TYPES_MAP.put(TIMER_MQTT_PAUSED_NEW, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_paused));
        MQTT_TIMER_TYPES_MAP.put(TIMER_MQTT_FINISHED_NEW, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_finished));
        MQTT_TIMER_TYPES_MAP.put(TIMER_MQTT_RESET_NEW, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_reset));
    }

    public static ArrayMap<Integer, String> MQTT_STOPWATCH_TYPES_MAP = new ArrayMap<>();
    static {
        // Stopwatch labels are kept in their own map for the same reason: codes 0 to 4 overlap the
        // alarm codes.
        MQTT_STOPWATCH_TYPES_MAP.put(STOPWATCH_MQTT_STARTED, DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_started));
        MQTT_STOPWATCH_TYPES_MAP.put(STOPWATCH_MQTT_PAUSED, DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_paused));
        MQTT_STOPWATCH_TYPES_MAP.put(STOPWATCH_MQTT_RESET, DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_reset));
        MQTT_STOPWATCH_TYPES_MAP.put(STOPWATCH_MQTT_LAP, DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_lap));
        MQTT_STOPWATCH_TYPES_MAP.put(STOPWATCH_MQTT_RESUMED, DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_resumed));
    }

    /**
     * Adds one event row to the alarm for each code in the stored comma-separated default list.
     * For example, a default list of "2,0,3" gives start, dismiss and before-alarm rows. Nothing
     * happens when MQTT is off or no default list is stored.
     */
    public static void addDefaultEventsToAlarm(AlarmValuesHolder alarm) {
        if (DataModel.getDataModel().getDefaultAlarmEvents() != null && MqttData.mqttEnabled()) {
            // String.split drops trailing empty pieces, so "2,0," yields two codes. Empty pieces
            // inside the list, such as in "2,,0", and pieces that isNumeric rejects are skipped by
            // the check below.
            ArrayList<String> eventList = new ArrayList<>(Arrays.asList(DataModel.getDataModel().getDefaultAlarmEvents().split(",")));

            Timber.d("ArrayList: %s", eventList.toString());

            for (int i = 0; i < eventList.size(); i++) {
                if (!eventList.get(i).equals("") && eventList.get(i) != null && DataModel.getDataModel().isNumeric(eventList.get(i))) {
                    // The alarm is non-null on this path, so getDefaultEventHandler uses the
                    // overload that ties the handler to this alarm.
                    AlarmMqttEventHandler eventHandler = getDefaultEventHandler(alarm, Integer.parseInt(eventList.get(i)));
                    // The handler carries the default row's id; the alarm's event is a new row
                    eventHandler.setEventId(0);
                    insertMqttEvent(eventHandler);
                }
            }
        }
    }

    /**
     * A null alarm chooses the constructor without an alarm. Both branches build a handler from
     * the type's defaults.
     */
    public static AlarmMqttEventHandler getDefaultEventHandler(AlarmValuesHolder alarm, int eventType) {
        if (alarm == null) {
            return getMqttDefaultValues(eventType);
        } else {
            return getMqttDefaultValues(eventType, alarm);
        }
    }

    /**
     * The shorter overloads pass null for the action or intent they omit, so every start goes
     * through AlarmClockApplication.startMqttService(action, intent).
     */
    public static void startMqttService() {
        AlarmClockApplication.startMqttService(null, null);
    }

    public static void startMqttService(String action) {
        AlarmClockApplication.startMqttService(action, null);
    }

    public static void startMqttService(Intent intent) {
        AlarmClockApplication.startMqttService(null, intent);
    }

    public static void startMqttService(String action, Intent intent) {
        AlarmClockApplication.startMqttService(action, intent);
    }

    public static void stopMqttService() {
        Timber.d("Stopping MQTT Service");
        AlarmClockApplication.stopMqttService();
    }

    /**
     * Does nothing while MQTT is disabled. The service receives the holder in the
     * publish_holder_parcel extra under the publish-only action.
     */
    public static void publishPayload(MqttPublishHolder publishHolder) {

        if (!MqttData.mqttEnabled()) {
            return;
        }

        // One Intent object is reused for every row in the loop below. Its extras are overwritten
        // before each start call.
        Intent mqttServiceIntent = new Intent();

        // Type 0 marks an alarm event, so the holder must then be an AlarmMqttEventHandler or the
        // cast throws. One publish is started per stored row for the alarm and event type, and
        // none when there are no rows. Before- and after-alarm rows each fire at their own
        // minutes, from a broadcast that names the event, so only that row is sent.
        if (publishHolder.getType() == MqttPublishHolder.TYPE_ALARM) {
            AlarmMqttEventHandler eventHandler = (AlarmMqttEventHandler) publishHolder;
            int type = eventHandler.getMqttType();
            boolean onlyThisEvent = type == ALARMS_MQTT_TYPE_BEFORE_ALARM || type == ALARMS_MQTT_TYPE_AFTER_ALARM || type == ALARMS_MQTT_TYPE_AFTER_SNOOZE;

            // Select all MQTT-events with this AlarmID and Type
            Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(eventHandler.getAlarmId(), eventHandler.getMqttType());

            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (onlyThisEvent && cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX) != eventHandler.getEventId()) {
                        continue;
                    }
                    // The parcelled handler is built from the row id alone, not from the caller's
                    // handler, so each publish uses that row's own stored settings.
                    AlarmMqttEventHandler eventHandlerIn = new AlarmMqttEventHandler(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX));
                    mqttServiceIntent.putExtra("publish_holder_parcel", eventHandlerIn);
                    // The alarm id extra comes from the caller's handler and is the same for every
                    // row.
                    mqttServiceIntent.putExtra("alarmId", eventHandler.getAlarmId());

                    startMqttService(MQTT_SERVICE_ACTION_ONLY_PUBLISH, mqttServiceIntent);
                }
            }
        } else {
            // Holders other than alarm events, such as timer and stopwatch holders, are sent as
            // they are, with exactly one publish.
            mqttServiceIntent.putExtra("publish_holder_parcel", publishHolder);
            Timber.d("Payload: %s", publishHolder.getMessage());
            startMqttService(MQTT_SERVICE_ACTION_ONLY_PUBLISH, mqttServiceIntent);
        }
    }

    /**
     * Schedules each after-alarm or after-snooze row of the alarm to fire a set number of minutes
     * from now, not from the alarm time. For example, a row of "15" read at 07:30 fires at 07:45.
     * Any other type returns at once.
     */
    public static void initiateAfterAlarm(Context context, int id, int typeMqtt) {
        if (typeMqtt != ALARMS_MQTT_TYPE_AFTER_ALARM && typeMqtt !=  ALARMS_MQTT_TYPE_AFTER_SNOOZE) {
            return;
        }

        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(id, typeMqtt);

        if (cursor == null) {
            return;
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int eventId = cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX);
            Timber.d("Event ID: %s", eventId);

            // The minutes column is read as text. A value of "0" ends the method at that row: rows
            // before it stay scheduled and rows after it are not reached.
            if (cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX).equals("0")) {
                cancelAfterAlarmMqtt(context, id);
                return;
            }

            // The stored minutes become milliseconds added to the current time. For example, "15"
            // gives 15 × 60 × 1000 = 900000 ms.
            long alarmTime = DataModel.getDataModel().getTimeRightNow() + (Integer.parseInt(cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX)) * 60 * 1000);

            Intent intent = createBeforeAlarmIntent(DataModel.getDataModel().getContext(), id, eventId);
            // Adding 500 gives 1000 × eventId + 1000, for example 4000 for row 3. Codes from this
            // method end in 000 and before-alarm codes end in 500, so the two never share a
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(DataModel.getDataModel().getContext(), getBeforeAlarmRequestCode(eventId) + 500, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent);
            AlarmManager alarmManager = (AlarmManager) DataModel.getDataModel().getContext().getSystemService(Context.ALARM_SERVICE);

            // A missing AlarmManager ends the whole method, so the remaining rows are not
            // scheduled either.
            if (alarmManager == null) {
                return;
            }

            alarmManager.setAlarmClock(clockInfo, pendingIntent);
        }
    }

    public static void cancelAfterAlarmMqtt(Context context, int id) {
    }


    /**
     * This is an explicit intent for MqttForegroundService, built on DataModel's context.
     */
    public static Intent getMqttServiceIntent() {
        return new Intent(DataModel.getDataModel().getContext(), MqttForegroundService.class);
    }

    /**
     * Most types take their default topic from DataModel. The three older timer types and
     * dismiss-over-MQTT use fixed strings, and unlisted codes return null. The switch uses the
     * alarm numbering, so passing a stopwatch or newer timer code such as 0 returns the dismiss
     * topic.
     */
    public static String getMqttTypeDefaultTopicValue(int typeMqtt) {
        switch(typeMqtt) {
            case ALARMS_MQTT_TYPE_AFTER_ALARM:
                return DataModel.getDataModel().getDefaultMqttAfterAlarmTopic();
            case ALARMS_MQTT_TYPE_AFTER_SNOOZE:
                return DataModel.getDataModel().getDefaultMqttAfterSnoozeTopic();
            case ALARMS_MQTT_TYPE_ALARM_START:
                return DataModel.getDataModel().getDefaultStartTopic();
            case ALARMS_MQTT_TYPE_SNOOZE:
                return DataModel.getDataModel().getDefaultMqttSnoozeTopic();
            case ALARMS_MQTT_TYPE_BEFORE_ALARM:
                return DataModel.getDataModel().getDefaultMqttBeforeTopic();
            case ALARMS_MQTT_TYPE_DISMISS:
                return DataModel.getDataModel().getDefaultMqttTopic();
            case TIMER_MQTT_FINISHED:
                return DataModel.getDataModel().getDefaultTimerMqttTopic();
            case ALARMS_MQTT_TYPE_ACTIVATED:
                return DataModel.getDataModel().getDefaultMqttAlarmActivatedTopic();
            case ALARMS_MQTT_TYPE_DEACTIVATED:
                return DataModel.getDataModel().getDefaultMqttAlarmDeactivatedTopic();
            case TIMER_MQTT_STARTED:
                return "timer_started";
            case TIMER_MQTT_PAUSED:
                return "timer_paused";
            case TIMER_MQTT_RESET:
                return "timer_stopped";
            case ALARMS_MQTT_TYPE_SNOOZE_COUNT:
                return DataModel.getDataModel().getDefaultMqttSnoozeCountTopic();
            case ALARMS_TYPE_DISMISS_OVER_MQTT:
                return "dismiss_current_alarm";
        }
        return null;
    }

    /**
     * This switch matches the topic switch, except that dismiss-over-MQTT (13) has no message case
     * and returns null.
     */
    public static String getMqttTypeDefaultMessageValue(int typeMqtt) {
        switch(typeMqtt) {
            case ALARMS_MQTT_TYPE_AFTER_ALARM:
                return DataModel.getDataModel().getDefaultMqttAfterAlarmMsg();
            case ALARMS_MQTT_TYPE_AFTER_SNOOZE:
                return DataModel.getDataModel().getDefaultMqttAfterSnoozeMsg();
            case ALARMS_MQTT_TYPE_ALARM_START:
                return DataModel.getDataModel().getDefaultStartMsg();
            case ALARMS_MQTT_TYPE_SNOOZE:
                return DataModel.getDataModel().getDefaultMqttSnoozeMsg();
            case ALARMS_MQTT_TYPE_BEFORE_ALARM:
                return DataModel.getDataModel().getDefaultMqttBeforeMsg();
            case ALARMS_MQTT_TYPE_DISMISS:
                return DataModel.getDataModel().getDefaultMqttMsg();
            case TIMER_MQTT_FINISHED:
                return DataModel.getDataModel().getDefaultTimerMqttMsg();
            case ALARMS_MQTT_TYPE_ACTIVATED:
                return DataModel.getDataModel().getDefaultMqttAlarmActivatedMsg();
            case ALARMS_MQTT_TYPE_DEACTIVATED:
                return DataModel.getDataModel().getDefaultMqttAlarmDeactivatedMsg();
            case TIMER_MQTT_STARTED:
                return "timer_started";
            case TIMER_MQTT_PAUSED:
                return "timer_paused";
            case TIMER_MQTT_RESET:
                return "timer_stopped";
            case ALARMS_MQTT_TYPE_SNOOZE_COUNT:
                return DataModel.getDataModel().getDefaultMqttSnoozeCountMsg();
        }
        return null;
    }

    /**
     * Only the before-alarm, after-alarm, after-snooze and snooze-count types carry a number here.
     * For snooze-count, the number is a count rather than minutes. Every other type returns null.
     */
    public static String getMqttTypeDefaultMinutesValue(int typeMqtt) {
        switch(typeMqtt) {
            case ALARMS_MQTT_TYPE_BEFORE_ALARM:
                return DataModel.getDataModel().getDefaultMqttBeforeMinutes();
            case ALARMS_MQTT_TYPE_AFTER_ALARM:
                return DataModel.getDataModel().getDefaultMqttAfterAlarmMinutes();
            case ALARMS_MQTT_TYPE_AFTER_SNOOZE:
                return DataModel.getDataModel().getDefaultMqttAfterSnoozeMinutes();
            case ALARMS_MQTT_TYPE_SNOOZE_COUNT:
                return DataModel.getDataModel().getDefaultMqttSnoozeCount();
        }

        return null;
    }

    public static AlarmMqttEventHandler getMqttDefaultValues(int type, AlarmValuesHolder alarm) {
        return new AlarmMqttEventHandler(true, type, alarm);
    }

    public static AlarmMqttEventHandler getMqttDefaultValues(int type) {
        return new AlarmMqttEventHandler(true, type);
    }

    public static void insertMqttEvent(AlarmMqttEventHandler eventHandler) {
        AlarmsMqttSettingsDatabase.insertMqttSetting(eventHandler);
    }

    public static void deleteMqttEvent(int id) {
        AlarmsMqttSettingsDatabase.deleteEvent(id);
    }

    /**
     * Only the entry at index 0 is used, so the map must hold at least one entry and callers pass
     * one type per call. ArrayMap orders keys by hash, so if a map held types 3 and 2, index 0
     * would be type 2.
     */
    public static void insertMqttEvent(int alarmId, ArrayMap<Integer, ArrayMap<String, String>> map) {
        ArrayMap<String, String> mqttMap = map.get(map.keyAt(0));
        String topic = null, msg = null, beforeAlarm = "0";
        Timber.d("ID: " + alarmId);
        Timber.d("Typ: " + map.keyAt(0));

        // With no inner map, topic and message come from DataModel's defaults for the type.
        // Before-alarm and after-alarm rows also take their default minutes, and other listed
        // types store "0". Any type not listed, including after-snooze and snooze-count, stores
        // null for topic, message and minutes.
        if (mqttMap == null) {
            switch (map.keyAt(0)) {
                case ALARMS_MQTT_TYPE_ALARM_START:
                    topic = DataModel.getDataModel().getDefaultStartTopic();
                    msg = DataModel.getDataModel().getDefaultStartMsg();
                    break;
                case ALARMS_MQTT_TYPE_SNOOZE:
                    topic = DataModel.getDataModel().getDefaultMqttSnoozeTopic();
                    msg = DataModel.getDataModel().getDefaultMqttSnoozeMsg();
                    break;
                case ALARMS_MQTT_TYPE_AFTER_ALARM:
                    topic = DataModel.getDataModel().getDefaultMqttAfterAlarmTopic();
                    msg = DataModel.getDataModel().getDefaultMqttAfterAlarmMsg();
                    beforeAlarm = DataModel.getDataModel().getDefaultMqttAfterAlarmMinutes();
                    break;
                case ALARMS_MQTT_TYPE_BEFORE_ALARM:
                    topic = DataModel.getDataModel().getDefaultMqttBeforeTopic();
                    msg = DataModel.getDataModel().getDefaultMqttBeforeMsg();
                    beforeAlarm = DataModel.getDataModel().getDefaultMqttBeforeMinutes();
                    break;
                case ALARMS_MQTT_TYPE_DISMISS:
                    topic = DataModel.getDataModel().getDefaultMqttTopic();
                    msg = DataModel.getDataModel().getDefaultMqttMsg();
                    break;
                case ALARMS_MQTT_TYPE_ACTIVATED:
                    topic = DataModel.getDataModel().getDefaultMqttAlarmActivatedTopic();
                    msg = DataModel.getDataModel().getDefaultMqttAlarmActivatedMsg();
                    break;
                case ALARMS_MQTT_TYPE_DEACTIVATED:
                    topic = DataModel.getDataModel().getDefaultMqttAlarmDeactivatedTopic();
                    msg = DataModel.getDataModel().getDefaultMqttAlarmDeactivatedMsg();
                    break;
                default:
                    beforeAlarm = null;
                    break;
            }
        } else {
            // A supplied inner map is used as it is. A missing key becomes null, so a map holding
            // only topic and message stores null minutes rather than "0".
            topic = mqttMap.get(ALARMS_MQTT_TOPIC);
            msg = mqttMap.get(ALARMS_MQTT_MESSAGE);
            beforeAlarm = mqttMap.get(ALARMS_MQTT_BEFORE);
        }

        Timber.d("Topic: " + topic);
        Timber.d("MSG: " + msg);

        // The type stored in the row is the map's key at index 0, the same key used for the
        // defaults above.
        AlarmsMqttSettingsDatabase.insertMqttSetting(alarmId, map.keyAt(0), topic, msg, beforeAlarm, 0, 0);
    }


    /**
     * Inserts one row for each of start, snooze, dismiss, before-alarm, activated, deactivated and
     * after-alarm, in that order, but only for types whose default topic is non-null. The message
     * may still be null.
     */
    public static void insertDefaultMqttSettings(int alarmId) {
        String topicAlarmStarted = DataModel.getDataModel().getDefaultStartTopic();
        String msgAlarmStarted = DataModel.getDataModel().getDefaultStartMsg();
        String topicAlarmSnoozed = DataModel.getDataModel().getDefaultMqttSnoozeTopic();
        String msgAlarmSnoozed = DataModel.getDataModel().getDefaultMqttSnoozeMsg();
        String topicAlarmDismissed = DataModel.getDataModel().getDefaultMqttTopic();
        String msgAlarmDismissed = DataModel.getDataModel().getDefaultMqttMsg();
        String timeBeforeAlarm = DataModel.getDataModel().getDefaultMqttBeforeMinutes();
        String topicBeforeAlarm = DataModel.getDataModel().getDefaultMqttBeforeTopic();
        String msgBeforeAlarm = DataModel.getDataModel().getDefaultMqttBeforeMsg();
        String topicAlarmActivated = DataModel.getDataModel().getDefaultMqttAlarmActivatedTopic();
        String msgAlarmActivated = DataModel.getDataModel().getDefaultMqttAlarmActivatedMsg();
        String topicAlarmDeactivated = DataModel.getDataModel().getDefaultMqttAlarmDeactivatedTopic();
        String msgAlarmDeactivated = DataModel.getDataModel().getDefaultMqttAlarmDeactivatedMsg();
        String timeAfterAlarm = DataModel.getDataModel().getDefaultMqttAfterAlarmMinutes();
        String topicAfterAlarm = DataModel.getDataModel().getDefaultMqttAfterAlarmTopic();
        String msgAfterAlarm = DataModel.getDataModel().getDefaultMqttAfterAlarmMsg();

        ArrayMap<Integer, ArrayMap<String, String>> mqttMap = new ArrayMap<>();
        ArrayMap<String, String> topAndMsg = new ArrayMap<>();

        // Both maps are cleared after each insert. This keeps index 0 on the current type and
        // stops the before-alarm minutes key from being stored with the activated and deactivated
        // rows that follow.
        if (topicAlarmStarted != null) {
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicAlarmStarted);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgAlarmStarted);
            mqttMap.put(ALARMS_MQTT_TYPE_ALARM_START, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
            mqttMap.clear();
            topAndMsg.clear();
        }

        if (topicAlarmSnoozed != null) {
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicAlarmSnoozed);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgAlarmSnoozed);
            mqttMap.put(ALARMS_MQTT_TYPE_SNOOZE, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
            mqttMap.clear();
            topAndMsg.clear();
        }

        if (topicAlarmDismissed != null) {
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicAlarmDismissed);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgAlarmDismissed);
            mqttMap.put(ALARMS_MQTT_TYPE_DISMISS, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
            mqttMap.clear();
            topAndMsg.clear();
        }

        // The before-alarm row is the first to carry minutes, under the "before" key.
        if (topicBeforeAlarm != null) {
            topAndMsg.put(ALARMS_MQTT_BEFORE, timeBeforeAlarm);
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicBeforeAlarm);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgBeforeAlarm);
            mqttMap.put(ALARMS_MQTT_TYPE_BEFORE_ALARM, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
            mqttMap.clear();
            topAndMsg.clear();
        }

        if (topicAlarmActivated != null) {
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicAlarmActivated);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgAlarmActivated);
            mqttMap.put(ALARMS_MQTT_TYPE_ACTIVATED, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
            mqttMap.clear();
            topAndMsg.clear();
        }

        if (topicAlarmDeactivated != null) {
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicAlarmDeactivated);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgAlarmDeactivated);
            mqttMap.put(ALARMS_MQTT_TYPE_DEACTIVATED, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
            mqttMap.clear();
            topAndMsg.clear();
        }

        if (topicAfterAlarm != null) {
            // The after-alarm minutes use the same "before" key. Nothing follows this block, so
            // its maps are not cleared.
            topAndMsg.put(ALARMS_MQTT_BEFORE, timeAfterAlarm);
            topAndMsg.put(ALARMS_MQTT_TOPIC, topicAfterAlarm);
            topAndMsg.put(ALARMS_MQTT_MESSAGE, msgAfterAlarm);
            mqttMap.put(ALARMS_MQTT_TYPE_AFTER_ALARM, topAndMsg);
            insertMqttEvent(alarmId, mqttMap);
        }
    }

    /**
     * A null cursor gives null. Otherwise the topic column is read at the cursor's current
     * position, which this method does not move, so the result depends on where
     * getMqttEventsForAlarmAndType leaves the cursor.
     */
    public static String getMqttSettingsTopic(int alarmId, int alarmMqttType) {
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, alarmMqttType);

        if (cursor == null) {
            return null;
        }

        return cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TOPIC_INDEX);
    }

    public static String getMqttSettingsMessage(int alarmId, int alarmMqttType) {
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, alarmMqttType);

        if (cursor == null) {
            return null;
        }

        return cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_MESSAGE_INDEX);
    }

    /**
     * A null cursor or an empty or null column gives 0. Any other text goes through
     * Long.parseLong, which throws NumberFormatException on text that is not a number.
     */
    public static long getMqttTimeBeforeAlarm(int alarmId, int alarmMqttType) {
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, alarmMqttType);

        if (cursor == null) {
            return 0;
        }

        String time = cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX);

        if (time == null || time.equals("")) {
            return 0;
        }

        return Long.parseLong(time);
    }

    /**
     * This helper and the date and timestamp helpers below use DataModel's current time. The
     * trigger helpers format the alarm time passed to them.
     */
    public static String getMqttEventTimeValue() {
        return DateFormat.longToHHmm(DataModel.getDataModel().getTimeRightNow());
    }

    public static String getMqttEventDateValue() {
        return DateFormat.longToDate(DataModel.getDataModel().getTimeRightNow());
    }

    public static String getMqttEventDateTimeValue() {
        return DateFormat.longToDate(DataModel.getDataModel().getTimeRightNow()) + " " + DateFormat.longToHHmm(DataModel.getDataModel().getTimeRightNow());
    }

    public static String getMqttEventTriggerTimeValue(long alarmTime) {
        return DateFormat.longToHHmm(alarmTime);
    }

    public static String getMqttEventTriggerTimeValueSeconds(long alarmTime) {
        return DateFormat.longToHHmmss(alarmTime);
    }

    /**
     * The timestamp is a whole-seconds value from DateFormat.millisToSeconds, written as decimal
     * text.
     */
    public static String getMqttEventTimestampValue() {
        return String.valueOf(DateFormat.millisToSeconds(DataModel.getDataModel().getTimeRightNow()));
    }

    public static String getMqttEventTriggerTimestampValue(long alarmTime) {
        return String.valueOf(DateFormat.millisToSeconds(alarmTime));
    }

    public static String getMqttEventSnoozeValue(int snoozeMinutes) {
        return String.valueOf(snoozeMinutes);
    }

    /**
     * The before-alarm minutes are read as an int from the cursor's current position. A null
     * cursor gives "0".
     */
    public static String getMqttEventBeforeAlarmValue(int alarmId) {
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, ALARMS_MQTT_TYPE_BEFORE_ALARM);

        if (cursor == null) {
            return "0";
        }

        return String.valueOf(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX));
    }

    public static String getMqttEventAfterAlarmValue(int alarmId) {
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, ALARMS_MQTT_TYPE_AFTER_ALARM);

        if (cursor == null) {
            return "0";
        }

        return String.valueOf(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX));
    }

    /**
     * Turns one value code into its text for the JSON payload. The trigger codes and snooze code
     * read the given alarm, and the before and after codes query the database. Codes not listed,
     * such as the custom ones, return null, and the payload builder skips them.
     */
    private static String getEventValue(AlarmValuesHolder alarm, int eventType) {
        switch (eventType) {
            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TIME:
                return getMqttEventTimeValue();

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_DATE:
                return getMqttEventDateValue();

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_DATETIME:
                return getMqttEventDateTimeValue();

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TRIGGER_TIME:
                return getMqttEventTriggerTimeValue(alarm.getAlarmTime());

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TIMESTAMP:
                return getMqttEventTimestampValue();

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TRIGGER_TIMESTAMP:
                return getMqttEventTriggerTimestampValue(alarm.getAlarmTime());

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_SNOOZE_TIME:
                return getMqttEventSnoozeValue(alarm.getAlarmSnoozeLength());

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_BEFORE_MINUTES:
                return getMqttEventBeforeAlarmValue(alarm.getAlarmId());

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_AFTER_MINUTES:
                return getMqttEventAfterAlarmValue(alarm.getAlarmId());
        }
        return null;
    }

    /**
     * Gives the JSON key for a value code, with the same coverage as getEventValue, so both return
     * null for the same codes.
     */
    private static String getEventKey(int eventType) {
        switch (eventType) {
            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TIME:
                return "time";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_DATE:
                return "date";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_DATETIME:
                return "datetime";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TRIGGER_TIME:
                return "trigger_time";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TIMESTAMP:
                return "timestamp";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_TRIGGER_TIMESTAMP:
                return "trigger_timestamp";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_SNOOZE_TIME:
                return "snooze_time";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_BEFORE_MINUTES:
                return "before_alarm";

            case AlarmMqttEventHandler.MQTT_EVENT_VALUE_AFTER_MINUTES:
                return "after_alarm";
        }
        return null;
    }

    /**
     * Builds the payload text from a comma-separated list of value codes. It always starts with
     * the id and alarm_active fields, then adds one key per code when several are chosen. A single
     * code produces a "value" field, except that the custom code returns the raw message with no
     * JSON at all.
     */
    public static String getMqttEventPayloadNew(AlarmValuesHolder alarmValuesHolder, String message, String event) {
        JSONObject obj = new JSONObject();

        List<String> list = Arrays.asList(event.split(","));

        // Without an alarm, a placeholder with id 1, active and set to System.currentTimeMillis()
        // fills the id, active and trigger fields.
        if (alarmValuesHolder == null) {
            alarmValuesHolder = new AlarmValuesHolder();
            alarmValuesHolder.setAlarmId(1);
            alarmValuesHolder.setAlarmActive(1);
            alarmValuesHolder.setAlarmTime(System.currentTimeMillis());
        }

        try {
            obj.put("id", alarmValuesHolder.getAlarmId());
            obj.put("alarm_active", alarmValuesHolder.getAlarmActive() == 1);

            if (list.size() > 1) {
                // Multiple types chosen
                for (int i = 0; i < list.size(); i++) {
                    // A piece that is not a number makes Integer.parseInt throw
                    // NumberFormatException, which the JSONException handler below does not catch.
                    // For example, codes for time and date give
                    // {"id":5,"alarm_active":true,"time":…,"date":…}.
                    String key = getEventKey(Integer.parseInt(list.get(i)));
                    String value = getEventValue(alarmValuesHolder, Integer.parseInt(list.get(i)));

                    if (key == null || value == null) {
                        continue;
                    }

                    obj.put(key, value);
                }
            } else {
                // A plain number used as a regular expression matches only that exact string, so
                // these matches calls act as string comparisons on the single code.
                if (event.matches(String.valueOf(AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM))) {
                    return message;
                }

                if (event.matches(String.valueOf(AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM_JSON)) || event.matches(String.valueOf(AlarmMqttEventHandler.MQTT_EVENT_ALL_VALUES))) {
                    obj.put("value", message);
                } else {

                    if (list.size() == 1) {
                        // One type chosen
                        obj.put("value", getEventValue(alarmValuesHolder, Integer.parseInt(list.get(0))));
                    }
                }
            }

            // When the number of codes equals the size of MQTT_EVENT_VALUES_MAP, the message
            // replaces any "value" field set above.
            if (list.size() == AlarmMqttEventHandler.MQTT_EVENT_VALUES_MAP.size()) {
                // If all event values are selected, add the user-message as well
                obj.put("value", message);
            }

            return obj.toString();
        } catch (JSONException e) {
            // If JSON building fails, the plain message is returned so a publish still has a
            // payload.
            Log.e(TAG, "JSON Error", e);
            return message;
        }
    }

    /**
     * Builds the broadcast used for before-alarm rows, after-alarm rows and cancelling.
     * PendingIntent matching ignores extras, so the request code together with this component and
     * action is what identifies each scheduled broadcast.
     */
    private static Intent createBeforeAlarmIntent(Context context, int alarmId, int eventId) {
        Bundle bundle = new Bundle();
        bundle.putInt("alarm_id", alarmId);
        bundle.putInt("eventId", eventId);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtras(bundle);
        intent.setAction("se.evnotor.jp.alarmclock.ACTION_PUBLISH_BEFORE_ALARM");
        return intent;
    }

    /**
     * Schedules one broadcast for each before-alarm row of an active alarm. A null or inactive
     * alarm schedules nothing.
     */
    public static void setBeforeAlarmMqtt(Context context, AlarmValuesHolder alarm) {
        long alarmTime;

        if (alarm == null || alarm.getAlarmActive() == 0) {
            return;
        }

        Timber.d("Set before");

        // Select all MQTT-events with this AlarmID and Type
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarm.getAlarmId(), ALARMS_MQTT_TYPE_BEFORE_ALARM);

        if (cursor == null) {
            return;
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int eventId = cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX);
            long minutes = cursor.getLong(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX);

            Timber.d("Broadcasting publish before alarm at time: " + alarm.getAlarmTime());

            // The minutes come from this event's row. Zero cancels every before-alarm broadcast of
            // this alarm and stops.
            if (minutes == 0) {
                cancelBeforeAlarmMqtt(context, alarm.getAlarmId());
                return;
            }

            Timber.d("Should send " + minutes + " before");

            // For example, ten minutes before a 07:30 alarm gives 07:20. A time already in the
            // past skips this row; later rows are still scheduled.
            alarmTime = calculatePublishTime(alarm.getAlarmTime(), minutes);
            if (alarmTime < DataModel.getDataModel().getTimeRightNow()) {
                continue;
            }

            Intent intent = createBeforeAlarmIntent(DataModel.getDataModel().getContext(), alarm.getAlarmId(), eventId);
            // The request code for a before-alarm row is 1000 × eventId + 500, for example 7500
            // for row 7. cancelBeforeAlarmMqtt rebuilds exactly this PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(DataModel.getDataModel().getContext(), getBeforeAlarmRequestCode(eventId), intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent);
            AlarmManager alarmManager = (AlarmManager) DataModel.getDataModel().getContext().getSystemService(Context.ALARM_SERVICE);

            // A missing AlarmManager ends the loop, leaving later rows unscheduled.
            if (alarmManager == null) {
                return;
            }

            Timber.d("Will publish before alarm. Time: " + alarmTime + ". Tid nu: " + DataModel.getDataModel().getTimeRightNow());

            // The same PendingIntent serves as both the alarm-clock info intent and the operation
            // that fires.
            alarmManager.setAlarmClock(clockInfo, pendingIntent);
        }
    }

    /**
     * Rebuilds the PendingIntent for each before-alarm row that is still stored and cancels it.
     * Rows already removed from the database are not found, so their broadcasts are not cancelled
     * here.
     */
    public static void cancelBeforeAlarmMqtt(Context context, int id) {
        // Select all MQTT-events with this AlarmID and Type
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(id, ALARMS_MQTT_TYPE_BEFORE_ALARM);

        if (cursor == null) {
            return;
        }

        Timber.d("Alarm ID: " + id);

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int eventId = cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX);

            Timber.d("Cancel before alarm. " + id);
            Intent intent = createBeforeAlarmIntent(DataModel.getDataModel().getContext(), id, eventId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(DataModel.getDataModel().getContext(), getBeforeAlarmRequestCode(eventId), intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) DataModel.getDataModel().getContext().getSystemService(Context.ALARM_SERVICE);

            if (am != null) {
                am.cancel(pendingIntent);
            }
        }
    }

    /**
     * Spaces codes 1000 apart per row id. For example, row 2 gets 2500, and its after-alarm code
     * (+500) is 3000.
     */
    private static int getBeforeAlarmRequestCode(int eventId) {
        return (1000 * eventId) + 500;
    }

    /**
     * Converts minutes to milliseconds and subtracts them. For example, 10 minutes gives 600000 ms
     * earlier.
     */
    private static long calculatePublishTime(long alarmTime, long timeBefore) {
        return alarmTime - (timeBefore * 60 * 1000);
    }

    /**
     * Checks only that host and port are non-empty. It does not check the format of either value.
     */
    public static boolean isConfigValid() {
        String host = DataModel.getDataModel().getPreferences().getMqttHost();
        String port = DataModel.getDataModel().getPreferences().getMqttPort();

        return !port.isEmpty() && !host.isEmpty();
    }

    /**
     * Each timer setting is stored under the key plus "_" and a number, for example
     * "preferences_timer_topic_2" for number 2.
     */
    public static final String PREFERENCES_TIMER_TOPIC = "preferences_timer_topic";
    public static final String PREFERENCES_TIMER_MESSAGE = "preferences_timer_message";
    public static final String PREFERENCES_TIMER_PAYLOAD_TYPE = "preferences_timer_payload_type";
    public static final String PREFERENCES_TIMER_QOS = "preferences_timer_qos";

    /**
     * A missing string setting reads as "MQTT_NO_VALUE", and the int getters below return -1 when
     * their setting is missing.
     */
    public static String getTimerTopic(int timerNumber) {
        return DataModel.getDataModel().getPreferences().getString(PREFERENCES_TIMER_TOPIC + "_" + timerNumber, "MQTT_NO_VALUE");
    }

    public static int getTimerPayloadType(int timerNumber) {
        return DataModel.getDataModel().getPreferences().getInt(PREFERENCES_TIMER_PAYLOAD_TYPE + "_" + timerNumber, -1);
    }

    public static String getTimerMessage(int timerNumber) {
        return DataModel.getDataModel().getPreferences().getString(PREFERENCES_TIMER_MESSAGE + "_" + timerNumber, "MQTT_NO_VALUE");
    }

    public static int getTimerQos(int timerNumber) {
        return DataModel.getDataModel().getPreferences().getInt(PREFERENCES_TIMER_QOS + "_" + timerNumber, -1);
    }

    public static void setTimerTopic(int timerNumber, String topic) {
        DataModel.getDataModel().getPreferences().setString(PREFERENCES_TIMER_TOPIC + "_" + timerNumber, topic);
    }

    public static void setTimerPayloadType(int timerNumber, int payloadType) {
        DataModel.getDataModel().getPreferences().setInt(PREFERENCES_TIMER_PAYLOAD_TYPE + "_" + timerNumber, payloadType);
    }

    public static void setTimerMessage(int timerNumber, String message) {
        DataModel.getDataModel().getPreferences().setString(PREFERENCES_TIMER_MESSAGE + "_" + timerNumber, message);
    }

    public static void setTimerQos(int timerNumber, int qos) {
        DataModel.getDataModel().getPreferences().setInt(PREFERENCES_TIMER_QOS + "_" + timerNumber, qos);
    }

    /**
     * The event type doubles as the preference suffix, so topic, payload type and QoS are stored
     * per timer event type. For example, the paused code 2 reads "preferences_timer_topic_2".
     */
    public static TimerEventHolder newTimerHolderInstance(int eventType) {
        TimerEventHolder eventHolder = new TimerEventHolder();
        Timber.d("Eventtype: %s", eventType);
        eventHolder.setEventType(eventType);
        eventHolder.setTopic(getTimerTopic(eventType));
        eventHolder.setPayloadType(getTimerPayloadType(eventType));
        // The message comes from the holder's own getFormattedMessage, called after event type,
        // topic and payload type are set. The stored getTimerMessage value is not read here.
        eventHolder.setMessage(eventHolder.getFormattedMessage());
        eventHolder.setQos(getTimerQos(eventType));
        return eventHolder;
    }

    /**
     * Stopwatch settings use the same key-plus-number scheme as the timer keys, but only for topic
     * and QoS.
     */
    public static final String PREFERENCES_STOPWATCH_TOPIC = "preferences_stopwatch_topic";
    public static final String PREFERENCES_STOPWATCH_QOS = "preferences_stopwatch_qos";

    public static String getStopwatchTopic(int stopwatchNumber) {
        return DataModel.getDataModel().getPreferences().getString(PREFERENCES_STOPWATCH_TOPIC + "_" + stopwatchNumber, "MQTT_NO_VALUE");
    }

    public static int getStopwatchQos(int stopwatchNumber) {
        return DataModel.getDataModel().getPreferences().getInt(PREFERENCES_STOPWATCH_QOS + "_" + stopwatchNumber, -1);
    }

    public static void setStopwatchTopic(int stopwatchNumber, String topic) {
        DataModel.getDataModel().getPreferences().setString(PREFERENCES_STOPWATCH_TOPIC + "_" + stopwatchNumber, topic);
    }

    public static void setStopwatchQos(int stopwatchNumber, int qos) {
        DataModel.getDataModel().getPreferences().setInt(PREFERENCES_STOPWATCH_QOS + "_" + stopwatchNumber, qos);
    }

    /**
     * The event type is the preference suffix here too. Unlike the timer holder, no message or
     * payload type is set.
     */
    public static StopwatchEventHolder newStopwatchHolderInstance(int eventType) {
        StopwatchEventHolder eventHolder = new StopwatchEventHolder();
        Timber.d("Eventtype: %s", eventType);
        eventHolder.setEventType(eventType);
        eventHolder.setTopic(getStopwatchTopic(eventType));
        eventHolder.setQos(getStopwatchQos(eventType));
        return eventHolder;
    }



}
