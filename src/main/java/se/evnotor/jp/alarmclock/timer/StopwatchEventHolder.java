/*
 * Holds a stopwatch snapshot as an MQTT publish holder and turns it into a JSON payload: elapsed
 * time, last lap time, lap count and a state code. Instances travel through Android Parcels.
 * writeToParcel appends the four stopwatch fields after the superclass fields, and readParcel
 * reads them back in the same order. getMessage builds the payload again on each call. save stores
 * only the topic and QoS, keyed by event type, through MqttSettingsHandler.
 */
package se.evnotor.jp.alarmclock.timer;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;

import timber.log.Timber;

public class StopwatchEventHolder extends MqttPublishHolder {

    private int mLaps = 0;
    private long mTimeElapsed = 0L;
    private long mLapTime = 0L;
    /**
     * State code that getStateTitle turns into a title for codes 0 to 4.
     */
    private int mState = 0;

    public static final Parcelable.Creator<StopwatchEventHolder> CREATOR = new Parcelable.Creator<StopwatchEventHolder>() {
        @Override
        public StopwatchEventHolder createFromParcel(Parcel in) { return new StopwatchEventHolder(in); }

        @Override
        public StopwatchEventHolder[] newArray(int size) { return new StopwatchEventHolder[size]; }
    };

    public static StopwatchEventHolder newInstance(int eventType) { return MqttSettingsHandler.newStopwatchHolderInstance(eventType); }

    public StopwatchEventHolder() { setType(TYPE_STOPWATCH); }

    /**
     * Unlike the no-arg constructor, this does not call setType(TYPE_STOPWATCH). The state comes
     * entirely from readParcel.
     */
    public StopwatchEventHolder(Parcel in) { readParcel(in); }

    @Override
    protected void readParcel(Parcel in) {
        // Superclass fields come first in the parcel, matching writeToParcel, so the reads below
        // line up with the stopwatch fields.
        super.readParcel(in);
        Timber.d("Read from parcel");
        setTimeElapsed(in.readLong());
        setLapTime(in.readLong());
        setLaps(in.readInt());
        setState(in.readInt());
    }

    @Override
    public String getMessage() { return createPayloadMessage(); }

    public void setTimeElapsed(long timeElapsed) { mTimeElapsed = timeElapsed; }
    public long getTimeElapsed() { return mTimeElapsed; }

    public void setLapTime(long lapTime) { mLapTime = lapTime; }
    public long getLapTime() { return mLapTime; }

    public void setLaps(int laps) { mLaps = laps; }
    public int getLaps() { return mLaps; }

    public void setState(int state) { mState = state; }
    public int getState() { return mState; }

    /**
     * Maps the state codes to localized strings from the DataModel context: 0 reset, 1 started, 2
     * paused, 3 lap, 4 resumed. Any other code gives an empty string.
     */
    public String getStateTitle() {
        switch (getState()) {
            case 0: return DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_reset);
            case 1: return DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_started);
            case 2: return DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_paused);
            case 3: return DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_lap);
            case 4: return DataModel.getDataModel().getContext().getString(R.string.mqtt_stopwatch_resumed);
        }

        return "";
    }

    public String createPayloadMessage() {
        JSONObject jsonMsg = new JSONObject();
        // On a JSONException the error is logged, and the keys put so far are still returned.
        try {
            jsonMsg.put("state", getStateTitle());
            // For state 2 the payload holds the paused title under state and 2 under state_id.
            jsonMsg.put("state_id", getState());
            jsonMsg.put("laps", getLaps());
            jsonMsg.put("last_lap_time", getLapTime());
            jsonMsg.put("last_lap_time_formatted", DateFormat.formatTime("mm:ss.SS", getLapTime()));
            jsonMsg.put("time_elapsed", getTimeElapsed());
            jsonMsg.put("time_elapsed_formatted", DateFormat.formatTime("mm:ss.SS", getTimeElapsed()));
            // Time of serialization in epoch milliseconds, not a stopwatch value.
            jsonMsg.put("time_right_now", System.currentTimeMillis());

        } catch (JSONException jE) {
            Timber.e(jE, "Error while creating JSON");
        }

        return jsonMsg.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order must mirror readParcel exactly: two longs, then laps, then state. Reordering these
        // writes corrupts every holder read back from a parcel.
        dest.writeLong(getTimeElapsed());
        dest.writeLong(getLapTime());
        dest.writeInt(getLaps());
        dest.writeInt(getState());
    }

    public void save() {
        Timber.d("Save: %s with event: %s", getTopic(), getEventType());
        MqttSettingsHandler.setStopwatchTopic(getEventType(), getTopic());
        MqttSettingsHandler.setStopwatchQos(getEventType(), getQos());
    }
}
