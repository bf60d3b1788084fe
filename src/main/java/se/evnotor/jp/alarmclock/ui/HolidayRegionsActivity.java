/*
 * Lists the saved holiday regions and lets the user add a region by downloading the supported
 * countries and then the chosen region's dates through GetRegionHolidays. The first press of the
 * add button fetches the country list and caches it in two parallel lists whose index 0 is a
 * prompt row. Later presses open the dialog directly, and its spinner starts a dates download for
 * the picked entry. Only one download runs at a time: mGetRegionHolidays is non-null while a task
 * is out, and onResult clears it. Confirming the dialog stores the shown dates, reloads the list
 * and sets mIsChangesMade, so onDestroy reactivates all active alarms.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.HolidayAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.GetRegionHolidays;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;

public class HolidayRegionsActivity extends AppCompatActivity implements
        HolidayAdapter.OnRegionRowClickListener,
        HolidayAdapter.OnDateRowClickListener,
        GetRegionHolidays.OnResultListener, HolidayAdapter.ItemContextMenuListener {

    private static final String TAG = HolidayRegionsActivity.class.getName();

    private RecyclerView mRecyclerView;
    /**
     * Backs the screen's list of saved regions; row clicks and context menus come from this
     * adapter.
     */
    private HolidayAdapter mHolidayAdapter;
    /**
     * Backs the dates list inside the add dialog; it is reused across dialogs while
     * mDatesRecyclerView is replaced each time the dialog opens.
     */
    private HolidayAdapter mDatesHolidayAdapter;
    private RecyclerView mDatesRecyclerView;

    /**
     * Non-null exactly while a download is in flight, so it doubles as the busy flag checked
     * before any new task is started.
     */
    private GetRegionHolidays mGetRegionHolidays = null;
    private JSONArray mDatesResponse;

    /**
     * Spinner labels, index-aligned with mRegionListData so that a spinner position picks the
     * matching model; null until the first country download succeeds.
     */
    private List<String> mRegionsFullNameList;
    private List<HolidayModel> mRegionListData;
    private List<HolidayModel> mRegionDatesData;

    /**
     * Set from the spinner choice and read by processDatesResult to label the parsed dates;
     * cleared by setSelectionsNull when the dialog closes.
     */
    private String mSelectedCountryFullName;
    private String mSelectedCountry;
    private String mSelectedCode;
    private String mSelectedRegion;

    /**
     * The row whose context menu was last opened, read later by onContextItemSelected.
     */
    private HolidayModel mContextMenuHolidayModel;

    /**
     * Set when stored regions change; onDestroy then reactivates all active alarms once instead of
     * after every change.
     */
    private boolean mIsChangesMade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout is inflated with it.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_holiday_regions);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        FloatingActionButton addRegionFab = findViewById(R.id.holiday_region_add);
        addRegionFab.setOnClickListener(view -> {
            // With no cached list the button downloads first, and processRegionResult opens the
            // dialog once the list arrives.
            if (mRegionsFullNameList != null) {
                openAddRegionDialog();
            } else {
                receiveRegionsBeforeRegionsDialog();
            }

        });

        mHolidayAdapter = new HolidayAdapter(this);
        mHolidayAdapter.setOnRegionRowClickListener(this);
        mHolidayAdapter.setOnContextMenuListener(this);

        mDatesHolidayAdapter = new HolidayAdapter(this);
        mDatesHolidayAdapter.setOnDateRowClickListener(this);

        mRecyclerView = findViewById(R.id.holiday_regions_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.recycler_item_divider, this.getTheme()));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Adapters must exist before this call, because initContent fills mHolidayAdapter.
        initContent();
    }

    private void initContent() {
        List<HolidayModel> regions = HolidayModel.getAllRegions(this);

        // With no stored regions a single placeholder row shows the empty message in the country
        // field, so the list is never empty and the log below can read index 0.
        if (regions == null || regions.size() == 0) {
            regions = new ArrayList<>();
            HolidayModel model = HolidayModel.getInstance(this);
            model.setCountry(getString(R.string.holiday_regions_empty_message));
            model.setType(HolidayAdapter.TYPE_REGION);
            regions.add(model);
        }
        Log.d(TAG, "Regions: " + regions.get(0).getCountry());
        mHolidayAdapter.setData(regions);
        mRecyclerView.setAdapter(mHolidayAdapter);
    }

    /**
     * Download JSON with all possible regions from API
     */
    public void receiveRegionsBeforeRegionsDialog() {
        // A second task while one is running is refused with a toast instead of queued.
        if (mGetRegionHolidays != null) {
            Toast.makeText(this, R.string.task_already_running, Toast.LENGTH_SHORT).show();
            return;
        }

        mGetRegionHolidays = new GetRegionHolidays();
        mGetRegionHolidays.setOnResultListener(this);
        // onResult handles the method name "getSupportedCountries" by passing the array to
        // processRegionResult.
        mGetRegionHolidays.execute("getSupportedCountries");
    }

    /**
     * Download region (or country) dates
     * @param country The country to download
     * @param region The region to download
     */
    private void downloadRegionDates(String country, String region) {
        if (mGetRegionHolidays != null) {
            Toast.makeText(this, R.string.task_already_running, Toast.LENGTH_SHORT).show();
            return;
        }

        mGetRegionHolidays = new GetRegionHolidays();
        mGetRegionHolidays.setOnResultListener(this);
        // A null region is passed as is when the chosen entry is a whole country.
        mGetRegionHolidays.execute("getHolidaysForDateRange", country, region);
    }

    /**
     * Open the dialog to add a holiday region and view dates
     */
    public void openAddRegionDialog() {

        // After a successful download the list holds at least the prompt row, so this toast covers
        // the case where no list exists yet.
        if (mRegionsFullNameList == null || mRegionsFullNameList.size() == 0) {
            Toast.makeText(this, R.string.holidays_choose_region, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.holidays_add_api_dates_title);

            View content = LayoutInflater.from(this).inflate(R.layout.holiday_add_region_dialog, null);

            Spinner spinner = content.findViewById(R.id.regions_spinner);
            spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_list_item, mRegionsFullNameList));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the "Choose Region" prompt; Android also reports the initial
                    // selection when the spinner is shown, so opening the dialog downloads
                    // nothing.
                    if (position == 0) {
                        return;
                    }
                    // While a download runs the selection is kept, so its dates keep their region.
                    if (mGetRegionHolidays != null) {
                        Toast.makeText(HolidayRegionsActivity.this, R.string.task_already_running, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Valid because both lists were filled in the same order, so spinner position
                    // n is model n.
                    final HolidayModel model = mRegionListData.get(position);
                    Log.d(TAG, "Pos: " + position + ". Selected: " + model.getCode());

                    mSelectedCountryFullName = model.getCountry();

                    // A code such as "XX-YY" gives country "XX" and region "YY"; a code without a
                    // dash leaves the region null and the whole country is downloaded.
                    String[] parts = model.getCode().split("-");
                    mSelectedCountry = parts[0];
                    mSelectedRegion = null;
                    mSelectedCode = model.getCode();
                    if (parts.length > 1) {
                        mSelectedRegion = parts[1];
                    }

                    Log.d(TAG, "Country: " + mSelectedCountry + ". Region: " + mSelectedRegion);

                    downloadRegionDates(mSelectedCountry, mSelectedRegion);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            mDatesRecyclerView = content.findViewById(R.id.holiday_add_region_dialog_recyclerview);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), linearLayoutManager.getOrientation());
            mDatesRecyclerView.addItemDecoration(dividerItemDecoration);
            mDatesRecyclerView.setLayoutManager(linearLayoutManager);
            // The new dialog shows no dates, so an earlier dialog's dates are not saved on OK.
            mDatesHolidayAdapter.setData(new ArrayList<>());

            builder.setPositiveButton(R.string.settings_ok, (dialogInterface, i) -> {

                // Saves whatever the dates adapter holds, which is empty unless a download
                // finished while the dialog was open.
                if (!HolidayModel.updateSyncedHolidayDates(mDatesHolidayAdapter.getItems())) {
                    Toast.makeText(this, "Database error", Toast.LENGTH_SHORT).show();
                } else {
                    // On a database error the selection is kept and the list is not reloaded.
                    setSelectionsNull();
                    initContent();
                    mIsChangesMade = true;
                }

            });
            builder.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {
                setSelectionsNull();
            });
            builder.setView(content);

            builder.show();
        }
    }

    private void setSelectionsNull() {
        mSelectedCountryFullName = null;
        mSelectedCountry = null;
        mSelectedCode = null;
        mSelectedRegion = null;
    }

    /**
     * Show the downloaded region dates in the RecyclerView
     */
    private void updateRegionDates() {
        // Runs only after a dates download, which can be started only from the dialog's spinner,
        // so mDatesRecyclerView has already been set.
        mDatesHolidayAdapter.setData(mRegionDatesData);
        mDatesRecyclerView.setAdapter(mDatesHolidayAdapter);
    }

    /**
     * Process result from the GetRegionHolidays task
     * @param result the JSONArray returned from the API
     */
    private void processRegionResult(final JSONArray result) {

        try {
            JSONArray regions;
            JSONObject country;
            String fullName, code;

            // Both lists are rebuilt from scratch on every download so they stay index-aligned.
            mRegionListData = new ArrayList<>();
            mRegionsFullNameList = new ArrayList<>();

            // Prompt row with no code, matching the spinner's first label.
            HolidayModel model = new HolidayModel(this);
            model.setType(HolidayAdapter.TYPE_REGION);
            model.setTitle("Choose Region");
            mRegionListData.add(model);
            mRegionsFullNameList.add("Choose Region");

            // A country with no regions gives one row coded with its country code; otherwise each
            // region gives a row coded "country-region", e.g. code "XX" with regions "A" and "B"
            // gives "XX-A" and "XX-B".
            for (int i = 0; i < result.length(); i++) {
                country = result.getJSONObject(i);

                regions = country.getJSONArray("regions");
                fullName = country.getString("fullName");
                code = country.getString("countryCode");

                if (regions.length() == 0) {
                    HolidayModel countryModel = new HolidayModel(this);
                    countryModel.setType(HolidayAdapter.TYPE_REGION);
                    countryModel.setTitle(fullName);
                    countryModel.setCode(code);
                    countryModel.setCountry(fullName);
                    countryModel.setCountryShort(code);
                    mRegionsFullNameList.add(fullName);
                    mRegionListData.add(countryModel);
                } else {
                    HolidayModel regionModel;
                    for (int j = 0; j < regions.length(); j++) {
                        regionModel = new HolidayModel(this);
                        regionModel.setType(HolidayAdapter.TYPE_REGION);
                        regionModel.setTitle(fullName + "-" + regions.getString(j));
                        regionModel.setCode(code + "-" + regions.getString(j));
                        regionModel.setCountry(fullName);
                        regionModel.setRegion(regions.getString(j));
                        regionModel.setCountryShort(code);

                        mRegionsFullNameList.add(fullName + "-" + regions.getString(j));
                        mRegionListData.add(regionModel);
                    }
                }

            }
        } catch (JSONException e) {
            // Rows added before the failure stay in the lists, and since mRegionsFullNameList is
            // no longer null the next button press opens the dialog with them instead of
            // downloading again.
            Log.e(TAG, "Exception with JSON", e);
            Toast.makeText(this, R.string.holidays_error_convert_json, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "List:" + mRegionsFullNameList.toString());

        // Opening the dialog here completes the button press that started the download.
        openAddRegionDialog();
    }

    /**
     * Process result from the GetRegionHolidays task
     * @param result the JSONArray returned from the API
     */
    private void processDatesResult(final JSONArray result) {
        Log.d(TAG, "JSON: " + result.toString());
        try {
            // If parsing throws, this empty list stays in place and the dialog shows no dates.
            mRegionDatesData = new ArrayList<>();
            // The spinner selection supplies the country name and codes attached to each parsed
            // date.
            mRegionDatesData = HolidayModel.createModelListFromJson(result, mSelectedCountryFullName,
                    mSelectedCountry, mSelectedRegion, mSelectedCode);
        } catch (JSONException e) {
            Log.e(TAG, "Exception with JSON", e);
        }

        updateRegionDates();
    }

    // ======= EVENT METHODS ======= //

    @Override
    public void onRegionRowClick(View view, int position) {

        // Positions come from mHolidayAdapter, so they index its current items, including the
        // placeholder row.
        final HolidayModel item = mHolidayAdapter.getItems().get(position);
        Log.d(TAG, "Clicked on region on position: " + position);

        // Rows without a code (such as the empty placeholder) open nothing
        if (item.getCode() == null || item.getCode().equals("")) {
            return;
        }

        // The chosen region's code is passed as "region_code" to the dates screen.
        Intent intent = new Intent(this, HolidayDatesActivity.class);
        intent.putExtra("region_code", item.getCode());
        startActivity(intent);

    }

    @Override
    public void onDateRowClick(View view, int position) {
        // Date rows in the dialog only log their position.
        Log.d(TAG, "Clicked on date on position: " + position);

    }

    @Override
    public void onResult(@Nullable JSONArray jsonArray, int errorCode, String method) {
        // Cleared before any check, so a failed download still frees the busy flag.
        mGetRegionHolidays = null;
        // A null array or error code 1 counts as failure; only the two method names this screen
        // requests get a toast.
        if (jsonArray == null || errorCode == 1) {
            switch(method) {
                case "getHolidaysForDateRange":
                    Toast.makeText(this, R.string.holidays_download_dates_error, Toast.LENGTH_SHORT).show();
                    break;

                case "getSupportedCountries":
                    Toast.makeText(this, R.string.holidays_download_regions_error, Toast.LENGTH_SHORT).show();
                    break;
            }
            return;
        }

        switch(method) {
            case "getHolidaysForDateRange":
            // A year response is handled like a date range response, though this screen requests
            // only ranges.
            case "getHolidaysForYear":
                mDatesResponse = jsonArray;
                processDatesResult(mDatesResponse);
                break;

            case "getSupportedCountries":
                processRegionResult(jsonArray);
                break;
        }
    }

    @Override
    public void onContextMenu(ContextMenu menu, View view, int position) {
        Log.d(TAG, "Create menu");
        // The item is stored before the code check, so it is recorded even when no menu is shown.
        final HolidayModel item = mHolidayAdapter.getItems().get(position);
        mContextMenuHolidayModel = item;
        // Rows without a code get no menu items, and Android shows no menu for an empty one.
        if (item.getCode() == null) {
            return;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.holiday_region_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.holiday_region_delete:
                // Deletes by region code, then reloads the list so the placeholder appears when
                // nothing is left.
                HolidayModel.deleteRegion(mContextMenuHolidayModel.getCode());
                mIsChangesMade = true;
                initContent();
                break;

            case R.id.holiday_region_sync:
                // The sync item is consumed without any action.
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only for the two handled items; other items return earlier.
        mContextMenuHolidayModel = null;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.holiday_regions_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.holiday_region_menu_delete_all) {
            openDeleteAllRegionsDialog();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void openDeleteAllRegionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.holiday_region_delete_all_confirm);

        builder.setPositiveButton(R.string.settings_ok, (dialogInterface, i) -> {
            // Alarms are reactivated at once here instead of through mIsChangesMade.
            HolidayModel.deleteAll();
            AlarmUtils.reActivateAllActiveAlarms(this);
            initContent();
        });

        builder.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {
            // Do nothing
        });

        builder.show();
    }

    @Override
    protected void onDestroy() {
        if (mIsChangesMade) {
            // Reactivates alarms so they reflect any regions added or removed on this screen.
            AlarmUtils.reActivateAllActiveAlarms(this);
        }
        // A running download would answer to this closed screen.
        if (mGetRegionHolidays != null) {
            // Cancelling with interruption allowed stops the download before the activity is gone.
            mGetRegionHolidays.cancel(true);
        }
        super.onDestroy();
    }
}
