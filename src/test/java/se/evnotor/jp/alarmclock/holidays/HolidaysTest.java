/*
 * Exercises the holiday features end to end: downloading and deleting regions, the dates screen,
 * holiday skipping for alarms, the heads-up notification, the WorkManager sync and the holiday
 * adapter's row binding. setUp starts a LocalServer running holidays_server.py and points the
 * holidays API URL preference at it, and tearDown closes it. serverErrorsReachTheUser closes it
 * early so that requests fail. Tests drive screens through helpers that click by visible text,
 * wait for background downloads with waitFor and idle, and read results back through HolidayModel,
 * AlarmManager, NotificationManager and the log table. Dates are built relative to today with day
 * and at7, so the assertions hold on any run date.
 */
package se.evnotor.jp.alarmclock.holidays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.findAll;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.ViewActions.items;
import static se.evnotor.jp.alarmclock.ViewActions.start;
import static se.evnotor.jp.alarmclock.ViewActions.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.evnotor.jp.alarmclock.LocalServer;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Repeat;
import se.evnotor.jp.alarmclock.adapter.HolidayAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.services.workers.HolidaySyncWorker;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.HolidayDatesActivity;
import se.evnotor.jp.alarmclock.ui.HolidayRegionsActivity;
import se.evnotor.jp.alarmclock.ui.HolidaysActivity;

