/*
 * Holds a timer's MQTT publish settings and builds its message from a selectable payload type. A
 * static map links each payload type code to a localized display name, used both to show the type
 * and to parse it back from text. setEndTime records when the timer fires and at once refreshes
 * the stored message from getFormattedMessage. save writes the topic, message, payload type and
 * QoS, keyed by event type, through MqttSettingsHandler.
 */
package se.evnotor.jp.alarmclock.timer;

import android.util.ArrayMap;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;

public class TimerEventHolder extends MqttPublishHolder {

    private long mEndTime = 0L;

    public final static int TIMER_PAYLOAD_CUSTOM = 0;
    public final static int TIMER_PAYLOAD_TIME = 1;
    public final static int TIMER_PAYLOAD_DATE = 2;
    public final static int TIMER_PAYLOAD_DATETIME = 3;
    public final static int TIMER_PAYLOAD_FIRES_TIME = 4;
    public final static int TIMER_PAYLOAD_TIMESTAMP = 5;
    public final static int TIMER_PAYLOAD_FIRES_TIMESTAMP = 6;

    /**
     * Filled in the static block when the class first loads, which calls
     * DataModel.getDataModel().getContext(), so that context must be ready by then.
     */
    public static ArrayMap<Integer,String> TIMER_PAYLOADS_MAP = new ArrayMap<>();
    static {
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_CUSTOM, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_custom));
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_TIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_time));
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_DATE, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_date));
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_DATETIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_datetime));
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_FIRES_TIME, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_value_trigger_time));
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_TIMESTAMP, DataModel.getDataModel().getContext().getString(R.string.mqtt_event_value_timestamp));
        TIMER_PAYLOADS_MAP.put(TIMER_PAYLOAD_FIRES_TIMESTAMP, DataModel.getDataModel().getContext().getString(R.string.mqtt_timer_value_trigger_timestamp));
    }

    public static TimerEventHolder newInstance(int eventType) { return MqttSettingsHandler.newTimerHolderInstance(eventType); }

    /**
     * TYPE_TIMER marks timer holders, and StopwatchEventHolder uses TYPE_STOPWATCH.
     */
    public TimerEventHolder() { setType(TYPE_TIMER); }

    /**
     * Matches the name case-insensitively against the localized display names and takes the first
     * hit. If nothing matches, the payload type stays as it was.
     */
    public void setPayloadTypeFromString(String payloadTypeName) {
        for (int i = 0; i < TIMER_PAYLOADS_MAP.size(); ++i) {
            if (TIMER_PAYLOADS_MAP.valueAt(i).equalsIgnoreCase(payloadTypeName)) {
                setPayloadType(TIMER_PAYLOADS_MAP.keyAt(i));
                break;
            }
        }
    }

    /**
     * Returns null for a payload type code that has no map entry.
     */
    public String getPayloadTypeName() { return TIMER_PAYLOADS_MAP.get(getPayloadType()); }

    /**
     * The message is computed here, so set the payload type before the end time. A later change of
     * payload type does not update the stored message until setEndTime runs again.
     */
    public void setEndTime(long endTime) { mEndTime = endTime; setMessage(getFormattedMessage()); }
    public long getEndTime() { return mEndTime; }

    /**
     * The FIRES variants give the timer's end time (setEndTime). Custom and any
     * unknown type both fall back to the stored per-event custom message.
     */
    public String getFormattedMessage() {

        switch (getPayloadType()) {

            case TIMER_PAYLOAD_CUSTOM:
                return MqttSettingsHandler.getTimerMessage(getEventType());
            case TIMER_PAYLOAD_DATE:
                return MqttSettingsHandler.getMqttEventDateValue();
            case TIMER_PAYLOAD_DATETIME:
                return MqttSettingsHandler.getMqttEventDateTimeValue();
            case TIMER_PAYLOAD_TIME:
                return MqttSettingsHandler.getMqttEventTimeValue();
            case TIMER_PAYLOAD_FIRES_TIME:
                // getEndTime is read here and in the FIRES_TIMESTAMP case, so without a setEndTime
                // call these cases receive 0.
                return MqttSettingsHandler.getMqttEventTriggerTimeValueSeconds(getEndTime());
            case TIMER_PAYLOAD_TIMESTAMP:
                return MqttSettingsHandler.getMqttEventTimestampValue();
            case TIMER_PAYLOAD_FIRES_TIMESTAMP:
                return MqttSettingsHandler.getMqttEventTriggerTimestampValue(getEndTime());
        }
        return MqttSettingsHandler.getTimerMessage(getEventType());
    }

    /**
     * Each setting is keyed by event type, so two holders with the same event type overwrite each
     * other's saved values.
     */
    public void save() {
        MqttSettingsHandler.setTimerTopic(getEventType(), getTopic());
        MqttSettingsHandler.setTimerMessage(getEventType(), getMessage());
        MqttSettingsHandler.setTimerPayloadType(getEventType(), getPayloadType());
        MqttSettingsHandler.setTimerQos(getEventType(), getQos());
    }
}
