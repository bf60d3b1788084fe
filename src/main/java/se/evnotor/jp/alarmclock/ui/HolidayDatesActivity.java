/*
 * Shows a list of holidays and lets the user add custom dates, toggle holidays on or off and swipe
 * them away. The optional "region_code" extra limits the list to one region; without it every
 * holiday is shown. An empty list is replaced by one placeholder region row carrying a message.
 * Adding, deleting and toggling set mIsChangesMade, and onDestroy uses it to reactivate all active
 * alarms once when the screen is torn down.
 */
package se.evnotor.jp.alarmclock.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.HolidayAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.HolidaysDatabase;
import se.evnotor.jp.alarmclock.helpers.callbacks.SwipeToDeleteHolidayCallback;

/**
 * The adapter calls back through these three interfaces for date-row clicks, region-row clicks and
 * deletions.
 */
public class HolidayDatesActivity extends AppCompatActivity implements HolidayAdapter.OnDateRowClickListener,
        HolidayAdapter.OnRegionRowClickListener, HolidayAdapter.OnDeleteListener {
    private static final String TAG = HolidayDatesActivity.class.getCanonicalName();

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFab;
    private HolidayAdapter mHolidayAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Null when the launching intent has no "region_code" extra, which selects the all-holidays
     * list.
     */
    private String mRegionCode;

    /**
     * The dialog selection defaults to today, and is set back to today each time the dialog opens,
     * so pressing OK without touching the calendar adds today. The millis default is the current
     * time, not midnight. The month here is 0-based.
     */
    private int mDialogSelectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    private int mDialogSelectedMonth = Calendar.getInstance().get(Calendar.MONTH);
    private int mDialogSelectedYear = Calendar.getInstance().get(Calendar.YEAR);
    private long mDialogSelectedMillis = System.currentTimeMillis();

    /**
     * Set by adding a date, by a swipe delete and by a checkbox toggle. It is never reset and is
     * read only in onDestroy.
     */
    private boolean mIsChangesMade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout inflates with the settings theme.
        setTheme(DataModel.getDataModel().getSettingsTheme());

        setContentView(R.layout.activity_holiday_dates);

        // Remove the ActionBar shadow
        if(getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        mFab = findViewById(R.id.holiday_date_add);

        // Add a new item to the list of dates
        mFab.setOnClickListener((View view) -> {
            openAddDateDialog();
        });

        // The activity registers itself for all three adapter callbacks before any data is given
        // to the adapter.
        mHolidayAdapter = new HolidayAdapter(this);
        mHolidayAdapter.setOnDateRowClickListener(this);
        mHolidayAdapter.setOnRegionRowClickListener(this);
        mHolidayAdapter.setOnDeleteListener(this);
        // The placeholder row is a region row, whose long press asks for a context menu: none here
        mHolidayAdapter.setOnContextMenuListener((menu, view, pos) -> { });

        // Set up RecyclerView
        mRecyclerView = findViewById(R.id.holiday_dates_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.recycler_item_divider, this.getTheme()));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (dy > 0) hides the add button and scrolling up shows it again.
                // The isShown checks avoid restarting an animation that is already running.
                if (dy < 0 && !mFab.isShown()) {
                    mFab.show();
                } else if (dy > 0 && mFab.isShown()) {
                    mFab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        mRegionCode = getIntent().getStringExtra("region_code");

        // Fill it with the content
        initContent();
    }

    private void initContent() {
        List<HolidayModel> holidays;
        // The mode is fixed at create time, so initContent reloads the same filtered or unfiltered
        // list each time it runs.
        if(mRegionCode != null) {
            // With region code, get only these settings
            holidays = HolidayModel.getHolidaysForRegion(this, mRegionCode);
        } else {
            // Without region code, get all holidays
            holidays = HolidayModel.getAllHolidays(this);
        }

        // If no holidays, add a placeholder
        if(holidays == null || (holidays.size() == 0)) {
            holidays = new ArrayList<>();
            Log.d(TAG, "Size: " + holidays.size());
            HolidayModel model = HolidayModel.getInstance(this);
            model.setCountry(getString(R.string.holiday_dates_empty_message));
            model.setType(HolidayAdapter.TYPE_REGION);
            holidays.add(model);
        }

        mHolidayAdapter.setData(holidays);

        // The adapter is set again on every reload, so the RecyclerView rebinds from the new list.
        mRecyclerView.setAdapter(mHolidayAdapter);

        // Enable swipe to delete in this one, once: initContent runs again after each add
        if (mItemTouchHelper == null) {
            mItemTouchHelper = new ItemTouchHelper(new SwipeToDeleteHolidayCallback(mHolidayAdapter));
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    private void openAddDateDialog() {
        // All four selection fields are reset to now before the dialog is shown, so a date picked
        // in an earlier dialog does not carry over.
        Calendar today = Calendar.getInstance();
        mDialogSelectedDay = today.get(Calendar.DAY_OF_MONTH);
        mDialogSelectedMonth = today.get(Calendar.MONTH);
        mDialogSelectedYear = today.get(Calendar.YEAR);
        mDialogSelectedMillis = today.getTimeInMillis();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.holiday_add_date_title);

        // Get the layout to be shown in this dialog
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View layout = layoutInflater.inflate(R.layout.dialog_add_holiday_date, null);

        TextInputEditText holidayTitle = layout.findViewById(R.id.holiday_date_title_input);

        CalendarView calendarView = layout.findViewById(R.id.holiday_date_calendarview);
        // CalendarView reports a 0-based month. For example, picking 15 March gives month 2, and
        // the holiday below is stored with month 3.
        calendarView.setOnDateChangeListener((CalendarView view, int year, int month, int dayOfMonth) -> {
            mDialogSelectedDay = dayOfMonth;
            mDialogSelectedMonth = month;
            mDialogSelectedYear = year;

            // Set the time to 00:00 on the selected date
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            // Only year, month, day, hour and minute are set here; every other field keeps the
            // value it got from Calendar.getInstance().
            mDialogSelectedMillis = calendar.getTimeInMillis();
            // The view is moved to the chosen date's millis, so what it shows matches the stored
            // selection.
            calendarView.setDate(calendar.getTimeInMillis());
        });

        // The button dismisses the dialog in any case, so with an empty title only the toast is
        // shown and nothing is saved.
        builder.setPositiveButton(R.string.settings_ok, (DialogInterface dialogInterface, int i) -> {
            CharSequence title = holidayTitle.getText();
            // Fail if title is empty
            if(title == null || (title.length() == 0)) {
                Toast.makeText(this, R.string.must_specify_title, Toast.LENGTH_SHORT).show();
                return;
            }

            HolidayModel model = HolidayModel.getInstance(this);
            model.setTitle(title.toString());
            model.setCountry(getString(R.string.custom_made));
            // Entries made here always get this code. A non-null code is what lets onDateRowClick
            // change a row.
            model.setCode("holiday_user");
            model.setDay(mDialogSelectedDay);
            model.setMonth(mDialogSelectedMonth+1); // Add 1 because the calendar is from 0-11
            model.setYear(mDialogSelectedYear);
            model.setDateMillis(mDialogSelectedMillis);

            HolidayModel.addHoliday(model);

            mIsChangesMade = true;
            // Reloading from the holiday source shows the new entry and replaces the placeholder
            // if it was showing.
            initContent(); // Re initialize after adding the dates
        });

        // Cancel only closes the dialog, and the current selection fields are reset the next time
        // the dialog opens.
        builder.setNegativeButton(R.string.settings_cancel, (DialogInterface dialogInterface, int i) -> {

        });

        builder.setView(layout);
        builder.show();
    }

    @Override
    public void onDelete(View view, int pos) {
        // Called when a row is deleted. It only records the change, so alarms are reactivated
        // later in onDestroy.
        Log.d(TAG, "Item deleted with position: " + pos);
        mIsChangesMade = true;
    }

    @Override
    public void onDateRowClick(View view, int pos) {
        // pos indexes the adapter's current list, which is the list last passed to setData.
        HolidayModel model = mHolidayAdapter.getItems().get(pos);
        Log.d(TAG, "Row is clicked: " + pos);

        if(model.getCode() == null) {
            return; // If code is null, it should not be modifiable
        }

        // Any click on a row with a code reaches the database call, whether or not it came from
        // the checkbox.
        HolidaysDatabase.setEnabled(model);

        // Alarms are re-activated on exit when a holiday is toggled
        if(view instanceof CheckBox) {
            mIsChangesMade = true;
        }
    }

    @Override
    public void onRegionRowClick(View view, int pos) {
        // Do nothing
        Log.d(TAG, "Region clicked, do nothing");
    }

    @Override
    protected void onDestroy() {
        // Runs once as the activity is destroyed, and only if something changed, so alarms pick up
        // the new holiday set.
        if(mIsChangesMade) {
            // Reactivate all alarms
            AlarmUtils.reActivateAllActiveAlarms(this);
        }
        super.onDestroy();
    }
}
