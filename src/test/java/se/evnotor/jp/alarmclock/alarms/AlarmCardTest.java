/*
 * Exercises the alarm list's cards under Robolectric: each test stores and arms an alarm with
 * showAlarm, opens AlarmsActivity2 on it, acts on the card through ViewActions as a finger would,
 * then checks the three places an alarm lives: the stored rows from AlarmTests.storedAlarms, the
 * alarms scheduled for AlarmReceiver on the shadow alarm manager, and the adapter's item count.
 * Ring services are built by hand from the intents the app queued, so the test decides when each
 * start command arrives.
 */
package se.evnotor.jp.alarmclock.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.alarms.AlarmTests.context;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.adapter.AlarmCardAdapter;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.receivers.AlarmReceiver;
import se.evnotor.jp.alarmclock.services.AlarmService;
import se.evnotor.jp.alarmclock.support.Events;
import se.evnotor.jp.alarmclock.ui.AlarmActivity;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

/** J5, J6, J7: what the alarm card offers: its switch, deleting it with undo, skip next and test ring. */
@RunWith(RobolectricTestRunner.class)
public class AlarmCardTest {

    /**
     * Both fields are set by showAlarm, which each test calls before touching them; a second call
     * builds a fresh list that then shows both stored alarms.
     */
    private AlarmsActivity2 mList;
    private RecyclerView mCards;

    @Before
    public void setUp() {
        // Done before any activity or service is built, since the test-ring steps need the default
        // sound to be playable.
        Sounds.playable();
        // Written before showAlarm builds AlarmsActivity2, so the pref is already in place when
        // the list starts.
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
    }

