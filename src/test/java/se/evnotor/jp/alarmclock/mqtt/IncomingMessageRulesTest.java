/*
 * Checks how IncomingMessageProcessor treats alarm JSON. Each message goes through
 * processIncomingMessage, then saveAlarmAndActivate, which returns null for a refused message and
 * the saved alarm otherwise. assertRefused pairs that null with the title and text of the
 * notification posted under id 120, and with an empty alarm table. The processor built in setUp is
 * fed several messages in turn within a test. The unique_id test follows one alarm through create,
 * update and deactivate, checking both the database row and AlarmManager.
 */
package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.services.IncomingMessageProcessor;

/**
 * The rules IncomingMessageProcessor applies to alarms sent as JSON over MQTT (J18): which
 * messages are refused with which notification, and how unique_id updates and deactivates an alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageRulesTest {
    private Context mContext;
    /**
     * One processor per test, fed several messages in turn; after each processIncomingMessage
     * call, saveAlarmAndActivate is read as the verdict.
     */
    private IncomingMessageProcessor mProcessor;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The device has a default alarm sound
        Sounds.playable();
        mProcessor = new IncomingMessageProcessor(mContext);
    }

    @Test
    public void refusedMessagesAreNotifiedAndCreateNothing() {
        // These are the two titles most refusals share: a value of the wrong type, and a key that
        // is not allowed.
        String wrong = string(R.string.log_json_value_wrong);
        String badKey = string(R.string.incoming_message_error_key_not_valid);
        // The cases run from text that is not JSON at all, through an empty object, missing keys,
        // unknown keys and wrong value types, down to the checks inside mqtt_topics.
        assertRefused("wake me", string(R.string.log_incoming_message_json_error), string(R.string.incoming_message_error_converting_to_json));
        // An empty object carries its reason in the title alone, so the expected text is null.
        assertRefused("{}", string(R.string.incoming_message_error_empty_json), null);
        // Both missing required keys are named in one text, comma separated, identifier before
        // time.
        assertRefused("{\"title\":\"x\"}", string(R.string.log_incoming_json_missing_keys), "identifier, time");
        assertRefused("{\"identifier\":\"a\",\"time\":\"07:00\",\"colour\":\"red\"}", badKey, "colour");
        // Type rules: identifier must be a string (5 fails), time a string or an integer (true
        // fails), and only_publish a boolean; active 2 is refused with the integer text, so active
        // accepts fewer values than every integer.
        assertRefused("{\"identifier\":5,\"time\":\"07:00\"}", wrong, "identifier " + string(R.string.log_incoming_be_string));
        assertRefused("{\"identifier\":\"a\",\"time\":true}", wrong, "time " + string(R.string.log_incoming_be_string_or_integer));
        assertRefused("{\"identifier\":\"a\",\"time\":\"07:00\",\"active\":2}", wrong, "active " + string(R.string.log_incoming_be_integer));
        assertRefused("{\"identifier\":\"a\",\"time\":\"07:00\",\"only_publish\":\"yes\"}", wrong, "only_publish " + string(R.string.log_incoming_be_boolean));
        // Inside mqtt_topics both the event name (wake) and the keys of an event (colour) are
        // checked, and minutes must be a number, not the string "5".
        assertRefused("{\"identifier\":\"a\",\"time\":\"07:00\",\"mqtt_topics\":{\"wake\":{\"topic\":\"t\"}}}", badKey, "wake");
        assertRefused("{\"identifier\":\"a\",\"time\":\"07:00\",\"mqtt_topics\":{\"start\":{\"colour\":\"t\"}}}", badKey, "colour");
        assertRefused("{\"identifier\":\"a\",\"time\":\"07:00\",\"mqtt_topics\":{\"before\":{\"topic\":\"t\",\"msg\":\"m\",\"minutes\":\"5\"}}}",
                wrong, "minutes " + string(R.string.log_incoming_be_integer));

        // A later message without mqtt_topics is judged on its own
        mProcessor.processIncomingMessage("{\"identifier\":\"a\",\"time\":\"07:00\",\"active\":1}");
        // Non-null means the alarm was saved; one row in the table also shows that none of the
        // refused messages left a row behind.
        assertNotNull(mProcessor.saveAlarmAndActivate());
        assertEquals(1, AlarmDatabase.numberOfRows());
    }

    @Test
    public void uniqueIdUpdatesAndTimeZeroDeactivates() {
        // Tomorrow at 06:00:00.000 local time; milliseconds are zeroed so that the timestamp in
        // whole seconds maps back to exactly the same millisecond value.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // A timestamp in seconds sets that time
        mProcessor.processIncomingMessage("{\"identifier\":\"a\",\"unique_id\":\"u1\",\"time\":" + tomorrow.getTimeInMillis() / 1000
                + ",\"active\":1,\"title\":\"One\"}");
        // The integer time is read as seconds since the epoch: it is sent as millis / 1000, and
        // the stored time equals the original millis.
        int id = mProcessor.saveAlarmAndActivate().getAlarmId();
        assertEquals(tomorrow.getTimeInMillis(), new AlarmValuesHolder(id).getAlarmTime());
        // Saving also schedules the alarm with AlarmManager as the next alarm clock at that same
        // time.
        assertEquals(tomorrow.getTimeInMillis(), alarmManager.getNextAlarmClock().getTriggerTime());

        // The same unique_id changes that alarm
        mProcessor.processIncomingMessage("{\"identifier\":\"a\",\"unique_id\":\"u1\",\"time\":\"08:15\",\"active\":1,\"title\":\"Two\"}");
        // The same unique_id gives back the same alarm id instead of a new row; the text time
        // 08:15 sets the hour and minute, checked below through Calendar.
        assertEquals(id, mProcessor.saveAlarmAndActivate().getAlarmId());
        AlarmValuesHolder changed = new AlarmValuesHolder(id);
        assertEquals("Two", changed.getAlarmTitle());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(changed.getAlarmTime());
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.MINUTE));
        assertEquals(1, AlarmDatabase.numberOfRows());

        // Time 0 turns it off and keeps its time
        mProcessor.processIncomingMessage("{\"identifier\":\"a\",\"unique_id\":\"u1\",\"time\":0}");
        // A message with only identifier, unique_id and time 0 is still accepted and saved.
        assertNotNull(mProcessor.saveAlarmAndActivate());
        AlarmValuesHolder off = new AlarmValuesHolder(id);
        assertEquals(0, off.getAlarmActive());
        assertEquals(changed.getAlarmTime(), off.getAlarmTime());
        // Deactivation keeps the 08:15 time in the row but leaves AlarmManager with no next alarm
        // clock.
        assertNull(alarmManager.getNextAlarmClock());
    }

    @Test
    public void timeTextThatIsNoClockTimeIsRefused() {
        // Empty text, digits with no colon, a dot as separator and a word for the hour are each
        // refused with the same wrong-value title used for a boolean time.
        for (String time : new String[]{"", "0730", "7.30", "seven:30"}) {
            assertRefused("{\"identifier\":\"a\",\"time\":\"" + time + "\"}", string(R.string.log_json_value_wrong),
                    "time " + string(R.string.log_incoming_be_string_or_integer));
        }
    }

    /**
     * Cancelling every notification first means the one read back comes from this message alone;
     * the message is also the assertion label, so a failure names the input that broke.
     */
    private void assertRefused(String message, String title, String text) {
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        mProcessor.processIncomingMessage(message);
        assertNull(message, mProcessor.saveAlarmAndActivate());
        Notification notification = shadowOf(notifications).getNotification(120);
        assertEquals(message, title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, text, notification.extras.getString(Notification.EXTRA_TEXT));
        // A refusal must leave the alarm table with no rows.
        assertEquals(0, AlarmDatabase.numberOfRows());
    }

    private String string(int id) {
        return mContext.getString(id);
    }
}
