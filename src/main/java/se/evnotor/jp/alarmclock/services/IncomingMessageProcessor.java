/*
 * Turns an incoming MQTT text message into a stored alarm. processIncomingMessage parses the text
 * as JSON and checks every key and value against fixed whitelists and type rules in checkJson and
 * isValidJsonValue. On success, createAlarmFromJson fills the shared mAlarmValuesHolder; on
 * failure, updateNotifications posts the entry left in notificationList, and tapping it opens the
 * log screen. A caller then uses saveAlarmAndActivate, which acts only when the last processed
 * message was valid: it updates the alarm with the same unique id or creates a new one, then
 * replaces that alarm's MQTT event settings. Validation sets timeIsTimestamp and the parsed JSON
 * fields that the later steps read, so the calls must come in that order on the same instance.
 */
package se.evnotor.jp.alarmclock.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.ui.LogOverview;

import timber.log.Timber;

/**
 * Keeps per-message state in fields, so one instance handles one message at a time, and processing
 * a new message overwrites the previous one's JSON, flags and holder values.
 */
public class IncomingMessageProcessor {

    private static final String TAG = IncomingMessageProcessor.class.getName();
    /**
     * Serves both as the id of the channel created in setupNotificationChannels and as the channel
     * every notification is posted to, so both uses read this one field.
     */
    private String NOTIFICATION_CHANNEL    = "Process MQTT Message";
    /**
     * Marker stored in currentState by every validation failure; updateNotifications compares
     * against it to decide whether a notice opens the log screen, and nothing in this class sets
     * another state.
     */
    private String ERROR = "error";
    /**
     * Shared output of processing: createAlarmFromJson empties and fills it, both convertTime
     * overloads write a time into it before correction, and saveAlarmAndActivate returns this same
     * object, so a later message changes what an earlier caller received.
     */
    public AlarmValuesHolder mAlarmValuesHolder = new AlarmValuesHolder();

    /**
     * Parsed top-level message, replaced on each isValidMessage call and read again by
     * createAlarmFromJson and saveMqttSettings.
     */
    public JSONObject incomingMessageJson;
    /**
     * Separate object parsed from the text of the mqtt_topics value, or null when that key is
     * absent; it is reset to null before each parse, so an earlier message's topics can't carry
     * over.
     */
    public JSONObject incomingMessageJsonMqttTopics;
    private String currentState;
    /**
     * Raw time as text; saveAlarmAndActivate compares it with "0" to spot a deactivate request.
     */
    private String incomingTime;
    private String incomingMessage;
    private boolean timeIsTimestamp;
    /**
     * Result of the last processIncomingMessage and the gate for saveAlarmAndActivate; it starts
     * false, so saving before any message returns null.
     */
    private boolean isValid;
    private Context mContext;
    /**
     * Database id of the alarm being saved, set in saveAlarmAndActivate and used as the key for
     * the MQTT settings rows; -1 is treated as a failed save.
     */
    private int alarmId;
    /**
     * Pending user notices, each a two-item list of title then text, where the text may be null.
     * Every error path clears the list before adding, so it holds at most one entry, and a valid
     * message leaves it empty.
     */
    private ArrayList<List<String>> notificationList = new ArrayList<>();
    private NotificationManager mNotificationManager;

    /**
     * Whitelist of allowed top-level keys; checkJson rejects a message containing any other key.
     */
    public static List<String> JSON_ALARM_SETTINGS_KEY_STRINGS = new ArrayList<>();
    /**
     * Allowed keys inside mqtt_topics, one per MQTT event.
     */
    public static List<String> JSON_MQTT_HEADERS_KEY_STRINGS = new ArrayList<>();
    /**
     * Allowed attribute keys inside each event object.
     */
    public static List<String> JSON_MQTT_HEADERS_TOPICS_KEY_STRINGS = new ArrayList<>();

    public static final String JSON_IDENTIFIER = "identifier";
    private static final String JSON_UNIQUE_ID = "unique_id";
    private static final String JSON_TIME = "time";
    private static final String JSON_TITLE = "title";
    private static final String JSON_DAYS = "days";
    private static final String JSON_SNOOZE = "snooze_time";
    private static final String JSON_ONLY_PUBLISH = "only_publish";
    private static final String JSON_ONLY_ALARM = "only_alarm";
    private static final String JSON_MQTT_TOPICS = "mqtt_topics";
    private static final String JSON_MQTT_HEADERS_LEVEL = "mqtt_topics";
    private static final String JSON_ACTIVE = "active";

    // MQTT Topics
    private static final String JSON_MQTT_TOPICS_START = "start";
    private static final String JSON_MQTT_TOPICS_DISMISS = "dismiss";
    private static final String JSON_MQTT_TOPICS_SNOOZE = "snooze";
    private static final String JSON_MQTT_TOPICS_BEFORE = "before";