    /** A stored, armed alarm at 07:30 on the repeat days (null: once), and the list showing it. */
    private AlarmValuesHolder showAlarm(String repeat) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        alarm.setAlarmTime(AlarmTests.nextAt(7, 30));
        alarm.setAlarmRepeat(repeat);
        // correctTime runs before storing, so getAlarmTime on the returned holder is the time the
        // tests later compare stored and scheduled times against.
        AlarmUtils.correctTime(alarm, false);
        // Stored and armed before the activity is built, so the list's first layout already holds
        // the card at position 0.
        AlarmHandler.createNewAlarm(context(), alarm);
        mList = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        // Lets what the activity posted during setup run before the recycler is looked up.
        idle();
        mCards = mList.findViewById(R.id.alarms_overview_recycler);
        return alarm;
    }

    @Test
    public void switchOnTheCardDisarmsAndRearmsTheAlarm() {
        AlarmValuesHolder alarm = showAlarm("1,2,3,4,5");

        // row() lays the list out first, so the view holder exists even though the activity was
        // never drawn on a screen.
        ViewActions.row(mCards, 0).findViewById(R.id.alarm_clock_switch).performClick();
        idle();
        // Disarming is checked in all three places: the stored active flag, no pending
        // AlarmReceiver alarm, and the rebound card's switch.
        assertEquals(0, AlarmTests.storedAlarms().get(0).getAlarmActive());
        assertTrue(AlarmTests.scheduledFor(AlarmReceiver.class).isEmpty());
        assertTrue(!((SwitchCompat) ViewActions.row(mCards, 0).findViewById(R.id.alarm_clock_switch)).isChecked());

        ViewActions.row(mCards, 0).findViewById(R.id.alarm_clock_switch).performClick();
        idle();
        assertEquals(1, AlarmTests.storedAlarms().get(0).getAlarmActive());
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> armed = AlarmTests.scheduledFor(AlarmReceiver.class);
        assertEquals(1, armed.size());
        // The repeat string "1,2,3,4,5" is Monday-first, so the rearmed trigger must be the next
        // 07:30 falling on a weekday from Monday to Friday.
        assertEquals(AlarmTests.nextAt(7, 30, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY), armed.get(0).triggerAtTime);
        // The pending intent must carry the stored alarm's id under alarm_id; the default 0 would
        // mean none was put.
        assertEquals(alarm.getAlarmId(), AlarmTests.intentOf(armed.get(0).operation).getIntExtra("alarm_id", 0));
    }

    @Test
    public void swipedCardIsDeletedAndUndoBringsItBackThenTheMenuDeletesIt() {
        AlarmValuesHolder alarm = showAlarm(null);
        long time = alarm.getAlarmTime();

        // The swipe asks for confirmation with a platform AlertDialog, while the card menu's
        // delete below uses the appcompat one, hence the two different casts.
        ViewActions.swipeRow(mCards, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once confirmed, the alarm is gone from storage, from the alarm manager and from the
        // adapter.
        assertTrue(AlarmTests.storedAlarms().isEmpty());
        assertTrue(AlarmTests.scheduledFor(AlarmReceiver.class).isEmpty());
        assertEquals(0, mCards.getAdapter().getItemCount());

        // Undo must bring back the same id and reschedule at the time captured before the swipe.
        ViewActions.clickSnackbarAction(mList.getWindow().getDecorView());
        List<AlarmValuesHolder> stored = AlarmTests.storedAlarms();
        assertEquals(1, stored.size());
        assertEquals(alarm.getAlarmId(), stored.get(0).getAlarmId());
        assertEquals(time, AlarmTests.scheduledFor(AlarmReceiver.class).get(0).triggerAtTime);
        assertEquals(1, mCards.getAdapter().getItemCount());

        chooseFromCardMenu(0, R.string.menu_alarm_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AlarmTests.storedAlarms().isEmpty());
        assertTrue(AlarmTests.scheduledFor(AlarmReceiver.class).isEmpty());
        assertEquals(0, mCards.getAdapter().getItemCount());
    }

    @Test
    public void skipNextMovesARepeatingAlarmOnAndASnoozedTestRingLeavesItArmed() {
        // Every day repeats, so skipping moves the stored time and the trigger exactly one
        // calendar day on; Calendar.add keeps the local 07:30 even across a daylight-saving
        // change.
        AlarmValuesHolder alarm = showAlarm("1,2,3,4,5,6,7");
        long first = alarm.getAlarmTime();

        chooseFromCardMenu(0, R.string.menu_alarm_skip);
        idle();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(first);
        next.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(next.getTimeInMillis(), AlarmTests.storedAlarms().get(0).getAlarmTime());
        assertEquals(next.getTimeInMillis(), AlarmTests.scheduledFor(AlarmReceiver.class).get(0).triggerAtTime);

        // A test ring, snoozed on its screen, comes back as a test and leaves the alarm as it was
        chooseFromCardMenu(0, R.string.menu_alarm_test);
        // The card's test item only queues a start of AlarmService flagged with TEST_ALARM_EXTRA;
        // the test builds the service itself and delivers that intent as start id 1.
        Intent ring = shadowOf(context()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        assertTrue(ring.getBooleanExtra(AlarmService.TEST_ALARM_EXTRA, false));
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        Notification ringing = shadowOf(service.get()).getLastForegroundNotification();
        // Opened from the notification's fullScreenIntent, as the system does when an alarm rings.
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class,
            shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        screen.findViewById(R.id.snooze_btn).performClick();
        // Snooze queues another command for the running service; delivering it as start id 2 and
        // destroying the service ends the ring.
        service.withIntent(shadowOf(context()).getNextStartedService()).startCommand(0, 2).destroy();
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> armed = AlarmTests.scheduledFor(AlarmReceiver.class);
        // Two alarms now wait for AlarmReceiver: the snooze, fired next, and the skipped-to ring
        // left untouched.
        assertEquals(2, armed.size());
        assertEquals(next.getTimeInMillis(), armed.get(1).triggerAtTime);
        // Firing the snooze must start AlarmService again flagged as a test, so that ring cannot
        // change the real alarm.
        AlarmTests.alarmManager().fireAlarm(armed.get(0));
        idle();
        ring = shadowOf(context()).getNextStartedService();
        assertTrue("the snoozed test rings as a test", ring.getBooleanExtra(AlarmService.TEST_ALARM_EXTRA, false));
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 3).destroy();
        idle();

        // After the snoozed test ring ends, the alarm stays active at the skipped-to time with a
        // single pending trigger.
        assertEquals(1, AlarmTests.storedAlarms().get(0).getAlarmActive());
        assertEquals(next.getTimeInMillis(), AlarmTests.storedAlarms().get(0).getAlarmTime());
        armed = AlarmTests.scheduledFor(AlarmReceiver.class);
        assertEquals(1, armed.size());
        assertEquals(next.getTimeInMillis(), armed.get(0).triggerAtTime);
    }

    @Test
    public void aRebuiltListKeepsOneSwipeHelper() {
        AlarmValuesHolder alarm = showAlarm(null);
        // An alarm event rebuilds the list with a new adapter; the old swipe helper goes with the old one
        EventBus.getDefault().post(new Events.AlarmEvent(alarm, Events.AlarmEvent.EVENT_DISMISS));
        idle();
        // ItemTouchHelper attaches itself as an item decoration, so a count above one would mean
        // every rebuild adds another swipe helper to the same RecyclerView.
        assertEquals(1, mCards.getItemDecorationCount());
    }

    @Test
    public void deleteDialogLeftWithBackKeepsTheCardAndTheAlarm() {
        showAlarm(null);
        ViewActions.swipeRow(mCards, 0);
        // cancel() is what the back key does to a dialog; no button is pressed, so nothing may be
        // deleted or unscheduled.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, mCards.getAdapter().getItemCount());
        assertEquals(1, AlarmTests.storedAlarms().size());
        assertEquals(1, AlarmTests.scheduledFor(AlarmReceiver.class).size());
    }

    @Test
    public void aRecycledCardDropsTheSnoozeAndSubscriptionsOfItsLastAlarm() {
        AlarmValuesHolder snoozed = showAlarm(null);
        showAlarm("1,2,3,4,5");
        // Only the first alarm gets a snooze and a subscription, so its card shows both and the
        // other card shows neither.
        AlarmUtils.setNextSnooze(snoozed.getAlarmId(), AlarmTests.nextAt(7, 40));
        SubscriptionsDatabase.saveSubscription(new SubscriptionModel(-1, "card", "Card", "j2card/wake", 0, 1, 0, 2, 0, null)
            .setAlarmId(snoozed.getAlarmId()));
        AlarmCardAdapter adapter = (AlarmCardAdapter) mCards.getAdapter();
        // The adapter's order is not assumed: at is the snoozed alarm's position and 1 - at the
        // other's.
        int at = adapter.getItems().get(0).getAlarmId() == snoozed.getAlarmId() ? 0 : 1;
        // One holder is created by hand and bound twice, as recycling would, so the second bind
        // must hide what the first made visible.
        AlarmCardAdapter.ViewHolder card = adapter.onCreateViewHolder(mCards, 0);
        adapter.onBindViewHolder(card, at);
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.alarm_clock_snooze).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.alarm_card_subscriptions).getVisibility());

        adapter.onBindViewHolder(card, 1 - at);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.alarm_clock_snooze).getVisibility());
        assertEquals(View.GONE, card.itemView.findViewById(R.id.alarm_card_subscriptions).getVisibility());
    }

    /** Long-press on the card opens its context menu; picks the item with this title. */
    private void chooseFromCardMenu(int position, int titleId) {
        // The long press opens the context menu as a dialog; its first ListView holds the item
        // titles.
        ViewActions.row(mCards, position).performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ViewActions.findView(menu.getWindow().getDecorView(), ListView.class);
        String title = mList.getString(titleId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their resolved title rather than by position, so the menu's
            // order does not matter here.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // Reached only when no item has the title, so a missing menu entry fails the test instead
        // of clicking nothing.
        throw new AssertionError("no menu item " + title);
    }
}
