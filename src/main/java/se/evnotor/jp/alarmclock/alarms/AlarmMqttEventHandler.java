/*
 * An MQTT publish holder for one alarm event (activated, deactivated, before alarm, start,
 * dismiss, snooze and so on), loaded from either the per-alarm settings table or the default
 * events table. The constructors pick which row to read: an explicit event id, the alarm's id plus
 * event type, or the default for a type. setValues copies topic, payload, QoS, retained flag,
 * minutes and value type into the object. getMessage then builds the published text from the
 * payload, the alarm and the value type. The object can be parcelled, but the alarm holder is not
 * written, so after unparcelling the alarm getters return 0. Two static maps of localized labels
 * are filled from resources when the class loads.
 */
package se.evnotor.jp.alarmclock.alarms;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;

import java.util.Map;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;

import timber.log.Timber;

public class AlarmMqttEventHandler extends MqttPublishHolder {

    /**
     * Value-type codes that choose what data goes into the payload; 11 asks for every value type
     * at once.
     */
    public static final int MQTT_EVENT_VALUE_CUSTOM = 0;
    public static final int MQTT_EVENT_VALUE_TIME = 1;
    public static final int MQTT_EVENT_VALUE_DATE = 2;
    public static final int MQTT_EVENT_VALUE_DATETIME = 3;
    public static final int MQTT_EVENT_VALUE_TRIGGER_TIME = 4;
    public static final int MQTT_EVENT_VALUE_TIMESTAMP = 5;
    public static final int MQTT_EVENT_VALUE_TRIGGER_TIMESTAMP = 6;
    public static final int MQTT_EVENT_VALUE_SNOOZE_TIME = 7;
    public static final int MQTT_EVENT_VALUE_CUSTOM_JSON = 8;
    public static final int MQTT_EVENT_VALUE_BEFORE_MINUTES = 9;
    public static final int MQTT_EVENT_VALUE_AFTER_MINUTES = 10;
    public static final int MQTT_EVENT_ALL_VALUES = 11;

    /**
     * Maps each value-type code to its localized label; used for lookups by label, for
     * descriptions, and to list all codes.
     */
    public static ArrayMap<Integer, String> MQTT_EVENT_VALUES_MAP = new ArrayMap<>();
    /**
     * Maps each MQTT event type code to its localized label.
     */
    public static ArrayMap<Integer, String> MQTT_EVENT_TYPES = new ArrayMap<>();
    /**
     * 0 means no specific settings row is selected yet, so setValues looks rows up by alarm id and
     * type instead.
     */
    private int mEventId = 0;
    /**
     * When true, setValues reads the default events table for mMqttType rather than per-alarm
     * settings.
     */
    private boolean mUpdateDefault = false;
    private AlarmValuesHolder mAlarmValuesHolder;
    private String mPayload = null;
    private int mMqttType;
    private int mMqttEventValueType;
    /**
     * Minutes offset, kept as text as read from the minutes column, used by before/after-alarm
     * events.
     */
    private String mMinutes;

