/*
 * Covers swipe-to-delete with undo in three lists: alarm cards, holiday dates and alarm-over-MQTT
 * subscriptions. Each test stores two rows through the app's model classes and opens the screen.
 * It swipes one row away with ViewActions.swipeRow and checks both the shown list and the
 * database, then taps the snackbar action and checks both again. The alarm and subscription tests
 * first make the screen rebuild its list, so the swipe has to work on the rebuilt list.
 */
package se.evnotor.jp.alarmclock.helpers.callbacks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.ui.AlarmOverMqttActivity;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.HolidayDatesActivity;

/** Swipe-to-delete in the alarm, holiday date and alarm-over-MQTT lists: the row goes, and undo brings it back. */
@RunWith(RobolectricTestRunner.class)
public class SwipeToDeleteTest {

    /**
     * The alarm list asks before deleting, so the positive button of the latest dialog is clicked
     * after the swipe.
     */
    @Test
    public void alarmCardSwipedAfterTheListWasRebuilt() {
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        Sounds.playable();
        storeAlarm("Wake up");
        storeAlarm("Gym");
        Activity main = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.alarms_overview_recycler);
        ViewActions.idle();

        // Switching a card off rebuilds the list (a new adapter and swipe helper)
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.alarm_clock_switch).performClick();
        ViewActions.idle();
        // The adapter is fetched anew through cards.getAdapter() each time, so the counts reflect
        // whatever adapter the list holds after the rebuild.
        ViewActions.swipeRow(cards, 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewActions.idle();
        assertEquals(1, cards.getAdapter().getItemCount());
        // The row must also be gone from the database, so the undo below has to restore it there
        // as well.
        assertEquals(1, AlarmDatabase.getAllAlarms().getCount());

        // The undo is found as the snackbar action under the activity's decor view.
        ViewActions.clickSnackbarAction(main.getWindow().getDecorView());
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals(2, AlarmDatabase.getAllAlarms().getCount());
    }

    @Test
    public void holidayDateSwipedAwayAndUndone() {
        // The two dates differ only in day, 12 and 13. After undo, both the list and the database
        // are expected to return them in the same order, Company day first.
        storeHoliday("Company day", 12);
        storeHoliday("Team day", 13);
        Activity dates = Robolectric.buildActivity(HolidayDatesActivity.class).setup().get();
        RecyclerView list = dates.findViewById(R.id.holiday_dates_recyclerview);

        ViewActions.swipeRow(list, 0);
        assertEquals(List.of("Team day"), ViewActions.texts(list, R.id.holiday_title));
        assertEquals(List.of("Team day"), holidayTitles());

        ViewActions.clickSnackbarAction(dates.getWindow().getDecorView());
        assertEquals(List.of("Company day", "Team day"), ViewActions.texts(list, R.id.holiday_title));
        assertEquals(List.of("Company day", "Team day"), holidayTitles());
    }

    @Test
    public void subscriptionSwipedAwayAfterComingBackToTheScreen() {
        // The preference is set before the activity is built, so setup() reaches the list with it
        // already true.
        DataModel.getDataModel().getPreferences().setBoolean(AlarmOverMqttActivity.PREFS_MQTT_OVER_ALARM_DISCLAIMER, true);
        storeSubscription("Doorbell", "home/doorbell");
        storeSubscription("Kitchen", "home/kitchen");
        ActivityController<AlarmOverMqttActivity> controller = Robolectric.buildActivity(AlarmOverMqttActivity.class).setup();
        // Leaving the screen and coming back rebuilds the list
        controller.pause().stop().restart().start().resume();
        ViewActions.idle();
        RecyclerView list = controller.get().findViewById(R.id.subs_recyclerview);

        ViewActions.swipeRow(list, 0);
        assertEquals(List.of("Kitchen"), ViewActions.texts(list, R.id.subscribe_item_title));
        // One of the two subscriptions must also be gone from the database.
        assertEquals(1, SubscriptionsDatabase.getAllSubscriptions().getCount());

        ViewActions.clickSnackbarAction(controller.get().getWindow().getDecorView());
        assertEquals(List.of("Doorbell", "Kitchen"), ViewActions.texts(list, R.id.subscribe_item_title));
        assertEquals(2, SubscriptionsDatabase.getAllSubscriptions().getCount());
    }

    private static void storeAlarm(String title) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        alarm.setAlarmTitle(title);
        // One hour (3,600,000 ms) after DataModel's current time, so the new alarm lies in the
        // future.
        alarm.setAlarmTime(DataModel.getDataModel().getTimeRightNow() + 3600000L);
        // Stored through AlarmHandler rather than written to the table, the same path the app
        // takes.
        AlarmHandler.createNewAlarm(RuntimeEnvironment.getApplication(), alarm);
    }

    /** A custom date, stored as the add-date dialog stores one. */
    private static void storeHoliday(String title, int day) {
        HolidayModel model = HolidayModel.getInstance(RuntimeEnvironment.getApplication());
        // HOLIDAY_DATE_USER_DEFINED_CODE marks the date as the user's own. Month 6 and year 2030
        // are fixed, so only the day tells the two dates apart.
        model.setValues(0, title, null, day, 6, 2030, true, "Custom", null, null,
                HolidayModel.HOLIDAY_DATE_USER_DEFINED_CODE, 1, 0L);
        HolidayModel.addHoliday(model);
    }

    private static void storeSubscription(String title, String topic) {
        SubscriptionModel subscription = new SubscriptionModel();
        subscription.setTitle(title);
        subscription.setTopic(topic);
        subscription.save();
    }

    /**
     * Titles in the order getAllHolidays returns them, compared by the test against the order the
     * list shows.
     */
    private static List<String> holidayTitles() {
        List<String> titles = new ArrayList<>();
        for (HolidayModel holiday : HolidayModel.getAllHolidays(RuntimeEnvironment.getApplication())) {
            titles.add(holiday.getTitle());
        }
        return titles;
    }
}
