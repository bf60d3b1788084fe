/*
 * Robolectric test of the first-run journey: it checks the defaults the application writes at
 * start, then follows the intents that pass between activities. Each step builds the next activity
 * from the intent the previous one started, read back through that activity's shadow, so the
 * launcher, intro and main screen are chained as the app hands them on. The preference written
 * when the intro ends is what lets the second launcher start stay open.
 */
package se.evnotor.jp.alarmclock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.database.QuickAlarmsDatabase;

/**
 * J1: a fresh install writes its defaults, the launcher hands it to the intro, and the intro's last
 * page opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void freshInstallGoesThroughIntroToAlarmList() {
        // Defaults written by AlarmClockApplication on the first start
        Cursor defaults = MqttDefaultEventsDatabase.getAllDefaults();
        // The count is compared with the size of MQTT_ALARM_TYPES_MAP, so one default row is
        // expected per alarm type, whatever the map holds.
        assertEquals(MqttSettingsHandler.MQTT_ALARM_TYPES_MAP.size(), defaults.getCount());
        assertEquals(5, QuickAlarmsDatabase.getAllQuickAlarms().getCount());
        assertEquals("alarm_clock_mqtt/", DataModel.getDataModel().getPreferences().getString("topic_prefix", null));
        assertEquals("stopwatch_lap", MqttSettingsHandler.getStopwatchTopic(MqttSettingsHandler.STOPWATCH_MQTT_LAP));

        // The launcher activity hands a fresh install on to the intro
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent is used, so the activity started is the one the manifest
        // marks as launcher, expected here to be AlarmsActivity2.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AlarmsActivity2 launcher = Robolectric.buildActivity(AlarmsActivity2.class, launch).setup().get();
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FirstStartActivity.class.getName(), intro.getComponent().getClassName());
        // The launcher finishes itself after handing off, so it does not stay beneath the intro.
        assertTrue(launcher.isFinishing());

        // Next through the pages; the last one opens the main screen
        FirstStartActivity first = Robolectric.buildActivity(FirstStartActivity.class, intro).setup().get();
        // The main looper is idled so that posted page setup runs before the Next button is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView next = first.findViewById(R.id.next_btn);
        // Three Next clicks reach the last page, whose button text switches to intro_finish; a
        // fourth click then ends the intro.
        for (int page = 0; page < 3; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(first.getString(R.string.intro_finish), next.getText().toString());
        next.performClick();
        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(AlarmsActivity2.class.getName(), main.getComponent().getClassName());
        // With this flag set, the AlarmsActivity2 built next is expected to stay open instead of
        // forwarding to the intro again.
        assertTrue(DataModel.getDataModel().getPreferences().getBoolean("first_info_seen_key", false));

        // Now the launcher shows the alarm list
        AlarmsActivity2 alarms = Robolectric.buildActivity(AlarmsActivity2.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Not finishing shows that this time the launcher kept itself and showed the alarm list.
        assertFalse(alarms.isFinishing());
        assertNotNull(alarms.findViewById(R.id.alarms_overview_recycler));
    }
}
