/*
 * Checks the payload MqttSettingsHandler builds for each event value type, either the raw text or
 * a JSON object with the alarm id, its active flag and the chosen value. savedAlarm stores an
 * alarm with a 7-minute snooze plus a 10-minute before-alarm event and a 5-minute after-alarm
 * event, so the values each type reads are known. Value types are passed as text, and a comma list
 * or the all-values type puts several keys into one object. A further test checks that a publish
 * holder put into an Intent does not report a file descriptor.
 */
package se.evnotor.jp.alarmclock.mqttevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;

/** The payload an alarm event sends for each value type: the raw text, or the alarm JSON. */
@RunWith(RobolectricTestRunner.class)
public class MqttPayloadTest {
    /**
     * 1_900_000_000_000 ms rounded down to a whole minute: the remainder 40_000 is removed, giving
     * 1_899_999_960_000, so HH:mm and the epoch-second value are exact.
     */
    private static final long ALARM_TIME = 1_900_000_000_000L - 1_900_000_000_000L % 60000;

    @Test
    public void eachValueTypeGivesItsValue() throws Exception {
        AlarmValuesHolder alarm = savedAlarm();
        int id = alarm.getAlarmId();
        // Common start of each JSON payload for this alarm; each case adds its own value and
        // closing brace.
        String json = "{\"id\":" + id + ",\"alarm_active\":true,\"value\":";

        // Value type "0" returns the given text unchanged.
        assertEquals("raw text", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "raw text", "0"));
        assertEquals(json + "\"" + DateFormat.longToHHmm(ALARM_TIME) + "\"}", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "x", "4"));
        // Value type "6" gives epoch seconds, here 1_899_999_960.
        assertEquals(json + "\"" + ALARM_TIME / 1000 + "\"}", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "x", "6"));
        assertEquals(json + "\"7\"}", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "x", "7"));
        // Value type "8" puts the given text in as a JSON string, so its quotes come back escaped.
        assertEquals(json + "\"{\\\"on\\\":1}\"}", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "{\"on\":1}", "8"));
        // Value types "9" and "10" read the minutes of the alarm's before-alarm event (10) and
        // after-alarm event (5).
        assertEquals(json + "\"10\"}", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "x", "9"));
        assertEquals(json + "\"5\"}", MqttSettingsHandler.getMqttEventPayloadNew(alarm, "x", "10"));
        // Without an alarm (the event dialog of the default topics) a stand-in alarm 1 is described
        assertEquals("{\"id\":1,\"alarm_active\":true,\"value\":\"0\"}",
                MqttSettingsHandler.getMqttEventPayloadNew(null, "x", "7"));
    }

    @Test
    public void severalValueTypesGiveOneKeyEachAndAllValuesAddTheText() throws Exception {
        AlarmValuesHolder alarm = savedAlarm();
        // A comma list gives one named key per type and no "value" key: id, alarm_active,
        // trigger_time and snooze_time make the four keys.
        JSONObject two = new JSONObject(MqttSettingsHandler.getMqttEventPayloadNew(alarm, "x", "4,7"));
        assertEquals(DateFormat.longToHHmm(ALARM_TIME), two.getString("trigger_time"));
        assertEquals("7", two.getString("snooze_time"));
        assertEquals(4, two.length());

        AlarmMqttEventHandler event = new AlarmMqttEventHandler(alarm);
        event.setPayload("hello");
        // The all-values type adds every named value and also keeps the payload text under
        // "value", 12 keys in all.
        event.setMqttEventValueType(AlarmMqttEventHandler.MQTT_EVENT_ALL_VALUES);
        JSONObject all = new JSONObject(event.getMessage());
        assertEquals("hello", all.getString("value"));
        assertEquals(String.valueOf(ALARM_TIME / 1000), all.getString("trigger_timestamp"));
        assertEquals("10", all.getString("before_alarm"));
        assertEquals("5", all.getString("after_alarm"));
        assertEquals(12, all.length());
    }

    @Test
    public void publishHolderInAnIntentClaimsNoFileDescriptor() {
        // The system refuses to deliver an intent whose extras say they hold a file descriptor
        for (int i = 0; i < 16; i++) {
            // Repeated 16 times with a new holder each time; every intent must report no file
            // descriptor.
            Intent intent = new Intent().putExtra(MqttPublishHolder.PUBLISH_HOLDER_PARCEL_KEY, new MqttPublishHolder());
            assertFalse(intent.hasFileDescriptors());
        }
    }

    /** A saved alarm with snooze 7 min, a 10-min before-alarm event and a 5-min after-alarm event. */
    private static AlarmValuesHolder savedAlarm() {
        // Saved without setAllDefault; only the time and snooze length are set before saving.
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmTime(ALARM_TIME);
        alarm.setAlarmSnoozeLength(7);
        // Saving first gives the id the events are attached to.
        alarm.setAlarmId(AlarmUtils.saveAlarm(RuntimeEnvironment.getApplication(), alarm));
        // These minutes are what value types "9" and "10" report.
        addEvent(alarm, 3, "10");
        addEvent(alarm, 6, "5");
        return alarm;
    }

    private static void addEvent(AlarmValuesHolder alarm, int type, String minutes) {
        AlarmMqttEventHandler event = new AlarmMqttEventHandler(alarm);
        event.setMqttType(type);
        // The topic only has to be present; no test reads it.
        event.setTopic("t");
        event.setMinutes(minutes);
        MqttSettingsHandler.insertMqttEvent(event);
    }
}
