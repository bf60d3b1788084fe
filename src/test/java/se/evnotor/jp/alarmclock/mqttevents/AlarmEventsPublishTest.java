/*
 * Checks under Robolectric that MQTT events stored for an alarm reach an in-test broker at the
 * right moments and with the payload their value type gives. Each test saves an alarm, adds events
 * through MqttSettingsHandler.insertMqttEvent, then drives the app by clicking the alarm card's
 * switch, firing broadcasts held by the shadow AlarmManager, or sending intents to AlarmReceiver.
 * After every step deliver() runs the main looper and the AndroidServices queue, and only then is
 * the broker awaited on the topic under the "j12/" prefix set in setUp. Scheduled publishes are
 * looked up by broadcast action through scheduled(), which returns the earliest trigger.
 */
package se.evnotor.jp.alarmclock.mqttevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.ViewActions.row;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

/**
 * J12: an alarm's MQTT events reach the broker when the alarm is switched on and off, before it
 * rings, when it rings, is snoozed and dismissed, and after it, each with the payload its value type
 * gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmEventsPublishTest {
    /**
     * Broadcast action of scheduled event publishes; the after-alarm test finds its event under
     * this same action, so it is not limited to before-alarm events.
     */
    private static final String PUBLISH_BEFORE = "se.evnotor.jp.alarmclock.ACTION_PUBLISH_BEFORE_ALARM";
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A new test instance is made for each test method, so each test gets its own services object,
     * closed in tearDown.
     */
    private final AndroidServices mServices = new AndroidServices();
    private MqttBroker mBroker;
    private ShadowAlarmManager mAlarmManager;

    @Before
    public void setUp() throws Exception {
        mBroker = new MqttBroker();
        // Every topic the tests await starts with this prefix, e.g. "onoff/on" is published as
        // "j12/onoff/on".
        MqttBroker.configureApp("j12/");
        Sounds.playable();
        // The shadow lets the tests read the alarms the app schedules and fire them without
        // waiting for their time.
        mAlarmManager = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        // Services are closed before the broker they publish to.
        mServices.close();
        mBroker.close();
    }

    @Test
    public void switchOnPublishesActivatedAndBeforeAlarmSwitchOffDeactivated() throws Exception {
        // Floors the current time to a whole minute and adds 120 minutes, so the alarm is two
        // hours ahead on a minute boundary; e.g. now at minute 1000 plus 30 s gives minute 1120.
        long alarmTime = (DataModel.getDataModel().getTimeRightNow() / 60000 + 120) * 60000;
        // Saved inactive so that the first click on the card switch turns it on.
        int alarmId = newAlarm(alarmTime, false);
        // The event of type 5 is the one expected on switching on, with value type 0 so the raw
        // text "on" is sent.
        addEvent(alarmId, 5, "onoff/on", "on", 0, "0");
        addEvent(alarmId, 7, "onoff/off", null, 4, "0");
        // Type 3 with minutes "10" is a before-alarm event; its value type 6 sends the alarm time
        // in epoch seconds.
        addEvent(alarmId, 3, "onoff/before", null, 6, "10");
        // Stored before the activity is built, so it is in place when the activity starts.
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        AlarmsActivity2 activity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.alarms_overview_recycler);

        firstCardSwitch(list).performClick();
        // Switching on publishes through the services queue, so it must be delivered before the
        // broker can see it.
        deliver();
        assertEquals("on", mBroker.await("j12/onoff/on", 5000));
        ShadowAlarmManager.ScheduledAlarm before = scheduled(PUBLISH_BEFORE);
        // The before-alarm publish is scheduled 10 minutes ahead of the alarm, matching the
        // event's minutes.
        assertEquals(alarmTime - 10 * 60000, before.getTriggerAtMs());
        mAlarmManager.fireAlarm(before);
        deliver();
        // Value type 6 wraps alarmTime / 1000 in the JSON value, with alarm_active still true.
        assertEquals("{\"id\":" + alarmId + ",\"alarm_active\":true,\"value\":\"" + alarmTime / 1000 + "\"}",
                mBroker.await("j12/onoff/before", 5000));

        // The second click turns the same alarm off again.
        firstCardSwitch(list).performClick();
        deliver();
        // Value type 4 sends the alarm time as HH:mm, and alarm_active is now false.
        assertEquals("{\"id\":" + alarmId + ",\"alarm_active\":false,\"value\":\"" + DateFormat.longToHHmm(alarmTime) + "\"}",
                mBroker.await("j12/onoff/off", 5000));
        // Switching off must also remove the pending before-alarm broadcast.
        assertNull(scheduled(PUBLISH_BEFORE));
    }

    @Test
    public void ringingSnoozeDismissAndAfterAlarmPublish() throws Exception {
        // One whole minute ahead, so the alarm is near enough to be rung by firing its scheduled
        // broadcast.
        long alarmTime = (DataModel.getDataModel().getTimeRightNow() / 60000 + 1) * 60000;
        AlarmValuesHolder alarm = alarm(alarmTime, true);
        // Snooze length 7 is what the dismissed event's value type 7 must later report.
        alarm.setAlarmSnoozeLength(7);
        AlarmHandler.createNewAlarm(mContext, alarm);
        int alarmId = alarm.getAlarmId();
        addEvent(alarmId, 2, "ring/started", "ringing", 0, "0");
        addEvent(alarmId, 1, "ring/snoozed", "zzz", 0, "0");
        // Type 12 is expected on snoozing, together with type 1.
        addEvent(alarmId, 12, "ring/count", "once", 0, "1");
        addEvent(alarmId, 0, "ring/dismissed", null, 7, "0");
        addEvent(alarmId, 6, "ring/after", "later", 0, "5");

        // Fires the ring broadcast that createNewAlarm scheduled.
        mAlarmManager.fireAlarm(scheduled("se.evnotor.jp.alarmclock.ACTION_NEW_ALARM"));
        deliver();
        // Advances the main looper by 2.6 s of delayed work; the started event is only awaited
        // after this and a second delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        deliver();
        assertEquals("ringing", mBroker.await("j12/ring/started", 5000));

        mContext.sendBroadcast(receiverIntent("se.evnotor.jp.alarmclock.ACTION_NOTIF_SNOOZE", alarmId));
        deliver();
        assertEquals("zzz", mBroker.await("j12/ring/snoozed", 5000));
        // A single snooze is expected to publish both the type 1 and the type 12 event.
        assertEquals("once", mBroker.await("j12/ring/count", 5000));

        // Rings the alarm again from the broadcast the snooze left scheduled, so it can be
        // dismissed while ringing.
        mAlarmManager.fireAlarm(scheduled("se.evnotor.jp.alarmclock.ACTION_NEW_ALARM"));
        deliver();
        // Taken just before dismissing, as the lower bound for the after-alarm trigger.
        long dismissed = DataModel.getDataModel().getTimeRightNow();
        mContext.sendBroadcast(receiverIntent("se.evnotor.jp.alarmclock.ACTION_NOTIF_DISMISS", alarmId));
        deliver();
        // Value type 7 reports the snooze length, 7, while alarm_active is false after the
        // dismiss.
        assertEquals("{\"id\":" + alarmId + ",\"alarm_active\":false,\"value\":\"7\"}",
                mBroker.await("j12/ring/dismissed", 5000));
        ShadowAlarmManager.ScheduledAlarm after = scheduled(PUBLISH_BEFORE);
        // The after-alarm event has minutes "5", so it must trigger 5 minutes after the dismiss;
        // the two bounds allow for time passing during delivery.
        assertTrue(after.getTriggerAtMs() >= dismissed + 5 * 60000);
        assertTrue(after.getTriggerAtMs() <= DataModel.getDataModel().getTimeRightNow() + 5 * 60000);
        mAlarmManager.fireAlarm(after);
        deliver();
        assertEquals("later", mBroker.await("j12/ring/after", 5000));
    }

    @Test
    public void eachBeforeAlarmEventIsPublishedAloneAtItsOwnMinutes() throws Exception {
        long alarmTime = (DataModel.getDataModel().getTimeRightNow() / 60000 + 120) * 60000;
        AlarmValuesHolder alarm = alarm(alarmTime, true);
        alarm.setAlarmId(AlarmUtils.saveAlarm(mContext, alarm));
        addEvent(alarm.getAlarmId(), 3, "soon/ten", "ten", 0, "10");
        addEvent(alarm.getAlarmId(), 3, "soon/five", "five", 0, "5");
        AlarmHandler.activateAlarm(mContext, alarm);

        ShadowAlarmManager.ScheduledAlarm first = scheduled(PUBLISH_BEFORE);
        mAlarmManager.fireAlarm(first);
        deliver();
        // Read after the first has fired, so this is the follow-up schedule, not the first one.
        ShadowAlarmManager.ScheduledAlarm second = scheduled(PUBLISH_BEFORE);
        assertEquals(alarmTime - 10 * 60000, first.getTriggerAtMs());
        assertEquals("ten", mBroker.await("j12/soon/ten", 5000));
        // Waits 1 s and expects null: the 5-minute event must not go out with the 10-minute one.
        assertNull(mBroker.await("j12/soon/five", 1000));
        assertEquals(alarmTime - 5 * 60000, second.getTriggerAtMs());
        mAlarmManager.fireAlarm(second);
        deliver();
        assertEquals("five", mBroker.await("j12/soon/five", 5000));
    }

    @Test
    public void beforeAlarmEventStillAheadIsScheduledAfterOneAlreadyPast() {
        // Eight minutes ahead: the 10-minute event is already past, while the 5-minute one is 3
        // minutes away.
        long alarmTime = (DataModel.getDataModel().getTimeRightNow() / 60000 + 8) * 60000;
        AlarmValuesHolder alarm = alarm(alarmTime, true);
        alarm.setAlarmId(AlarmUtils.saveAlarm(mContext, alarm));
        addEvent(alarm.getAlarmId(), 3, "late/ten", "ten", 0, "10");
        addEvent(alarm.getAlarmId(), 3, "late/five", "five", 0, "5");
        AlarmHandler.activateAlarm(mContext, alarm);
        // Only the event still in the future is scheduled, at alarm time minus 5 minutes.
        assertEquals(alarmTime - 5 * 60000, scheduled(PUBLISH_BEFORE).getTriggerAtMs());
    }

    @Test
    public void defaultEventsAreStoredOncePerType() {
        // An inactive alarm one hour ahead that has no events of its own yet.
        int alarmId = newAlarm(DataModel.getDataModel().getTimeRightNow() + 3_600_000, false);
        MqttSettingsHandler.insertDefaultMqttSettings(alarmId);
        // The default settings must hold exactly one row for each of these seven types.
        for (int type : new int[] {0, 1, 2, 3, 5, 6, 7}) {
            android.database.Cursor events = AlarmsMqttSettingsDatabase.getMqttEventsForAlarmAndType(alarmId, type);
            // A null cursor counts as zero rows, so the message names the type that failed.
            assertEquals("type " + type, 1, events == null ? 0 : events.getCount());
            events.close();
        }
        // The default topic of type 3 is the plain text "before_alarm", with no prefix.
        assertEquals("before_alarm", MqttSettingsHandler.getMqttSettingsTopic(alarmId, 3));
    }

    private static View firstCardSwitch(RecyclerView list) {
        return row(list, 0).findViewById(R.id.alarm_clock_switch);
    }

    /**
     * Starts from the defaults, then sets the time and stores the active flag as 1 or 0.
     */
    private AlarmValuesHolder alarm(long time, boolean active) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        alarm.setAlarmTime(time);
        alarm.setAlarmActive(active ? 1 : 0);
        return alarm;
    }

    /**
     * Returns the id that saveAlarm gives the new alarm.
     */
    private int newAlarm(long time, boolean active) {
        return AlarmUtils.saveAlarm(mContext, alarm(time, active));
    }

    /** An event as the alarm editor's event dialog stores it. */
    private static void addEvent(int alarmId, int type, String topic, String payload, int valueType, String minutes) {
        // Built on a holder made from the id alone, the form the event dialog stores.
        AlarmMqttEventHandler event = new AlarmMqttEventHandler(new AlarmValuesHolder(alarmId));
        event.setMqttType(type);
        event.setTopic(topic);
        event.setPayload(payload);
        event.setMqttEventValueType(valueType);
        // Minutes are kept as text; "0" is used for events not tied to a time offset.
        event.setMinutes(minutes);
        MqttSettingsHandler.insertMqttEvent(event);
    }

    private Intent receiverIntent(String action, int alarmId) {
        // Targets AlarmReceiver directly, with the alarm id under the "alarm_id" extra.
        return new Intent(mContext, AlarmReceiver.class).setAction(action).putExtra("alarm_id", alarmId);
    }

    /** The earliest scheduled alarm whose broadcast has this action, or null. */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        ShadowAlarmManager.ScheduledAlarm earliest = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarmManager.getScheduledAlarms()) {
            // Matches on the action saved in the PendingIntent's intent, read through its shadow.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && (earliest == null || alarm.getTriggerAtMs() < earliest.getTriggerAtMs())) {
                earliest = alarm;
            }
        }
        return earliest;
    }

    /**
     * Runs the looper, the services queue, then the looper again, so work posted before and after
     * the delivery has run before the broker is checked.
     */
    private void deliver() throws Exception {
        idle();
        mServices.deliver();
        idle();
    }
}
