/*
 * Carries one MQTT publish: topic, message, payload type, QoS, retained flag and event type, with
 * a type tag for alarm, timer, stopwatch or test. It can be written to a Parcel and rebuilt from
 * one. The alarm constructor fills it from an alarm and its event handler, taking the message
 * either straight from the handler or from MqttSettingsHandler. writeToParcel and readParcel share
 * one field order, and CREATOR relies on that order to rebuild the object.
 */
package se.evnotor.jp.alarmclock.data;

import android.os.Parcel;
import android.os.Parcelable;

import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;

import timber.log.Timber;

/**
 * Contains data for a mqtt publish. Can be parcelable.
 */
public class MqttPublishHolder implements Parcelable {

    public static final String PUBLISH_HOLDER_PARCEL_KEY = "publish_holder_parcel";

    public static final int TYPE_ALARM = 0;
    public static final int TYPE_TIMER = 1;
    public static final int TYPE_STOPWATCH = 2;
    public static final int TYPE_TEST = 3;

    private int mType;
    private String mTopic;
    private String mMessage;
    private int mPayloadType;
    /**
     * QoS and retained both default to 0; the alarm constructor sets QoS but leaves retained at 0
     * unless setRetained is called.
     */
    private int mQos = 0;
    private int mRetained = 0;
    private int mEventType;

    public MqttPublishHolder() {
    }

    protected MqttPublishHolder(Parcel in) {
        readParcel(in);
    }

    /**
     * Builds an alarm publish: the handler supplies event type, topic and QoS, and its value type
     * decides how the message is made.
     */
    public MqttPublishHolder(AlarmValuesHolder alarm, AlarmMqttEventHandler mqttEventHandler) {
        setType(TYPE_ALARM);
        setEventType(mqttEventHandler.getMqttType());
        setTopic(mqttEventHandler.getTopic());
        // A custom value type sends the handler's payload verbatim; any other type has
        // MqttSettingsHandler build the message from the alarm, with the value type passed as a
        // string.
        if (mqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM){
            setMessage(mqttEventHandler.getPayload());
        } else {
            setMessage(MqttSettingsHandler.getMqttEventPayloadNew(alarm, mqttEventHandler.getPayload(),
                    String.valueOf(mqttEventHandler.getMqttEventValueType())));
        }
        setPayloadType(mqttEventHandler.getMqttEventValueType());
        setQos(mqttEventHandler.getQos());
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setEventType(int eventType) {
        this.mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setPayloadType(int payloadType){
        this.mPayloadType = payloadType;
    }

    public int getPayloadType(){
        return mPayloadType;
    }

    public void setQos(int qos) {
        this.mQos = qos;
    }

    public int getQos(){
        return mQos;
    }

    public void setRetained(int retained) {
        this.mRetained = retained;
    }

    public int getRetained(){
        return mRetained;
    }

    /**
     * Reads in exactly the order writeToParcel writes: type, event type, topic, message, payload
     * type, QoS, retained. A change to one side must be mirrored in the other, or values land in
     * the wrong fields.
     */
    protected void readParcel(Parcel parcel){
        Timber.d("Read from parcel");
        setType(parcel.readInt());
        setEventType(parcel.readInt());
        setTopic(parcel.readString());
        setMessage(parcel.readString());
        setPayloadType(parcel.readInt());
        setQos(parcel.readInt());
        setRetained(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getType());
        parcel.writeInt(getEventType());
        parcel.writeString(getTopic());
        parcel.writeString(getMessage());
        parcel.writeInt(getPayloadType());
        parcel.writeInt(getQos());
        parcel.writeInt(getRetained());
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the protected
     * constructor, which calls readParcel.
     */
    public static final Creator<MqttPublishHolder> CREATOR = new Creator<MqttPublishHolder>() {
        @Override
        public MqttPublishHolder createFromParcel(Parcel parcel) {
            return new MqttPublishHolder(parcel);
        }

        @Override
        public MqttPublishHolder[] newArray(int i) {
            return new MqttPublishHolder[i];
        }
    };
}