    // MQTT Inner Topic Attributes
    private static final String JSON_MQTT_TOPICS_TOPIC = "topic";
    private static final String JSON_MQTT_TOPICS_MSG = "msg";
    /**
     * Only the before event reads minutes; saveMqttSettings stores it as text in the "before"
     * field.
     */
    private static final String JSON_MQTT_TOPICS_MINUTES = "minutes";


    static {
        // Fills the whitelists once when the class loads. A new message key needs an entry here
        // and a matching branch in isValidJsonValue: without the entry checkJson rejects the key,
        // and without a branch the value falls through to the error at the end.
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_IDENTIFIER);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_UNIQUE_ID);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_TIME);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_TITLE);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_DAYS);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_SNOOZE);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_ONLY_PUBLISH);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_ONLY_ALARM);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_MQTT_TOPICS);
        JSON_ALARM_SETTINGS_KEY_STRINGS.add(JSON_ACTIVE);

        JSON_MQTT_HEADERS_KEY_STRINGS.add(JSON_MQTT_TOPICS_START);
        JSON_MQTT_HEADERS_KEY_STRINGS.add(JSON_MQTT_TOPICS_DISMISS);
        JSON_MQTT_HEADERS_KEY_STRINGS.add(JSON_MQTT_TOPICS_SNOOZE);
        JSON_MQTT_HEADERS_KEY_STRINGS.add(JSON_MQTT_TOPICS_BEFORE);

        JSON_MQTT_HEADERS_TOPICS_KEY_STRINGS.add(JSON_MQTT_TOPICS_TOPIC);
        JSON_MQTT_HEADERS_TOPICS_KEY_STRINGS.add(JSON_MQTT_TOPICS_MSG);
        JSON_MQTT_HEADERS_TOPICS_KEY_STRINGS.add(JSON_MQTT_TOPICS_MINUTES);
    }

    public String getIdentifierKey() {
        return JSON_IDENTIFIER;
    }

    /**
     * Creates the channel at once so it exists before updateNotifications posts anything; on
     * Android 8.0 and later a notification posted to a missing channel is not shown.
     */
    public IncomingMessageProcessor(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        setupNotificationChannels();
    }

    private void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    private String getCurrentState() {
        return this.currentState;
    }

    /**
     * Create an alarm from incoming MQTT msg
     */
    private void createAlarmFromJson() {
        // The device's default alarm sound is always used, since no whitelisted key carries a
        // ringtone.
        String defaultRingtone  = String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        Ringtone ringtone       = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        String repeatString = null;
        // Clears the values left by a previous message, so keys absent now don't inherit old
        // settings.
        mAlarmValuesHolder.deleteAllValues();

        try {

            // days is optional; without it repeatString stays null, meaning no repeat.
            if (incomingMessageJson.has(JSON_DAYS)) {
                repeatString = convertRepeatDay(incomingMessageJson.getString(JSON_DAYS));
            }
            Log.d(TAG, "Repeat: " + repeatString);
            mAlarmValuesHolder.setAlarmRepeat(repeatString);
            // A missing active key yields 0, so an alarm is inactive unless the message sets
            // active to 1.
            mAlarmValuesHolder.setAlarmActive(incomingMessageJson.has(JSON_ACTIVE) ? incomingMessageJson.getInt(JSON_ACTIVE) : 0);

            // The branch follows timeIsTimestamp, which isValidJsonValue set from the value's
            // type, so this method must run only after successful validation.
            if (timeIsTimestamp) {
                // Kept as text so saveAlarmAndActivate can spot the value 0.
                incomingTime = String.valueOf(incomingMessageJson.getInt(JSON_TIME));
                Log.d(TAG, "ALarmtime Integer: " + incomingMessageJson.getInt(JSON_TIME));
                mAlarmValuesHolder.setAlarmTime(convertTime(incomingMessageJson.getInt(JSON_TIME)));
            } else {
                incomingTime = incomingMessageJson.getString(JSON_TIME);
                Log.d(TAG, "ALarmtime String: " + incomingMessageJson.getString(JSON_TIME));
                mAlarmValuesHolder.setAlarmTime(convertTime(incomingMessageJson.getString(JSON_TIME)));
            }

            // A missing snooze_time falls back to the app-wide snooze length from DataModel.
            mAlarmValuesHolder.setAlarmSnoozeLength(incomingMessageJson.has(JSON_SNOOZE) ? incomingMessageJson.getInt(JSON_SNOOZE) : DataModel.getDataModel().getSnoozeLength());
            mAlarmValuesHolder.setAlarmTitle(incomingMessageJson.has(JSON_TITLE) ? incomingMessageJson.getString(JSON_TITLE) : null);
            // only_publish true maps to auto-dismiss 1, while a missing or false value gives 0.
            mAlarmValuesHolder.setAlarmAutoDismiss((incomingMessageJson.has(JSON_ONLY_PUBLISH) && incomingMessageJson.getBoolean(JSON_ONLY_PUBLISH)) ? 1 : 0);
            mAlarmValuesHolder.setAlarmRingtone(defaultRingtone);
            mAlarmValuesHolder.setAlarmRingtoneTitle(ringtone.getTitle(mContext));
            mAlarmValuesHolder.setShowToast(false);
            // An empty unique_id is stored as null, like a missing one, and this value is the
            // lookup key in saveAlarmAndActivate.
            mAlarmValuesHolder.setUniqueId(incomingMessageJson.has(JSON_UNIQUE_ID) && !incomingMessageJson.getString(JSON_UNIQUE_ID).equals("") ? incomingMessageJson.getString(JSON_UNIQUE_ID) : null);

            Log.d(TAG, "Autodismiss? " + mAlarmValuesHolder.getAlarmAutoDismiss());

        } catch (JSONException e) {
            // A read failure here is only logged: the holder keeps whatever was set before the
            // failing key, and processIncomingMessage still marks the message valid.
            Log.e(TAG, "Problem getting value from JSON", e);
        }

    }

    /**
     * Save alarm to DB and activate it
     * @return AlarmValuesHolder
     */
    public AlarmValuesHolder saveAlarmAndActivate() {
        // Returns null without touching the database unless the last processed message passed
        // validation.
        if (!isValid)
            return null;

        // Looks for a stored alarm with the same unique_id, so a repeated message updates that
        // alarm instead of adding another; when the message had no id, null is passed as is.
        AlarmValuesHolder existingAlarm = AlarmDatabase.getAlarmFromUniqueId(mAlarmValuesHolder.getUniqueId());
        if(existingAlarm != null && (!mAlarmValuesHolder.getUniqueId().equals("") || mAlarmValuesHolder.getUniqueId() != null)) {
            alarmId = existingAlarm.getAlarmId();
            mAlarmValuesHolder.setAlarmId(alarmId);
            // A numeric time of 0 for a known alarm is a deactivate request. The stored time
            // replaces the converted value of 0, the alarm is set inactive and its scheduled
            // trigger is cancelled, all before the update is written.
            if (timeIsTimestamp && incomingTime.equals("0")) { // time is 0 and will only deactivate the alarm
                mAlarmValuesHolder.setAlarmTime(existingAlarm.getAlarmTime());
                mAlarmValuesHolder.setAlarmActive(0);
                AlarmHandler.cancelAlarm(mAlarmValuesHolder);
            }
            Log.d(TAG, "Unique ID found in DB, update current alarm");
            AlarmHandler.updateAlarm(mContext, mAlarmValuesHolder);
        } else {
            // alarmId is read back from the holder after createNewAlarm has run.
            Log.d(TAG, "ID not found in DB, create new alarm");
            AlarmHandler.createNewAlarm(mContext, mAlarmValuesHolder);
            alarmId = mAlarmValuesHolder.getAlarmId();
        }

        // -1 counts as a failed save. MQTT settings and the before-alarm MQTT event are written
        // only for a real id, and only after the alarm row has been stored.
        if(alarmId != -1) {
            LogDatabase.info(mContext.getString(R.string.log_alarm_created_auto), mContext.getString(R.string.log_alarm_created_auto_info));
            saveMqttSettings();
            MqttSettingsHandler.setBeforeAlarmMqtt(mContext, mAlarmValuesHolder);
            return mAlarmValuesHolder;
        }
        else {
            Log.e(TAG, "Alarm ID is error: " + alarmId);
            return null;
        }
    }

    /**
     * Save MQTT settings to DB
     */
    private void saveMqttSettings() {
        // Old rows for this alarm are removed first, so a message without mqtt_topics clears the
        // alarm's MQTT events, and one that lists fewer events drops the ones it no longer names.
        Log.d(TAG, "Save MQTT settings. Alarmid: " + alarmId);
        AlarmsMqttSettingsDatabase.deleteMqttSettings(alarmId);

        // The outer key is the event type code this method writes (start 2, dismiss 0, snooze 1,
        // before 3); the inner map holds the before, topic and message fields.
        ArrayMap<Integer, ArrayMap<String, String>> mqttSettings = new ArrayMap<>();
        ArrayMap<String, String> mqttAlarmSettings = new ArrayMap<>();

        if(!incomingMessageJson.has(JSON_MQTT_TOPICS))
            return;
        try {

            if(incomingMessageJsonMqttTopics.has(JSON_MQTT_TOPICS_START)) {
                JSONObject topic = incomingMessageJsonMqttTopics.getJSONObject(JSON_MQTT_TOPICS_START);
                // Only the before event carries a minute offset; the other three events store null
                // in before.
                mqttAlarmSettings.put("before", null);
                mqttAlarmSettings.put("topic", topic.getString(JSON_MQTT_TOPICS_TOPIC));
                mqttAlarmSettings.put("message", topic.getString(JSON_MQTT_TOPICS_MSG));
                mqttSettings.put(2, mqttAlarmSettings);
                MqttSettingsHandler.insertMqttEvent(alarmId, mqttSettings);
                // Both maps are reused for every event, so they are emptied after each insert, and
                // each call receives only the one event just built.
                mqttAlarmSettings.clear();
                mqttSettings.clear();
            }

            if(incomingMessageJsonMqttTopics.has(JSON_MQTT_TOPICS_DISMISS)) {
                JSONObject topic = incomingMessageJsonMqttTopics.getJSONObject(JSON_MQTT_TOPICS_DISMISS);
                mqttAlarmSettings.put("before", null);
                mqttAlarmSettings.put("topic", topic.getString(JSON_MQTT_TOPICS_TOPIC));
                mqttAlarmSettings.put("message", topic.getString(JSON_MQTT_TOPICS_MSG));
                mqttSettings.put(0, mqttAlarmSettings);
                MqttSettingsHandler.insertMqttEvent(alarmId, mqttSettings);
                mqttAlarmSettings.clear();
                mqttSettings.clear();
            }

            if(incomingMessageJsonMqttTopics.has(JSON_MQTT_TOPICS_SNOOZE)) {
                JSONObject topic = incomingMessageJsonMqttTopics.getJSONObject(JSON_MQTT_TOPICS_SNOOZE);
                mqttAlarmSettings.put("before", null);
                mqttAlarmSettings.put("topic", topic.getString(JSON_MQTT_TOPICS_TOPIC));
                mqttAlarmSettings.put("message", topic.getString(JSON_MQTT_TOPICS_MSG));
                mqttSettings.put(1, mqttAlarmSettings);
                MqttSettingsHandler.insertMqttEvent(alarmId, mqttSettings);
                mqttAlarmSettings.clear();
                mqttSettings.clear();
            }

            if(incomingMessageJsonMqttTopics.has(JSON_MQTT_TOPICS_BEFORE)) {
                JSONObject topic = incomingMessageJsonMqttTopics.getJSONObject(JSON_MQTT_TOPICS_BEFORE);
                // minutes must be an integer in the message and is stored as its decimal text,
                // e.g. 15 becomes "15".
                mqttAlarmSettings.put("before", String.valueOf(topic.getInt(JSON_MQTT_TOPICS_MINUTES)));
                mqttAlarmSettings.put("topic", topic.getString(JSON_MQTT_TOPICS_TOPIC));
                mqttAlarmSettings.put("message", topic.getString(JSON_MQTT_TOPICS_MSG));
                mqttSettings.put(3, mqttAlarmSettings);
                MqttSettingsHandler.insertMqttEvent(alarmId, mqttSettings);
                mqttAlarmSettings.clear();
                mqttSettings.clear();
            }
        } catch (JSONException e) {
            // Validation doesn't require topic or msg. If one is missing, getString throws and the
            // remaining events are skipped, while events inserted earlier (in the order start,
            // dismiss, snooze, before) stay.
            e.printStackTrace();
            Log.e(TAG, "JSONException: ", e);
        }
    }

    /**
     * Receive incoming message. Start check if valid and contains the essential information needed
     * to create an alarm
     *
     * @param message Message to process and create alarm from
     */
    public void processIncomingMessage(String message) {
        incomingMessage = message;
        Timber.d("Incoming message: %s", message);

        // On failure isValid is cleared before notifying, so a later saveAlarmAndActivate refuses
        // to save; the notice shown is the single entry validation left in notificationList.
        if (!isValidMessage(message)) {
            Timber.d("Message is not valid");
            isValid = false;
            updateNotifications();
            return;
        }

        // On success notificationList is empty, so updateNotifications posts nothing; isValid is
        // set only after the holder has been filled.
        createAlarmFromJson();
        updateNotifications();
        isValid = true;
    }

    /**
     * Check if message is valid json and check content in message to see if it has the key variables
     *
     * @param message Incoming message to be processed
     * @return boolean if the message is valid json and if it contains all essential variables
     */
    private boolean isValidMessage(String message) {
        // Clears leftovers, so only this message's outcome can be shown.
        notificationList.clear();
        List<String> errorMessage = new ArrayList<>();

        try {
            incomingMessageJson = new JSONObject(message);
            incomingMessageJsonMqttTopics = null;
            // The mqtt_topics value is parsed again from its own text. If it is not an object,
            // e.g. the string "x", this constructor throws and the message is reported below as a
            // conversion error rather than a key error.
            if(incomingMessageJson.has(JSON_MQTT_TOPICS))
                incomingMessageJsonMqttTopics = new JSONObject(incomingMessageJson.get(JSON_MQTT_TOPICS).toString());
            Log.d(TAG, "Message is valid JSON. " + message);
            return checkJson();
        } catch (JSONException e) {
            // Title at index 0 and text at index 1, the shape updateNotifications reads.
            errorMessage.add(0, mContext.getString(R.string.log_incoming_message_json_error));
            errorMessage.add(1, mContext.getString(R.string.incoming_message_error_converting_to_json));

            notificationList.clear();
            notificationList.add(0, errorMessage);
            setCurrentState(ERROR);
            // Parse failures also go to the app log with the parser's message, so the log screen
            // opened from the notice shows the detail.
            LogDatabase.error(mContext.getString(R.string.log_incoming_message_json_error),e.getMessage());
            Log.e(TAG, "JSON Error. ", e);
            return false;
        }
    }

    /**
     * Check contents of JSON to verify that it has the key variables needed for the alarm to be
     * created
     *
     * @return boolean if json is valid and contains the essential needed variables
     */
    private boolean checkJson() {
        notificationList.clear();
        List<String> errorMessage = new ArrayList<>();

        // A successful parse never yields null, so in practice this catches the text "{}".
        if(this.incomingMessageJson == null || this.incomingMessageJson.length() == 0) {
            errorMessage.add(0, DataModel.getDataModel().getContext().getString(R.string.incoming_message_error_empty_json));
            errorMessage.add(1, null);
            notificationList.add(notificationList.size(), errorMessage);
            setCurrentState(ERROR);
            Log.d(TAG, "JSON Is empty");
            return false;
        }

        Iterator<String> iterator;
        // Missing required keys are collected so a single notice can name them all, e.g.
        // "identifier, time" when neither is present.
        StringBuilder requiredKeyResult = new StringBuilder();

        // check so that the message contains the 'identifier' key
        if (!this.incomingMessageJson.has(JSON_IDENTIFIER)) {
            requiredKeyResult.append(getIdentifierKey());
        }

        // check so that the message contains the 'time' key
        if (!this.incomingMessageJson.has(JSON_TIME)) {
            if (requiredKeyResult.length() != 0)
                requiredKeyResult.append(", ");
            requiredKeyResult.append(JSON_TIME);
        }

        // If message doesn't contain the essential keys the JSON is not valid
        if (requiredKeyResult.length() != 0) {
            errorMessage.add(0, mContext.getString(R.string.log_incoming_json_missing_keys));
            errorMessage.add(1, requiredKeyResult.toString());
            notificationList.add(notificationList.size(), errorMessage);
            setCurrentState(ERROR);
            Log.d(TAG, "Keys are missing in JSON. " + requiredKeyResult.toString());
            return false;
        }


        // Alarm setup keys
        iterator = this.incomingMessageJson.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            if (!isValidJsonKey(JSON_ALARM_SETTINGS_KEY_STRINGS, key)) {
                errorMessage.add(0, mContext.getString(R.string.incoming_message_error_key_not_valid));
                errorMessage.add(1, key);
                notificationList.add(notificationList.size(), errorMessage);
                setCurrentState(ERROR);
                Log.d(TAG, "JSON alarm setting key is wrong. " + key);
                return false;
            }
            try {
                if (!isValidJsonValue(key, this.incomingMessageJson.get(key)))
                    return false;
            } catch (JSONException e) {
                errorMessage.add(0, mContext.getString(R.string.log_incoming_message_json_error_value) + "(" + key + ")");
                errorMessage.add(1, key);
                notificationList.add(notificationList.size(), errorMessage);
                setCurrentState(ERROR);
                Log.e(TAG, "Problem getting JSON key", e);
                return false;
            }
        }
        Log.d(TAG, "JSON Level 1 Has the right keys");
        // Start to check MQTT content
        // If message doesn't have MQTT level we can return here
        if (this.incomingMessageJsonMqttTopics == null)
            return true;

        // MQTT Topic keys
        iterator = this.incomingMessageJsonMqttTopics.keys();
        // Each event key under mqtt_topics must be start, dismiss, snooze or before and must hold
        // an object.
        while(iterator.hasNext()) {
            String key = iterator.next();
            if (!isValidJsonKey(JSON_MQTT_HEADERS_KEY_STRINGS, key)) {
                errorMessage.add(0, mContext.getString(R.string.incoming_message_error_key_not_valid));
                errorMessage.add(1, key);
                notificationList.add(notificationList.size(), errorMessage);
                setCurrentState(ERROR);
                Log.d(TAG, "JSON mqtt header key is wrong. " + key);
                return false;
            }
            try {
                if (!isValidJsonValue(key, this.incomingMessageJsonMqttTopics.get(key))) {
                    return false;
                }

                // Every key reaching here already passed the whitelist check above, so each event
                // object's attributes are always inspected.
                if (JSON_MQTT_HEADERS_KEY_STRINGS.contains(key)) { // We only iterate through keys that have child keys
                    try {
                        JSONObject sub = this.incomingMessageJsonMqttTopics.getJSONObject(key);
                        Iterator<String> attributeIterator = this.incomingMessageJsonMqttTopics.getJSONObject(key).keys();
                        while (attributeIterator.hasNext()) {
                            String attributeKey = attributeIterator.next();

                            // Attributes may only be topic, msg or minutes; which ones an event
                            // needs is not checked here.
                            if (!isValidJsonKey(JSON_MQTT_HEADERS_TOPICS_KEY_STRINGS, attributeKey)) {
                                errorMessage.add(0, mContext.getString(R.string.incoming_message_error_key_not_valid));
                                errorMessage.add(1, attributeKey);
                                notificationList.add(notificationList.size(), errorMessage);
                                setCurrentState(ERROR);
                                Log.d(TAG, "JSON mqtt header topics key is wrong. " + attributeKey);
                                return false;
                            }
                            try {
                                if (!isValidJsonValue(attributeKey, sub.get(attributeKey))) {
                                    return false;
                                }
                            } catch (JSONException e) {
                                errorMessage.add(0, mContext.getString(R.string.log_incoming_message_json_error_value) + "(" + attributeKey + ")");
                                errorMessage.add(1, null);
                                notificationList.add(notificationList.size(), errorMessage);
                                setCurrentState(ERROR);
                                Log.e(TAG, "Can't get JSON key", e);
                                return false;
                            }
                        }
                    } catch(JSONException e) {
                        // Only logged, after which the loop moves to the next event; a value that
                        // passed isValidJsonValue is already a JSONObject, so getJSONObject does
                        // not throw for it.
                        Log.e(TAG, "JSON Exception when checking keys in level 3", e);
                    }
                }
            } catch (JSONException e) {
                errorMessage.add(0, mContext.getString(R.string.log_incoming_message_json_error_value) + "(" + key + ")");
                errorMessage.add(1, null);
                notificationList.add(notificationList.size(), errorMessage);
                setCurrentState(ERROR);
                Log.e(TAG, "Can't get JSON key. " + key, e);
                return false;
            }
        }
        return true;
    }

    /**
     *
     * Check if value in JSON is valid. When there is an error it adds a notification to be shown to
     * the user
     *
     * @param key String of json key
     * @param objectValue Object with the value of the key in the JSON
     * @return boolean if value is valid
     */
    private boolean isValidJsonValue(String key, Object objectValue) {
        // Clearing here means only the latest failure is kept, and a passing value leaves the list
        // empty.
        notificationList.clear();
        List<String> errorMessage = new ArrayList<>();
        String errorMessagetext = null;

        // Check if values are empty
        boolean jsonValueIsEmpty = false;
        // String.matches treats the key constants as regular expressions, but they hold only
        // letters and underscores, so this is an exact whole-string comparison. The empty check
        // only logs; the type checks below decide the result, so an empty identifier string still
        // passes.
        if (key.matches(JSON_IDENTIFIER) || key.matches(JSON_TIME) || key.matches(JSON_DAYS) || key.matches(JSON_ONLY_PUBLISH) ||
                key.matches(JSON_MQTT_TOPICS_START) || key.matches(JSON_MQTT_TOPICS_DISMISS) ||
                key.matches(JSON_MQTT_TOPICS_SNOOZE) || key.matches(JSON_MQTT_TOPICS_BEFORE)) {
            if (objectValue.toString().equals("")) {
                jsonValueIsEmpty = true;
                LogDatabase.error("("+key+") "+mContext.getString(R.string.log_json_value_is_empty), null);
            }
        }

        if (!jsonValueIsEmpty) {
            // Event values are reparsed to detect an empty object such as {}. This only sets the
            // flag, without logging, and the event branch below still accepts {}.
            if (key.matches(JSON_MQTT_TOPICS_START) || key.matches(JSON_MQTT_TOPICS_DISMISS) ||
                    key.matches(JSON_MQTT_TOPICS_SNOOZE) || key.matches(JSON_MQTT_TOPICS_BEFORE)){
                try {
                    JSONObject json = new JSONObject(objectValue.toString());
                    if (json.length() == 0)
                        jsonValueIsEmpty = true;
                } catch (JSONException e) {
                    LogDatabase.error("("+key+") "+mContext.getString(R.string.log_error_convert_to_json), null);
                    jsonValueIsEmpty = true;
                }
            }
        }

        // Text fields must arrive as JSON strings, so a number for title, such as 5, is rejected.
        if (key.matches(JSON_IDENTIFIER) || key.matches(JSON_UNIQUE_ID) || key.matches(JSON_TITLE) || key.matches(JSON_DAYS) ||
                key.matches(JSON_MQTT_TOPICS_TOPIC) || (key.matches(JSON_MQTT_TOPICS_MSG) && !jsonValueIsEmpty)) {
            if(!(objectValue instanceof String)) {
                errorMessagetext = key + " " + mContext.getString(R.string.log_incoming_be_string);
                LogDatabase.error(mContext.getString(R.string.log_json_value_wrong) + " (" + key + ")", mContext.getString(R.string.log_incoming_be_string));
            }
            else
                return true;
        } else if (key.matches(JSON_ACTIVE) || key.matches(JSON_SNOOZE) || key.matches(JSON_MQTT_TOPICS_MINUTES)) {
            // For active, an integer other than 0 or 1 gets an extra log line stating the allowed
            // values, before the common integer error below.
            if (key.matches(JSON_ACTIVE) && objectValue instanceof Integer && (Integer) objectValue != 0 && (Integer) objectValue != 1)
                LogDatabase.error(mContext.getString(R.string.log_json_value_wrong) + " (" + key + ")", "Only '0' and '1' is accepted");
            // snooze_time and minutes accept any integer, including 0 or negatives; active accepts
            // only 0 or 1.
            if ((objectValue instanceof Integer)) {
                if (key.matches(JSON_ACTIVE) && ((Integer) objectValue == 0 || (Integer) objectValue == 1))
                    return true;
                else if (!key.matches(JSON_ACTIVE))
                    return true;
            }
            errorMessagetext = key + " " + mContext.getString(R.string.log_incoming_be_integer);
            LogDatabase.error(mContext.getString(R.string.log_json_value_wrong) + " (" + key + ")", mContext.getString(R.string.log_incoming_be_integer));
        } else if (key.matches(JSON_ONLY_ALARM) || key.matches(JSON_ONLY_PUBLISH)) {
            if (!(objectValue instanceof Boolean)) {
                errorMessagetext = key + " " + mContext.getString(R.string.log_incoming_be_boolean);
                LogDatabase.error(mContext.getString(R.string.log_json_value_wrong) + " (" + key + ")", null);
            } else
                return true;
        } else if (key.matches(JSON_MQTT_TOPICS) || key.matches(JSON_MQTT_TOPICS_START) || key.matches(JSON_MQTT_TOPICS_DISMISS) ||
                key.matches(JSON_MQTT_TOPICS_SNOOZE) || key.matches(JSON_MQTT_TOPICS_BEFORE)) {
            // Both mqtt_topics and each event must be JSON objects.
            if (!(objectValue instanceof JSONObject)) {
                errorMessagetext = key + " " + mContext.getString(R.string.log_incoming_be_boolean);
                LogDatabase.error(mContext.getString(R.string.log_json_value_wrong) + " (" + key + ")", mContext.getString(R.string.log_incoming_be_boolean));
            } else
                return true;
        } else if (key.matches(JSON_TIME)) {
            // The type of "time" decides how it is read later: Integer or Long marks it as a
            // timestamp in seconds, and "HH:mm" clock text marks it as a time of day; any other
            // text is refused, since convertTime could not read it. This flag is set
            // here, during validation, and is read by createAlarmFromJson and
            // saveAlarmAndActivate, so validation must run before either of them.
            if (objectValue instanceof Integer) {
                timeIsTimestamp = true;
                return true;
            } else if (objectValue instanceof Long) {
                timeIsTimestamp = true;
                return true;
            } else if (objectValue instanceof String && ((String) objectValue).matches("\\d{1,2}:\\d{1,2}(:.*)?")) {
                timeIsTimestamp = false;
                return true;
            } else {
                errorMessagetext = key + " " + mContext.getString(R.string.log_incoming_be_string_or_integer);
                LogDatabase.error(mContext.getString(R.string.log_json_value_wrong) + " (" + key + ")", mContext.getString(R.string.log_incoming_be_string_or_integer));
            }
        }

        // Reached by every failing case; the text would be null for a key that matched no branch
        // above.
        errorMessage.add(0, mContext.getString(R.string.log_json_value_wrong));
        errorMessage.add(1, errorMessagetext);
        notificationList.add(errorMessage);
        setCurrentState(ERROR);
        Log.d(TAG, "ERROR: " + errorMessagetext);
        return false;
    }

    /**
     * Check if key is present in the list
     * @param jsonKeyStrings List with all available keys
     * @param matchString Key to match if in the list
     * @return boolean if the key is in the list
     */
    private boolean isValidJsonKey(List<String> jsonKeyStrings, String matchString) {
        // Exact, case-sensitive match, so "Time" is rejected.
        if(jsonKeyStrings.contains(matchString))
            return true;
        return false;
    }

    /**
     * Convert repeat from string to day digits. Each character '1' is turned into its position
     * number (starting at 1) and the numbers are separated by commas.
     *
     * @return String of comma separated day numbers or null
     * e.g: null (for no repeating day)
     * 1,2,3
     * 2,7
     */
    private String convertRepeatDay(String incomingRepeatDays) {
        String[] splittedString;
        StringBuilder repeatDays = new StringBuilder();
        // An empty days string means no repeat and yields null, while a string with no '1', such
        // as "0000000", yields an empty string instead.
        if(incomingRepeatDays.equals(""))
            return null;

        // Only a '1' piece counts; any other character, such as '0' or 'x', just moves the
        // position on, e.g. "0100001" gives "2,7". Length and characters are not checked here.
        splittedString = incomingRepeatDays.split("");

        for (int i = 0; i<splittedString.length; i++) {
            if (splittedString[i].equals("1")) {
                if (repeatDays.length() != 0) {
                    repeatDays.append(",");
                }
                repeatDays.append((i + 1));
            }
        }
        return repeatDays.toString();
    }

    /**
     * Convert incoming timestamp to millis and send to time correction method
     *
     * @param timeTimestamp Incoming timestamp
     * @return long with new alarm timestamp
     */
    private long convertTime(long timeTimestamp) {
        // The incoming time is in seconds and is multiplied as a long, so 1700000000 becomes
        // 1700000000000 ms without overflow. correctTime gets the holder carrying this time, and
        // the time of the holder it returns is the result.
        long alarmTime = timeTimestamp*1000L;
        long alarmTimeCorrected;
        Log.d(TAG, "Time millis: " + alarmTime);
        mAlarmValuesHolder.setAlarmTime(alarmTime);
        alarmTimeCorrected = AlarmUtils.correctTime(mAlarmValuesHolder, false).getAlarmTime();
        return alarmTimeCorrected;
    }

    /**
     * Convert incoming time to millis based on the current year, month and day and send it to the
     * time correction method
     * @param time String with the time to set alarm to
     *             "10:50"
     * @return long with time converted to millis
     */
    private long convertTime(String time) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        long alarmTimeCorrected;
        // Only the first two pieces are read, so the seconds in "07:05:30" are ignored. Hours and
        // minutes are not range-checked, and Calendar is lenient by default, so "25:70" rolls over
        // to 02:10 the next day.
        String[] splitTime = time.split(":");

        // Builds today's date at the given hour and minute, for example "10:50" becomes today at
        // 10:50. The five-argument set leaves seconds and milliseconds at the current time's
        // values. Validation lets through only text that starts with digits, ':' and digits.
        cal.set(year, month, day, Integer.parseInt(splitTime[0]), Integer.parseInt(splitTime[1]));
        mAlarmValuesHolder.setAlarmTime(cal.getTimeInMillis());
        // The holder carries this date and time into correctTime, and the time of the holder it
        // returns is the result.
        alarmTimeCorrected = AlarmUtils.correctTime(mAlarmValuesHolder, false).getAlarmTime();
        Log.d(TAG, "next time: " + cal.getTimeInMillis());
        return alarmTimeCorrected;
    }

    /**
     * Setup notification channel
     */
    private void setupNotificationChannels() {
        // Channels exist only from Android 8.0 (API 26); on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    mContext.getString(R.string.message_arrived_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(mContext.getString(R.string.mqtt_incoming_msg_notif_channel));
            // Sound and vibration are turned off for every notice posted to this channel.
            channel.setSound(null, null);
            channel.enableVibration(false);

            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Setup information notification
     */
    private void updateNotifications() {
        String msgTitle;
        String msgText;
        // Runs once per entry, and an empty list posts nothing; every post uses notification id
        // 120, so a later entry would replace an earlier one.
        for(int i = 0; i<notificationList.size(); i++) {
            msgTitle = notificationList.get(i).get(0);
            msgText = notificationList.get(i).get(1);
            Log.d(TAG, "Title is: " + msgTitle + ". Msg: " + msgText);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                    .setContentTitle(msgTitle)
                    .setContentText(msgText)
                    .setSmallIcon(R.drawable.notification_logo)
                    .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    .setAutoCancel(false)
                    .setShowWhen(true)
                    .setGroup("se.example.alarmclock.INCOMING_GROUP")
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            // Only error notices get a tap action that opens LogOverview. getCurrentState is
            // non-null here because every path that adds an entry also sets ERROR.
            if(getCurrentState().equals(ERROR)) {
                Intent logOverview = new Intent(mContext, LogOverview.class);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
                // FLAG_UPDATE_CURRENT with the fixed request code 121 reuses one PendingIntent
                // across notices.
                PendingIntent action = PendingIntent.getActivity(mContext, 121, logOverview, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(action);
            }

            mNotificationManager.notify(120, notificationBuilder.build());
        }
    }
}
