/*
 * Shows the holiday settings screen as four fixed rows built in onCreate: region list, holiday
 * dates with the next upcoming holiday, a notification switch, and a background sync switch with
 * the last sync time. Row clicks are dispatched by position: rows 0 and 1 open
 * HolidayRegionsActivity and HolidayDatesActivity, and rows 2 and 3 write the checkbox state
 * through the data layer. Only row 3 has a context menu, whose item resets the last sync time and
 * starts syncing all regions. A single GetRegionHolidays task is created in onCreate with this
 * activity as its listener, and onResult only reports errors and logs the response.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.HolidayOverviewAdapter;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.GetRegionHolidays;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;

public class HolidaysActivity extends AppCompatActivity implements GetRegionHolidays.OnResultListener,
        HolidayOverviewAdapter.OnRowClickListener, HolidayOverviewAdapter.ItemContextMenuListener {

    private static final String TAG = HolidaysActivity.class.getName();

    private HolidayOverviewAdapter mHolidayOverviewAdapter;
    private RecyclerView mRecyclerView;
    private List<HolidayModel> mListItems = new ArrayList<>();

    /**
     * Created once in onCreate and shared by callForCountryDates and callForAllCountries.
     */
    private GetRegionHolidays mGetRegionHolidays;
    private CalendarView mCalendarView;

    private HolidayModel mHolidayModel;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout is inflated with it.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_holidays);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        mGetRegionHolidays = new GetRegionHolidays();
        mGetRegionHolidays.setOnResultListener(this);

        mRecyclerView = findViewById(R.id.holidays_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.recycler_item_divider, this.getTheme()));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mHolidayModel = new HolidayModel(this);

        mHolidayOverviewAdapter = new HolidayOverviewAdapter(this);
        mHolidayOverviewAdapter.setOnRowClickListener(this);
        mHolidayOverviewAdapter.setOnContextMenuListener(this);

        // Four index-aligned lists with one entry per row; the index is the position later used by
        // onRowClick and onContextMenu.
        List<String> titles = new ArrayList<>();
        List<String> subtitles = new ArrayList<>();
        List<Boolean> isClickable = new ArrayList<>();
        List<Boolean> listSwitches = new ArrayList<>();

        titles.add(getString(R.string.country_and_region));
        subtitles.add("");
        isClickable.add(false);
        listSwitches.add(false);

        String nextHolidayText;
        // A null result means no upcoming holiday is stored, and the subtitle says so.
        HolidayModel holidayModel = HolidayModel.getNextHoliday(this);
        if (holidayModel == null) {
            nextHolidayText = getString(R.string.no_upcoming_holidays);
        } else {
            nextHolidayText = getString(R.string.next_holiday) + ": " + holidayModel.getFormattedDate()
                    + " (" + holidayModel.getTitle() + ")";
        }
        titles.add(getString(R.string.holiday_dates_title));
        subtitles.add(nextHolidayText);
        isClickable.add(false);
        listSwitches.add(false);

        titles.add(getString(R.string.holiday_enable_notifications));
        subtitles.add(getString(R.string.holiday_notifications_info));
        isClickable.add(true);
        // The switch starts from the stored notification setting.
        listSwitches.add(HolidayModel.showHolidayNotificationActive());

        String date;
        // A last sync of 0 means never synced; otherwise the time is shown as "yyyy-MM-dd HH:mm".
        if (HolidayModel.lastSync() == 0) {
            date = getString(R.string.holiday_sync_never);
        } else {
            date = DateFormat.formatTime("yyyy-MM-dd HH:mm", HolidayModel.lastSync());
        }
        String syncText = getString(R.string.holiday_sync_info) + " " + date;
        titles.add(getString(R.string.holiday_enable_sync));
        subtitles.add(syncText);
        isClickable.add(true);
        listSwitches.add(HolidayModel.backgroundSyncEnabled());

        mHolidayOverviewAdapter.setData(titles, subtitles, isClickable, listSwitches);
        mRecyclerView.setAdapter(mHolidayOverviewAdapter);
    }

    public void openNewHolidayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.holiday_add_title);

        View content = LayoutInflater.from(this).inflate(R.layout.dialog_add_holiday, null);

        CalendarView calendarView = content.findViewById(R.id.holiday_calendar);
        // OK only logs CalendarView.getDate(), the selected date in milliseconds since the epoch.
        builder.setPositiveButton(R.string.settings_ok, (dialogInterface, i) -> {
            Log.d(TAG, "Date: " + calendarView.getDate());
        });
        builder.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {
            // Do nothing
        });
        builder.setView(content);

        builder.show();
    }

    public void callForCountryDates(String country, String region) {
        // The method name comes first, and onResult receives it back with the response.
        mGetRegionHolidays.execute("getHolidaysForDateRange", country, region);
    }

    public void callForAllCountries() {
        mGetRegionHolidays.execute("getSupportedCountries");
    }

    @Override
    public void onResult(final JSONArray jsonArray, final int errorCode, final String method) {

        // Error code 1 is treated as failure; any other code falls through to logging the
        // response.
        if (errorCode == 1) {
            Toast.makeText(this, "Error fetching holidays data", Toast.LENGTH_LONG).show();
            return;
        }

        Log.d(TAG, "Mjaaha, du hitta hit. Code: " + errorCode);
        Log.d(TAG, "JSON: " + jsonArray.toString());

    }

    // ======= EVENT METHODS ======= //

    @Override
    public void onRowClick(View view, int position) {
        // Rows 2 and 3 leave the intent null, so the method returns after updating the setting.
        Intent intent = null;

        switch (position) {
            case 0:
                intent = new Intent(this, HolidayRegionsActivity.class);
                break;

            case 1:
                intent = new Intent(this, HolidayDatesActivity.class);
                break;

            case 2:
                Log.d(TAG, "Check le box");
                // The setting changes only when the clicked view is the CheckBox itself, whose
                // checked state is then stored.
                if (view instanceof CheckBox) {
                    changeNotificationSetting((CheckBox) view);
                }
                break;

            case 3:
                Log.d(TAG, "Sync checkbox");
                if (view instanceof CheckBox) {
                    changeSyncSetting((CheckBox) view);
                }
                break;
        }
        if (intent == null) {
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onContextMenu(ContextMenu menu, View view, int position) {

        // Only the sync row, position 3, gets a context menu; other rows add no items, so none is
        // shown.
        switch (position) {
            case 3:
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.holiday_sync_context_menu, menu);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d(TAG, "Context item selected: " + item.getItemId());
        if (item.getItemId() == R.id.holiday_sync_all) {
            //Sync all holidays now
            HolidayModel.setLastSync(0);
            HolidayModel.syncAllRegions();
            Toast.makeText(this, R.string.holiday_sync_started_toast, Toast.LENGTH_SHORT).show();

        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private void changeNotificationSetting(final CheckBox checkBox) {
        // Stores the checkbox state under the "show_holiday_alarm_notification" preference key.
        DataModel.getDataModel().getPreferences().setBoolean("show_holiday_alarm_notification", checkBox.isChecked());
    }

    private void changeSyncSetting(final CheckBox checkBox) {
        HolidayModel.enableSync(checkBox.isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item returns true, so only the home button has an effect, which closes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

}