    static {
        // Runs when the class loads, so DataModel must already hold a Context by then.
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_CUSTOM, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_custom));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_TIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_time));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_DATE, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_date));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_DATETIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_datetime));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_TRIGGER_TIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_trigger_time));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_TIMESTAMP, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_timestamp));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_TRIGGER_TIMESTAMP, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_trigger_timestamp));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_SNOOZE_TIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_snooze_time));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_CUSTOM_JSON, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_custom_json));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_BEFORE_MINUTES, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_before_minutes));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_VALUE_AFTER_MINUTES, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_after_minutes));
        MQTT_EVENT_VALUES_MAP.put(MQTT_EVENT_ALL_VALUES, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_all_values));

        // Keys are event codes.
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_ACTIVATED, DataModel.getDataModel().getContext().getString(R.string.alarm_activated));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_DEACTIVATED, DataModel.getDataModel().getContext().getString(R.string.alarm_deactivated));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM, DataModel.getDataModel().getContext().getString(R.string.alarm_before));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_ALARM_START, DataModel.getDataModel().getContext().getString(R.string.alarm_starts));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS, DataModel.getDataModel().getContext().getString(R.string.alarm_dismissed));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE, DataModel.getDataModel().getContext().getString(R.string.alarm_snoozed));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM, DataModel.getDataModel().getContext().getString(R.string.alarm_after));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_SNOOZE, DataModel.getDataModel().getContext().getString(R.string.alarm_after_snooze));
        MQTT_EVENT_TYPES.put(MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT, DataModel.getDataModel().getContext().getString(R.string.alarm_snooze_count));

    }

    public AlarmMqttEventHandler() {
        // Creates an empty alarm-type holder with no database read.
        setType(TYPE_ALARM);
    }

    public AlarmMqttEventHandler(int eventId) {
        setType(TYPE_ALARM);
        mEventId = eventId;
        // Loads that one settings row and builds an alarm holder from the row's alarm id.
        setValues();
    }

    public AlarmMqttEventHandler(AlarmValuesHolder alarmValuesHolder) {
        setType(TYPE_ALARM);
        // Sets the alarm without reading the database; the other fields keep their defaults.
        mAlarmValuesHolder = alarmValuesHolder;
    }

    public AlarmMqttEventHandler(int mqttType, AlarmValuesHolder alarmValuesHolder) {
        setType(TYPE_ALARM);
        mMqttType = mqttType;
        mAlarmValuesHolder = alarmValuesHolder;
        // With no event id, setValues looks up the settings row for this alarm's id and this type,
        // so the holder must be assigned before that call.
        setValues();
    }

    public AlarmMqttEventHandler(boolean updateDefault, int mqttType) {
        setType(TYPE_ALARM);
        mMqttType = mqttType;
        mUpdateDefault = updateDefault;
        // Loads the default event for the given type; no alarm holder is attached.
        setValues();
    }

    public AlarmMqttEventHandler(boolean updateDefault, int mqttType, AlarmValuesHolder alarmValuesHolder) {
        setType(TYPE_ALARM);
        mMqttType = mqttType;
        mUpdateDefault = updateDefault;
        mAlarmValuesHolder = alarmValuesHolder;
        // Loads the default event for the type but keeps the given alarm, so the message can still
        // use its values.
        setValues();
    }

    public AlarmMqttEventHandler(AlarmValuesHolder alarmValuesHolder, int eventId) {
        setType(TYPE_ALARM);
        mAlarmValuesHolder = alarmValuesHolder;
        mEventId = eventId;
        // The non-zero event id takes priority over the alarm id when the row is looked up.
        setValues();
    }

    public AlarmMqttEventHandler(Parcel in) {
        setType(TYPE_ALARM);
        readParcel(in);
    }

    @Override
    protected void readParcel(Parcel in) {
        // Field order must match writeToParcel exactly, after the superclass fields.
        super.readParcel(in);
        setEventId(in.readInt());
        mUpdateDefault = in.readByte() != 0;
        setPayload(in.readString());
        setMqttType(in.readInt());
        setMqttEventValueType(in.readInt());
        setMinutes(in.readString());
    }

    private void setValues() {
        Cursor cursor = null;

        // On a null cursor in either branch, the fields set by the constructor stay as they were
        // and nothing is closed.
        if (mUpdateDefault) {
            cursor = MqttDefaultEventsDatabase.getDefaultType(getMqttType());

            if (cursor == null) {
                new AlarmMqttEventHandler();
                return;
            }

            setEventId(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_ID_INDEX));
            setMqttType(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX));
            setTopic(cursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TOPIC_INDEX));
            setPayload(cursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_PAYLOAD_INDEX));
            setMinutes(cursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_MINUTES_INDEX));
            setQos(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_QOS_INDEX));
            setRetained(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_RETAINED_INDEX));
            setMqttEventValueType(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_EVENT_INDEX));
        } else {
            // An explicit event id picks a single row; otherwise the row is chosen by this alarm's
            // id (0 when no holder is set) and mMqttType.
            if (getEventId() != 0) {
                cursor = AlarmsMqttSettingsDatabase.getMqttEvent(mEventId);
            } else {
                cursor = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(getAlarmId(), getMqttType());
            }

            if (cursor == null) {
                Timber.d("Cursor was null");
                return;
            }

            // When no alarm was supplied, a holder is built from the row's alarm id, so getMessage
            // and the getters have an alarm to refer to.
            if (mAlarmValuesHolder == null && !mUpdateDefault)
                mAlarmValuesHolder = new AlarmValuesHolder(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ALARM_ID_INDEX));
            // The row's own id, type and other values overwrite what the constructor set.
            setEventId(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX));
            setMqttType(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TYPE_INDEX));
            setTopic(cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TOPIC_INDEX));
            setPayload(cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_MESSAGE_INDEX));
            setMinutes(cursor.getString(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX));
            setQos(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_QOS_INDEX));
            setRetained(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_RETAINED_INDEX));
            setMqttEventValueType(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_EVENT_INDEX));
        }
        // Closed only on the paths that got a cursor; the early returns above have none to close.
        cursor.close();
    }

    public void setFromDefaults(int mqttType) {
        // -1 means no type was chosen, so the current values are left alone.
        if (mqttType == -1) return;

        Cursor cursor = null;

        cursor = MqttDefaultEventsDatabase.getDefaultType(mqttType);

        if (cursor == null) {
            return;
        }

        // Same column copy as the default branch of setValues, but the alarm holder and
        // mUpdateDefault are left untouched.
        setEventId(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_ID_INDEX));
        setMqttType(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX));
        setTopic(cursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TOPIC_INDEX));
        setPayload(cursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_PAYLOAD_INDEX));
        setMinutes(cursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_MINUTES_INDEX));
        setQos(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_QOS_INDEX));
        setRetained(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_RETAINED_INDEX));
        setMqttEventValueType(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_EVENT_INDEX));
        cursor.close();
    }

    public AlarmValuesHolder getAlarmValuesHolder() {
        return mAlarmValuesHolder;
    }

    public void setAlarmValuesHolder(AlarmValuesHolder alarm) {
        mAlarmValuesHolder = alarm;
    }

    public int getAlarmId() {
        // Each of these getters returns 0 when no alarm is attached, as happens after
        // unparcelling.
        if (mAlarmValuesHolder == null) return 0;
        return mAlarmValuesHolder.getAlarmId();
    }

    public long getAlarmTime() {
        if (mAlarmValuesHolder == null) return 0;
        return mAlarmValuesHolder.getAlarmTime();
    }

    public int getAlarmSnoozeLength() {
        if (mAlarmValuesHolder == null) return 0;
        return mAlarmValuesHolder.getAlarmSnoozeLength();
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setPayload(String payload) {
        mPayload = payload;
    }

    public String getPayload() {
        return mPayload;
    }

    @Override
    public String getMessage() {
        Timber.d("Get message. Payload: %s, eventValue: %s", getPayload(), getMqttEventValueType());
        // For all values the payload gets the comma-separated list of every code; for any other
        // type it gets that single code as text, for example "1" for time.
        String eventValues = getMqttEventValueType() == MQTT_EVENT_ALL_VALUES ? getAllMqttEventValues() : String.valueOf(getMqttEventValueType());
        return MqttSettingsHandler.getMqttEventPayloadNew(mAlarmValuesHolder, getPayload(), eventValues);
    }

    public void setMqttType(int type) {
        mMqttType = type;
    }

    public int getMqttType() {
        return mMqttType;
    }

    /**
     * Each label is used as a regular expression against the given text; the first label that
     * matches sets the code, and if none match the current code is kept.
     */
    public void setMqttEventValueType(String typeString) {
        for (int i = 0; i < MQTT_EVENT_VALUES_MAP.size(); i++)
            if (MQTT_EVENT_VALUES_MAP.valueAt(i).matches(typeString)) {
                mMqttEventValueType = MQTT_EVENT_VALUES_MAP.keyAt(i);
                break;
            }
    }

    public void setMqttEventValueType(int type) {
        mMqttEventValueType = type;
    }

    public int getMqttEventValueType() {
        return mMqttEventValueType;
    }

    public String getMqttEventValueTypeString() {
        // Returns null for a code that is not in the map.
        return MQTT_EVENT_VALUES_MAP.get(mMqttEventValueType);
    }

    public void setMinutes(String minutes) {
        mMinutes = minutes;
    }

    public String getMinutes() {
        return mMinutes;
    }

    public String getDescription(String payload) {
        return getDescription(mMqttEventValueType, payload);
    }

    /**
     * Returns the localized preview text for a value type. Custom JSON and the
     * before/after-minutes types all get the literal "Payload: ", while custom and unknown codes
     * give null.
     */
    public static String getDescription(int type, String payload) {
        Context context = DataModel.getDataModel().getContext();
        String description = null;
        switch (type) {

            case MQTT_EVENT_VALUE_TIME:
                description = context.getString(R.string.mqtt_event_time_preview);
                break;

            case MQTT_EVENT_VALUE_DATE:
                description = context.getString(R.string.mqtt_event_date_preview);
                break;

            case MQTT_EVENT_VALUE_DATETIME:
                description = context.getString(R.string.mqtt_event_datetime_preview);
                break;

            case MQTT_EVENT_VALUE_TRIGGER_TIME:
                description = context.getString(R.string.mqtt_event_trigger_time_preview);
                break;

            case MQTT_EVENT_VALUE_TIMESTAMP:
                description = context.getString(R.string.mqtt_event_timestamp_preview);
                break;

            case MQTT_EVENT_VALUE_TRIGGER_TIMESTAMP:
                description = context.getString(R.string.mqtt_event_trigger_timestamp_preview);
                break;

            case MQTT_EVENT_VALUE_SNOOZE_TIME:
                description = context.getString(R.string.mqtt_event_snooze_preview);
                break;

            case MQTT_EVENT_VALUE_CUSTOM_JSON:
            case MQTT_EVENT_VALUE_BEFORE_MINUTES:
            case MQTT_EVENT_VALUE_AFTER_MINUTES:
                description = "Payload: ";
                break;

            case MQTT_EVENT_ALL_VALUES:
                description = context.getString(R.string.mqtt_event_all_values_preview);
                break;

            case MQTT_EVENT_VALUE_CUSTOM:
            default:
                description = null;
                break;
        }
        return description;
    }

    /**
     * Joins every key of the value map with commas, including 11 itself. ArrayMap iterates in hash
     * order, which for Integer keys is ascending, giving "0,1,2,...,11".
     */
    public static String getAllMqttEventValues() {
        StringBuilder allValues = new StringBuilder();

        int index = 0;
        for (Map.Entry<Integer, String> entry:MQTT_EVENT_VALUES_MAP.entrySet()) {
            if (index != 0) allValues.append(",");
            allValues.append(entry.getKey());
            index++;

        }
        return allValues.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The alarm holder is not written, so only these ids, flags and strings survive a parcel
        // round trip.
        super.writeToParcel(dest, flags);
        dest.writeInt(getEventId());
        // A boolean stored as a byte, 1 or 0, read back in readParcel as not equal to 0.
        dest.writeByte((byte) (mUpdateDefault ? 1 : 0));
        dest.writeString(getPayload());
        dest.writeInt(getMqttType());
        dest.writeInt(getMqttEventValueType());
        dest.writeString(getMinutes());

    }

    /**
     * Required by Parcelable; rebuilds the object through the Parcel constructor, which calls
     * readParcel.
     */
    public static final Parcelable.Creator<AlarmMqttEventHandler> CREATOR = new Parcelable.Creator<AlarmMqttEventHandler>() {

        @Override
        public AlarmMqttEventHandler createFromParcel(Parcel source) {
            return new AlarmMqttEventHandler(source);
        }

        @Override
        public AlarmMqttEventHandler[] newArray(int size) {
            return new AlarmMqttEventHandler[size];
        }
    };
}