/**
 * Issue 9, holidays: the jobs of the holiday screens, the weekly sync and the heads-up notification, run
 * against the holidays API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HolidaysTest {

    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalServer("holidays_server.py");
        // Set before any screen starts, so every holidays request in the test goes to this local
        // server.
        DataModel.getDataModel().getPreferences().setHolidaysApiUrl(mServer.url() + "/");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including serverErrorsReachTheUser, which has already closed the
        // server by then.
        mServer.close();
    }

    /** J23: Settings -> Holidays -> regions: add Germany-by from the server's list, then delete one and all. */
    @Test
    public void addAndDeleteRegions() {
        Activity regions = openRegionsFromSettings();

        // The spinner entry "Germany-by" is saved under the region code "deu-by", and its row in
        // the list reads Germany.
        addRegion(regions, "Germany-by");
        List<HolidayModel> saved = HolidayModel.getHolidaysForRegion(regions, "deu-by");
        assertNotNull(saved);
        assertTrue(titles(saved).contains("Corpus Christi"));
        assertTrue(texts(regions.findViewById(R.id.holiday_regions_recyclerview)).contains("Germany"));

        addRegion(regions, "Sweden");
        assertNotNull(HolidayModel.getHolidaysForRegion(regions, "swe"));

        // Long-press Sweden's row and pick "Delete" in its context menu
        longPressAndPick(regions, "Sweden", R.string.menu_holiday_region_delete);
        assertNull(HolidayModel.getHolidaysForRegion(regions, "swe"));
        assertNotNull(HolidayModel.getHolidaysForRegion(regions, "deu-by"));

        // Delete all asks for confirmation, which the positive button gives. Afterwards
        // getAllRegions returns null rather than an empty list, and the list shows its empty
        // message.
        shadowOf(regions).clickMenuItem(R.id.holiday_region_menu_delete_all);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(HolidayModel.getAllRegions(regions));
        assertTrue(texts(regions.findViewById(R.id.holiday_regions_recyclerview)).contains(regions.getString(R.string.holiday_regions_empty_message)));
    }

    /** J23: the dates screen lists the saved dates, disables one and adds a custom date; a skipping alarm moves past it. */
    @Test
    public void datesScreenAndSkippingAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        // The alarm and, later, the custom Company day both fall on tomorrow, so skipping that day
        // moves the alarm a whole week ahead.
        Calendar tomorrow = day(1);
        // The two Sweden dates are 30 and 60 days away, well past tomorrow, so they do not touch
        // the alarm's next ring.
        saveHoliday("Midsummer Day", day(30), true);
        saveHoliday("Christmas Day", day(60), true);
        AlarmValuesHolder alarm = weeklySkippingAlarm(tomorrow);
        // Before any holiday falls on it, the next alarm clock is tomorrow at 07:00.
        assertEquals(at7(tomorrow), nextAlarmClock());

        ActivityController<HolidayDatesActivity> controller = openDates();
        Activity dates = controller.get();
        View list = dates.findViewById(R.id.holiday_dates_recyclerview);
        assertTrue(texts(list).containsAll(List.of("Midsummer Day", "Christmas Day")));

        // The checkbox click disables Midsummer Day, so Christmas Day is the only enabled date
        // left.
        rowOf(list, "Midsummer Day").findViewById(R.id.holiday_date_checkbox).performClick();
        assertEquals(List.of("Christmas Day"), titles(enabled(HolidayModel.getAllHolidays(context))));

        addCustomDate(dates, "Company day", tomorrow);
        assertTrue(texts(list).contains("Company day"));
        // get(0) is safe because this is the only user-defined date stored in this test.
        HolidayModel custom = HolidayModel.getHolidaysForRegion(context, HolidayModel.HOLIDAY_DATE_USER_DEFINED_CODE).get(0);
        assertEquals("Company day", custom.getTitle());
        assertEquals(context.getString(R.string.custom_made), custom.getCountry());
        // Tomorrow at 07:00 now counts as a holiday, because the new custom date is enabled.
        assertTrue(HolidayModel.isDateHoliday(at7(tomorrow)));

        // Leaving the screen arms the alarm again: it skips tomorrow and rings a week later
        controller.pause().stop().destroy();
        idle();
        // Example: if tomorrow is a Wednesday, day(8) is the Wednesday after it, and the expected
        // time is 07:00 on that day.
        long weekLater = at7(day(8));
        assertEquals(weekLater, nextAlarmClock());
        // The stored alarm time must move as well. It is read afresh by id rather than from the
        // object built earlier.
        assertEquals(weekLater, new AlarmValuesHolder(alarm.getAlarmId()).getAlarmTime());
    }

    /** The dates screen without dates shows so, and a long press on that row opens nothing. */
    @Test
    public void emptyDatesScreen() {
        Activity dates = openDates().get();
        View row = rowOf(dates.findViewById(R.id.holiday_dates_recyclerview), dates.getString(R.string.holiday_dates_empty_message));
        // A long press on the empty-message row must open no dialog, so the latest dialog stays
        // null.
        row.performLongClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** J24: enabling tomorrow's holiday makes a skipping alarm give the heads-up notification. */
    @Test
    public void headsUpNotificationForAlarmOnHoliday() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar tomorrow = day(1);
        // Saved disabled, so the alarm is first armed for tomorrow. Enabling the date on the dates
        // screen is what makes the alarm skip it.
        saveHoliday("Company day", tomorrow, false);
        weeklySkippingAlarm(tomorrow);

        ActivityController<HolidayDatesActivity> controller = openDates();
        rowOf(controller.get().findViewById(R.id.holiday_dates_recyclerview), "Company day")
                .findViewById(R.id.holiday_date_checkbox).performClick();
        controller.pause().stop().destroy();
        idle();

        // Twelve hours before the skipped alarm (at once when that time has passed) NotificationReceiver shows it
        ShadowAlarmManager alarmManager = shadowOf(context.getSystemService(AlarmManager.class));
        // Only the scheduled alarm whose intent carries the holiday notification action is
        // checked. 12 * 60 * 60 * 1000 is 43,200,000 ms, so its trigger is 12 hours before
        // tomorrow 07:00.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarmManager.getScheduledAlarms()) {
            if (HolidayModel.HOLIDAY_NOTIFICATION_BROADCAST_ACTION.equals(
                    shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                assertEquals(at7(tomorrow) - 12 * 60 * 60 * 1000, scheduled.getTriggerAtMs());
                try {
                    // send() delivers the broadcast as AlarmManager would at the trigger time, and
                    // idle lets the receiver post the notification.
                    scheduled.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                idle();
            }
        }
        // The notification's big text must name the holiday through the
        // holiday_alarm_notification_description format.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(150);
        assertNotNull(notification);
        assertEquals(context.getString(R.string.holiday_alarm_notification_description, "Company day"),
                shadowOf(notification).getBigText().toString());
    }

    /** J23: the weekly sync, scheduled at app start, refreshes a saved region's passed dates from the server. */
    @Test
    public void syncRefreshesSavedRegion() {
        Context context = RuntimeEnvironment.getApplication();
        // A date of last year, which the server has anew (not today, which the sync leaves alone)
        Calendar lastYear = day(0);
        lastYear.add(Calendar.YEAR, -1);
        // On 25 December the server's new Christmas Day would be today, which the sync leaves
        // alone. On that day the test therefore uses National Day on 6 June for its last-year
        // date.
        boolean christmas = day(0).get(Calendar.MONTH) == Calendar.DECEMBER && day(0).get(Calendar.DAY_OF_MONTH) == 25;
        lastYear.set(Calendar.MONTH, christmas ? Calendar.JUNE : Calendar.DECEMBER);
        lastYear.set(Calendar.DAY_OF_MONTH, christmas ? 6 : 25);
        saveHoliday(christmas ? "National Day" : "Christmas Day", lastYear, true);
        // The user's own dates are no region of the server's, and the sync leaves them out
        HolidayModel custom = HolidayModel.getInstance(context);
        // The custom date has a passed time like the Sweden one, but it carries the user-defined
        // code instead of a server region.
        custom.setValues(0, "Company day", null, 1, 1, 2020, true, context.getString(R.string.custom_made), null, null,
                HolidayModel.HOLIDAY_DATE_USER_DEFINED_CODE, 1, lastYear.getTimeInMillis());
        HolidayModel.addHoliday(custom);

        // Starting the main activity is what gets HolidayModel.scheduleSync to enqueue the weekly
        // work that runScheduledSync then looks up.
        startApp();
        assertEquals(ListenableWorker.Result.success(), runScheduledSync());
        // A successful sync records a last-sync time above 0.
        assertTrue(HolidayModel.lastSync() > 0);

        List<HolidayModel> dates = HolidayModel.getHolidaysForRegion(context, "swe");
        assertTrue(titles(dates).containsAll(List.of("New Year's Day", "Christmas Day", "National Day")));
        for (HolidayModel date : dates) {
            // Every swe date must be later than 24 hours before now, so last year's date has been
            // replaced by the server's coming one.
            assertTrue(date.getTitle(), date.getDateMillis() > System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        }
    }

    /** The holidays screen shows when the last sync ran, with the calendar year also in the last days of December. */
    @Test
    public void lastSyncShownWithItsDate() {
        // In the last days of December, a week-based year (the YYYY pattern) already reads the
        // next year. The expected text keeps 2026 for 30 December 2026 at 08:15.
        Calendar lastSync = Calendar.getInstance();
        lastSync.set(2026, Calendar.DECEMBER, 30, 8, 15);
        HolidayModel.setLastSync(lastSync.getTimeInMillis());
        Activity holidays = Robolectric.buildActivity(HolidaysActivity.class).setup().get();
        idle();
        assertTrue(texts(holidays.findViewById(R.id.holidays_recyclerview))
                .contains(holidays.getString(R.string.holiday_sync_info) + " 2026-12-30 08:15"));
    }

    /** A server that cannot be reached: the regions screen says so in a toast, the sync logs a failure. */
    @Test
    public void serverErrorsReachTheUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Closing the server before any request makes both the region download and the sync fail
        // to connect.
        mServer.close();
        Activity regions = openRegionsFromSettings();
        regions.findViewById(R.id.holiday_region_add).performClick();
        // The region list downloads off the main thread, so the test waits up to 10 seconds for
        // the error toast.
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(context.getString(R.string.holidays_download_regions_error), ShadowToast.getTextOfLatestToast());
        // A failed download opens no region dialog.
        assertNull(ShadowDialog.getLatestDialog());

        saveHoliday("Christmas Day", day(60), true);
        startApp();
        // A failed sync returns retry, writes log_holiday_sync_fail to the log and leaves the
        // last-sync time at 0.
        assertEquals(ListenableWorker.Result.retry(), runScheduledSync());
        assertTrue(logTitles().contains(context.getString(R.string.log_holiday_sync_fail)));
        assertEquals(0, HolidayModel.lastSync());
    }

    /**
     * The add-region dialog saves only what it shows: after a cancel, OK on a fresh dialog saves nothing, and a
     * pick while the first region's dates still download leaves them with the first region.
     */
    @Test
    public void regionDialogSavesWhatItShows() {
        Activity regions = openRegionsFromSettings();
        Dialog before = ShadowDialog.getLatestDialog();
        regions.findViewById(R.id.holiday_region_add).performClick();
        // The dialog appears only after the region list arrives. The wait compares against the
        // dialog that was latest before the click, so an older dialog is not taken for it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before, 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.regions_spinner);
        spinner.setSelection(items(spinner).lastIndexOf("Sweden"));
        View preview = dialog.findViewById(R.id.holiday_add_region_dialog_recyclerview);
        // Waiting for the Sweden preview means its dates have loaded into the dialog before it is
        // cancelled.
        assertTrue(waitFor(() -> texts(preview).contains("Christmas Day"), 10000));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        regions.findViewById(R.id.holiday_region_add).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(HolidayModel.getAllRegions(regions));

        regions.findViewById(R.id.holiday_region_add).performClick();
        idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner regionsSpinner = second.findViewById(R.id.regions_spinner);
        // Two picks in a row, before the first download answers
        regionsSpinner.getOnItemSelectedListener().onItemSelected(regionsSpinner, null, items(regionsSpinner).lastIndexOf("Germany-by"), 0);
        regionsSpinner.getOnItemSelectedListener().onItemSelected(regionsSpinner, null, items(regionsSpinner).lastIndexOf("Sweden"), 0);
        View secondPreview = second.findViewById(R.id.holiday_add_region_dialog_recyclerview);
        assertTrue(waitFor(() -> texts(secondPreview).contains("New Year's Day") || texts(secondPreview).contains("Christmas Day"), 10000));
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The saved dates stay with the region whose download produced them: deu-by has Corpus
        // Christi, and swe has nothing.
        assertNull(HolidayModel.getHolidaysForRegion(regions, "swe"));
        assertTrue(titles(HolidayModel.getHolidaysForRegion(regions, "deu-by")).contains("Corpus Christi"));
    }

    /** The regions screen closed while the region list downloads: the late answer opens no dialog. */
    @Test
    public void regionsScreenClosedWhileDownloading() {
        ActivityController<HolidayRegionsActivity> regions = Robolectric.buildActivity(HolidayRegionsActivity.class).setup();
        regions.get().findViewById(R.id.holiday_region_add).performClick();
        // The activity is destroyed straight after the click, before the download can answer.
        regions.pause().stop().destroy();
        // waitFor should time out after 3 seconds with no dialog ever shown, so false is the
        // passing result.
        assertFalse(waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000));
    }

    /** A second add-date dialog, OK without touching the calendar: the date is today, as the calendar shows. */
    @Test
    public void secondAddDateDialogStartsOnToday() {
        Activity dates = openDates().get();
        // A first custom date on tomorrow moves the first dialog's calendar; the second dialog
        // must still start on today.
        addCustomDate(dates, "Company day", day(1));
        dates.findViewById(R.id.holiday_date_add).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.holiday_date_title_input)).setText("Today");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Every user-defined date is checked: Today must have today's day of the month, and
        // Company day tomorrow's.
        for (HolidayModel date : HolidayModel.getHolidaysForRegion(dates, HolidayModel.HOLIDAY_DATE_USER_DEFINED_CODE)) {
            assertEquals(date.getTitle().equals("Today") ? day(0).get(Calendar.DAY_OF_MONTH) : day(1).get(Calendar.DAY_OF_MONTH), date.getDay());
        }
    }

    // ======= Steps a user takes ======= //

    private Activity openRegionsFromSettings() {
        Activity main = startApp();
        main.findViewById(R.id.navigation_settings).performClick();
        idle();
        // clickText climbs from the matching TextView to the nearest view with a click listener,
        // so the whole settings row gets the click.
        clickText(main.findViewById(R.id.settings_recyclerview), main.getString(R.string.settings_holiday_title));
        Activity holidays = start(shadowOf(main).getNextStartedActivity(), HolidaysActivity.class).get();
        clickText(holidays.findViewById(R.id.holidays_recyclerview), holidays.getString(R.string.country_and_region));
        return start(shadowOf(holidays).getNextStartedActivity(), HolidayRegionsActivity.class).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the dates screen's
     * lifecycle afterwards.
     */
    private static ActivityController<HolidayDatesActivity> openDates() {
        Activity holidays = Robolectric.buildActivity(HolidaysActivity.class).setup().get();
        idle();
        clickText(holidays.findViewById(R.id.holidays_recyclerview), holidays.getString(R.string.holiday_dates_title));
        return start(shadowOf(holidays).getNextStartedActivity(), HolidayDatesActivity.class);
    }

    /** FAB, type the title, pick the day in the calendar, OK. */
    private static void addCustomDate(Activity dates, String title, Calendar date) {
        dates.findViewById(R.id.holiday_date_add).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.holiday_date_title_input)).setText(title);
        CalendarView calendar = dialog.findViewById(R.id.holiday_date_calendarview);
        // setDate brings the date's month into view, so that clickDay can find and tap the node
        // for the day.
        calendar.setDate(date.getTimeInMillis());
        idle();
        assertTrue("Day shown in the calendar", clickDay(calendar, date));
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the day in the calendar's month view, through its accessibility nodes. */
    private static boolean clickDay(View calendar, Calendar date) {
        int day = date.get(Calendar.DAY_OF_MONTH);
        // The node is matched by its content description in dd MMMM yyyy form, for example 05 June
        // 2030, because the virtual id passed is only the day of the month.
        String description = android.text.format.DateFormat.format("dd MMMM yyyy", date).toString();
        // findAll visits every view under the calendar; only views with an
        // AccessibilityNodeProvider can offer day nodes.
        for (View view : findAll(calendar, View.class)) {
            AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
            AccessibilityNodeInfo node = provider == null ? null : provider.createAccessibilityNodeInfo(day);
            if (node != null && node.getContentDescription() != null
                    && description.contentEquals(node.getContentDescription())) {
                // The click is performed as an accessibility action on the virtual day, and the
                // provider's result is returned.
                return provider.performAction(day, AccessibilityNodeInfo.ACTION_CLICK, null);
            }
        }
        // false means no view offered a node with this date, and addCustomDate then fails its
        // assertion.
        return false;
    }

    private static Activity startApp() {
        // Both preferences are written before the activity is built, because setup() runs its
        // start-up at once.
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        DataModel.getDataModel().getPreferences().setInt("app_version_name", 9);
        Activity main = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        idle();
        return main;
    }

    /**
     * Runs the weekly sync that HolidayModel.scheduleSync enqueued, as WorkManager does when its constraints
     * are met: the worker comes from the configuration's WorkerFactory and runs on a background thread.
     */
    private static ListenableWorker.Result runScheduledSync() {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkInfo work;
        try {
            // The sync is unique work named work_request_sync_holidays, and exactly one entry must
            // exist.
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("work_request_sync_holidays").get();
            assertEquals(1, infos.size());
            work = infos.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The work must still be enqueued and tagged with the worker's class name; the test then
        // runs it itself.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(work.getTags().contains(HolidaySyncWorker.class.getName()));
        // A single-thread executor serves as the worker's background executor and is shut down
        // once the result is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The parameters carry the work's own id, tags and attempt count with empty input data;
        // the two nulls are the progress and foreground updaters.
        WorkerParameters parameters = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), work.getRunAttemptCount(), executor,
                workManager.getWorkTaskExecutor(), workManager.getConfiguration().getWorkerFactory(), null, null);
        // createWorkerWithDefaultFallback asks the configured factory first and creates the class
        // by its name if that factory returns null.
        ListenableWorker worker = workManager.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(context, HolidaySyncWorker.class.getName(), parameters);
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // startWork returns a future at once, and the test waits up to 10 seconds for it to
        // complete.
        assertTrue(waitFor(result::isDone, 10000));
        executor.shutdown();
        try {
            return result.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** FAB, pick the entry in the spinner, wait for the preview of its dates, OK. */
    private static void addRegion(Activity regions, String entry) {
        // The latest dialog before the click is kept so the wait can tell the new region dialog
        // from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        regions.findViewById(R.id.holiday_region_add).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.regions_spinner);
        int position = items(spinner).lastIndexOf(entry);
        // lastIndexOf gives -1 for a missing entry. Position 0 is also rejected here, so the entry
        // must lie above it.
        assertTrue("Spinner lists " + entry, position > 0);
        spinner.setSelection(position);
        View preview = dialog.findViewById(R.id.holiday_add_region_dialog_recyclerview);
        // The preview counts as loaded once it shows New Year's Day or Christmas Day.
        assertTrue(waitFor(() -> texts(preview).contains("New Year's Day") || texts(preview).contains("Christmas Day"), 10000));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void longPressAndPick(Activity activity, String rowText, int itemTitle) {
        View row = findText(activity.findViewById(R.id.holiday_regions_recyclerview), rowText);
        // Climbs from the text view to the first long-clickable ancestor, the row that owns the
        // context menu.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        // The context menu appears as a framework AlertDialog with a list. Every entry whose text
        // equals the wanted string gets an item click.
        ListView menu = (ListView) ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (activity.getString(itemTitle).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        idle();
    }

    // ======= Helpers ======= //

    /** Today plus the given number of days, at midnight. */
    static Calendar day(int days) {
        Calendar calendar = Calendar.getInstance();
        // add rolls over months and years; for example, day(1) on 31 December is 1 January of the
        // next year.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    static long at7(Calendar day) {
        // Works on a clone, so the caller's Calendar stays at midnight. Only the hour changes,
        // giving 07:00 on that day.
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        return calendar.getTimeInMillis();
    }

    /** A date of the saved region Sweden. */
    static void saveHoliday(String title, Calendar date, boolean enabled) {
        HolidayModel model = HolidayModel.getInstance(RuntimeEnvironment.getApplication());
        // Calendar months count from 0, so 1 is added to store the month as 1 to 12.
        model.setValues(0, title, null, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.YEAR), enabled, "Sweden", "swe", null, "swe", 1, date.getTimeInMillis());
        // addHoliday must report success, so a failed save stops the test here.
        assertTrue(HolidayModel.addHoliday(model));
    }

    /** An active alarm at 07:00 on the weekday of the given day, skipping holidays, saved as the app saves one. */
    static AlarmValuesHolder weeklySkippingAlarm(Calendar day) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAlarmTime(at7(day));
        // The repeat holds only the weekday of the given day, so the alarm rings weekly on that
        // weekday.
        alarm.setAlarmRepeat(Repeat.monToSun(new ArrayList<>(List.of(day.get(Calendar.DAY_OF_WEEK)))));
        alarm.setSkipHolidays(true);
        AlarmUtils.correctTime(alarm, false);
        AlarmHandler.createNewAlarm(RuntimeEnvironment.getApplication(), alarm);
        idle();
        return alarm;
    }

    static long nextAlarmClock() {
        AlarmManager.AlarmClockInfo info = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).getNextAlarmClock();
        // Returns 0 when no alarm clock is set.
        return info == null ? 0 : info.getTriggerTime();
    }

    static List<HolidayModel> enabled(List<HolidayModel> models) {
        List<HolidayModel> enabled = new ArrayList<>();
        for (HolidayModel model : models) {
            if (model.getEnabled()) {
                enabled.add(model);
            }
        }
        return enabled;
    }

    static List<String> logTitles() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = LogDatabase.getAllLogs();
        // The cursor may be null; the loop condition then yields an empty list.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            titles.add(cursor.getString(LogDatabase.TITLE_INDEX));
        }
        return titles;
    }

    /** The list row (a direct child of the list) that shows the text. */
    static View rowOf(View list, String text) {
        View view = findText(list, text);
        assertNotNull("Shown: " + text, view);
        // Climbs until the parent is the list itself, so the view returned is the row and not a
        // child inside it.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    static List<String> titles(List<HolidayModel> models) {
        List<String> titles = new ArrayList<>();
        for (HolidayModel model : models) {
            titles.add(model.getTitle());
        }
        return titles;
    }

    static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("Shown: " + text, view);
        // Climbs to the nearest ancestor that has an OnClickListener, since the text view itself
        // may have none.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static View findText(View view, String text) {
        // Returns the first TextView, in findAll's order, whose text matches exactly, or null if
        // none does.
        for (TextView found : findAll(view, TextView.class)) {
            if (text.equals(found.getText().toString())) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : findAll(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** A recycled row shows the note and title of its new holiday or region, not the last one's. */
    @Test
    public void recycledHolidayRowsShowTheirOwnNoteAndTitle() {
        Context context = RuntimeEnvironment.getApplication();
        List<HolidayModel> rows = new ArrayList<>();
        // Rows 0 and 1 are regions and the rest are dates. Row 3 has a null title and note, so
        // binding it after row 2 must clear the title to an empty string.
        String[][] values = {{"Sweden", "synced"}, {"Norway", null}, {"Party", "bring cake"}, {null, null}, {"Picnic", "in the park"}};
        for (int i = 0; i < values.length; i++) {
            HolidayModel row = HolidayModel.getInstance(context);
            row.setValues(i, values[i][0], values[i][1], 12, 6, 2030, true, "SE", "se", null, null,
                    i < 2 ? HolidayAdapter.TYPE_REGION : HolidayAdapter.TYPE_DATE, 0L);
            rows.add(row);
        }
        HolidayAdapter adapter = new HolidayAdapter(context);
        adapter.setData(rows);
        FrameLayout parent = new FrameLayout(context);
        RecyclerView.ViewHolder region = adapter.onCreateViewHolder(parent, HolidayAdapter.TYPE_REGION);
        adapter.onBindViewHolder(region, 0);
        // Norway has no note; bound after Sweden, which has one, the holder must hide the
        // additional text again.
        adapter.onBindViewHolder(region, 1);
        assertEquals(View.GONE, region.itemView.findViewById(R.id.holiday_region_additional).getVisibility());

        RecyclerView.ViewHolder date = adapter.onCreateViewHolder(parent, HolidayAdapter.TYPE_DATE);
        adapter.onBindViewHolder(date, 2);
        adapter.onBindViewHolder(date, 3);
        assertEquals("", ((TextView) date.itemView.findViewById(R.id.holiday_title)).getText().toString());
        // Row 4 has a note again after row 3 had none, so the note view must be visible once more.
        adapter.onBindViewHolder(date, 4);
        assertEquals(View.VISIBLE, date.itemView.findViewById(R.id.holiday_note).getVisibility());
    }
}
