/*
 * Robolectric tests for the main activity, AlarmsActivity2. Each test stores alarms or
 * subscriptions first, then builds the activity and idles the main looper so the alarm list binds
 * its cards. Cards are checked view by view through their ids, and the navigation test reads which
 * fragment the NavHostFragment shows at that moment. The intro flag is set before each test, so
 * the activity stays on the main screen instead of forwarding to the intro.
 */
package se.evnotor.jp.alarmclock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.ui.alarms.AlarmsFragment;
import se.evnotor.jp.alarmclock.ui.settings.SettingsFragment;
import se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchFragment;
import se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService;
import se.evnotor.jp.alarmclock.ui.timer.TimerFragment;

/**
 * J2 and the main screen: the alarm list shows each alarm's card, the bottom navigation and the
 * launching intent's action pick the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void introSeen() {
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
    }

    /**
     * Builds an alarm with a title, repeat days, an MQTT event and a pending snooze, then checks
     * that each of these shows on its card.
     */
    @Test
    public void alarmListShowsCard() {
        // The system's alarm sounds can be opened, as on a device
        Sounds.playable();
        // An MQTT broker is set and new alarms get the "alarm started" event
        MqttBroker.configureApp("cards/");
        DataModel.getDataModel().setDefaultAlarmEvents("2");
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        // Three hours ahead, 3 × 60 × 60 × 1000 = 10,800,000 ms, so the alarm lies in the future.
        alarm.setAlarmTime(System.currentTimeMillis() + 3 * 60 * 60 * 1000);
        alarm.setAlarmTitle("Work");
        // Days 1 and 3 show below as the chips Mon and Wed.
        alarm.setAlarmRepeat("1,3");
        // createNewAlarm stores the alarm; the events and the snooze below are then keyed on its
        // id.
        AlarmHandler.createNewAlarm(RuntimeEnvironment.getApplication(), alarm);
        MqttSettingsHandler.addDefaultEventsToAlarm(alarm);
        // The snooze falls ten minutes, or 600,000 ms, after the alarm time.
        long snooze = alarm.getAlarmTime() + 10 * 60 * 1000;
        AlarmUtils.setNextSnooze(alarm.getAlarmId(), snooze);

        AlarmsActivity2 activity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.alarms_overview_recycler);
        // A single stored alarm gives a single card.
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals(DateFormat.longToHHmm(alarm.getAlarmTime()), text(card, R.id.alarm_clock_text));
        assertEquals("Work", text(card, R.id.alarm_title));
        // The snooze line is the word Snooze, a space, a line break and then the snooze time in
        // HH:mm.
        assertEquals("Snooze \n" + DateFormat.longToHHmm(snooze), text(card, R.id.alarm_clock_snooze));
        ViewGroup days = card.findViewById(R.id.alarm_clock_days);
        // The card has one child per repeat day, in day order.
        assertEquals(2, days.getChildCount());
        assertEquals("Mon", ((TextView) days.getChildAt(0)).getText().toString());
        assertEquals("Wed", ((TextView) days.getChildAt(1)).getText().toString());
        // The next-event line appears because an event was added; only its ending, the alarm's
        // HH:mm, is checked.
        TextView next = card.findViewById(R.id.alarm_card_next_event);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertTrue(next.getText().toString(), next.getText().toString().endsWith(DateFormat.longToHHmm(alarm.getAlarmTime())));
    }

    /**
     * The alarm is set inactive, silent and auto-dismissing, with no title or events, and one
     * subscription is attached to it.
     */
    @Test
    public void cardMarksSilentOnlyPublishAndSubscriptions() {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmTime(System.currentTimeMillis() + 60 * 60 * 1000);
        alarm.setAlarmActive(0);
        alarm.setAlarmRingtone("silent");
        alarm.setAlarmAutoDismiss(1);
        AlarmHandler.createNewAlarm(RuntimeEnvironment.getApplication(), alarm);
        // setAlarmId ties the subscription to the alarm and returns the model, which is then
        // saved.
        SubscriptionModel subscription = new SubscriptionModel(-1, "wake", "Wake", "home/wake", 0, 1, 0, 2, 0, null);
        SubscriptionsDatabase.saveSubscription(subscription.setAlarmId(alarm.getAlarmId()));

        AlarmsActivity2 activity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View card = ((RecyclerView) activity.findViewById(R.id.alarms_overview_recycler)).getChildAt(0);
        // setAlarmActive(0) leaves the card's switch unchecked.
        assertFalse(((CompoundButton) card.findViewById(R.id.alarm_clock_switch)).isChecked());
        assertEquals(View.VISIBLE, card.findViewById(R.id.alarm_silent_icon).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.only_publish).getVisibility());
        // The subscription count, 1, is formatted into the card's subscriptions string.
        assertEquals(activity.getString(R.string.alarm_card_subs_title, 1), text(card, R.id.alarm_card_subscriptions));
        // No title was set and no events were added, so both lines are GONE.
        assertEquals(View.GONE, card.findViewById(R.id.alarm_title).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.alarm_card_next_event).getVisibility());

        // With a subscription the list asks the MQTT service to refresh its subscriptions
        boolean refresh = false;
        Intent started;
        // Drains every recorded service start until getNextStartedService returns null; the OR
        // keeps a match found at any point in the queue.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only a start of MqttForegroundService with this exact action counts.
            refresh |= MqttForegroundService.class.getName().equals(started.getComponent().getClassName())
                    && "se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS".equals(started.getAction());
        }
        assertTrue(refresh);
    }

    @Test
    public void bottomNavigationAndActionsPickTheTab() {
        // The stopwatch tab binds its service, which Android would create
        new AndroidServices().bindable(StopwatchService.class);
        // The home tab, AlarmsFragment, is shown first.
        AlarmsActivity2 activity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof AlarmsFragment);
        // Tabs and fragment classes pair by index, and the last click returns to home.
        int[] tabs = {R.id.navigation_stopwatch, R.id.navigation_timer, R.id.navigation_settings, R.id.navigation_home};
        Class<?>[] fragments = {StopwatchFragment.class, TimerFragment.class, SettingsFragment.class, AlarmsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], shown(activity).getClass());
        }

        // Each action builds a fresh activity from an intent that is expected to open straight on
        // the matching tab; the action serves as the assertion message.
        String[] actions = {AlarmsActivity2.START_TIMER_FRAGMENT_ACTION, AlarmsActivity2.START_STOPWATCH_FRAGMENT_ACTION,
                AlarmsActivity2.START_SETTINGS_FRAGMENT_ACTION};
        Class<?>[] opened = {TimerFragment.class, StopwatchFragment.class, SettingsFragment.class};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmsActivity2.class).setAction(actions[i]);
            AlarmsActivity2 started = Robolectric.buildActivity(AlarmsActivity2.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(actions[i], opened[i], shown(started).getClass());
        }
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Finds the NavHostFragment in nav_host_fragment and returns its child manager's primary
     * navigation fragment, which is the destination now shown.
     */
    private static Fragment shown(AlarmsActivity2 activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
