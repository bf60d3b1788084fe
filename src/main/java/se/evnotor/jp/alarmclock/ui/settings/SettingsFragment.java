/*
 * Shows the app's settings as a list and opens the matching screen or action when an entry is
 * tapped. setLayout builds the rows, hands them to CustomListCreator, and supplies a click
 * handler. When ads are removed, the "remove ads" row is left out, so the tapped position is
 * shifted by one before the switch. The theme entry flips the stored theme and restarts the host
 * activity. Resetting statistics asks for confirmation first.
 */
package se.evnotor.jp.alarmclock.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.StatisticDatabaseNew;
import se.evnotor.jp.alarmclock.ui.AboutActivity;
import se.evnotor.jp.alarmclock.ui.AlarmSettingsActivity;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.HolidaysActivity;
import se.evnotor.jp.alarmclock.ui.LogOverview;
import se.evnotor.jp.alarmclock.ui.MqttSettingsActivity;
import se.evnotor.jp.alarmclock.ui.QuickAlarmsSettings;

public class SettingsFragment extends Fragment {

    SettingsViewModel mSettingsViewModel;

    Context mContext;
    RecyclerView mRecyclerView;

    private View mRootView;
    private AlarmsActivity2 mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSettingsViewModel = ViewModelProviders.of(this).get(SettingsViewModel.class);
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mContext = getContext();
        // The host must be an AlarmsActivity2; the billing entry uses its mBillingModel.
        mActivity = (AlarmsActivity2) getActivity();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayout();
    }

    private void setLayout() {
        mRecyclerView = mRootView.findViewById(R.id.settings_recyclerview);

        // Each row is a string array: a title, and for the theme row a second value with the
        // current theme name.
        ArrayList<String[]> items = new ArrayList<>();

        if(!DataModel.getDataModel().getAdsRemoved())
            items.add(new String[]{getResources().getString(R.string.nav_remove_ads)});

        items.add(new String[]{getString(R.string.settings_list_theme), getThemeName(DataModel.getDataModel().getDefaultTheme())});
        items.add(new String[]{getResources().getString(R.string.mqtt_settings)});
        items.add(new String[]{getResources().getString(R.string.alarm_settings_title)});
        items.add(new String[]{getResources().getString(R.string.settings_holiday_title)});
        items.add(new String[]{getResources().getString(R.string.set_fast_alarms)});
        items.add(new String[]{getResources().getString(R.string.menu_log)});
        items.add(new String[]{getResources().getString(R.string.menu_about)});

        CustomListCreator instance = CustomListCreator.getInstance(mContext, mRecyclerView, items, (view, position) -> {
            // The switch numbers follow the full list, where "remove ads" is row 0. For example,
            // with ads removed the theme row is shown at position 0, and 0 + 1 = 1 selects
            // changeTheme.
            int newPosition = position;

            // The remove ads entry is missing when ads are removed
            if (DataModel.getDataModel().getAdsRemoved())
                newPosition++;

            Intent i = null;

            switch (newPosition) {
                case 0:
                    mActivity.mBillingModel.startBilling();
                    break;

                case 1:
                    changeTheme();
                    break;

                case 2:
                    i = new Intent(mContext, MqttSettingsActivity.class);
                    break;

                case 3:
                    i = new Intent(mContext, AlarmSettingsActivity.class);
                    break;

                case 4:
                    i = new Intent(mContext, HolidaysActivity.class);
                    break;

                case 5:
                    i = new Intent(mContext, QuickAlarmsSettings.class);
                    break;

                case 6:
                    i = new Intent(mContext, LogOverview.class);
                    break;

                case 7:
                    i = new Intent(mContext, AboutActivity.class);
                    break;

                case 8:
                    resetAllStats();
                    break;
            }

            // Only the screen-opening cases set an Intent; billing and theme act directly.
            if (i != null)
                startActivity(i);
        });

        if (DataModel.getDataModel().getAdsRemoved())
            instance.hideItem(0);
    }

    /**
     * Toggles between the dark and light main themes; any other stored theme is replaced by the
     * dark one. The host activity is then finished and started again with its own intent so the
     * change takes effect.
     */
    private void changeTheme() {
        if (DataModel.getDataModel().getDefaultTheme() == R.style.Theme_AppTheme_Main) {
            DataModel.getDataModel().setDefaultTheme(R.style.Theme_AppTheme_Main_Light);
        } else {
            DataModel.getDataModel().setDefaultTheme(R.style.Theme_AppTheme_Main);
        }

        // Without an attached activity the theme is still saved, but there is nothing to restart.
        if (getActivity() == null)
            return;

        // Restart the activity so the new theme is applied
        getActivity().finish();
        Intent refresh = getActivity().getIntent();
        // Puts a custom action on the relaunch intent, along with a no-animation flag so the
        // restart is not shown as a transition.
        refresh.setAction("se.evnotor.jp.alarmclock.ui.stopwatch.START_SETTINGS_FRAGMENT_ACTION");
        refresh.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(refresh);
    }

    /**
     * Returns the label for a theme style id, or null for any other value.
     */
    private String getThemeName(int value) {
        switch (value) {
            case R.style.Theme_AppTheme_Main:
                return getString(R.string.settings_dark_theme);

            case R.style.Theme_AppTheme_Main_Light:
                return getString(R.string.settings_light_theme);
        }

        return null;
    }

    private void resetAllStats() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.reset_all_stats));

        TextView txt = new TextView(mContext);
        txt.setText(getString(R.string.sure_to_reset_stats));
        builder.setView(txt);
        // The database object is created when the dialog is built, but stats are cleared only if
        // OK is pressed; Cancel does nothing.
        StatisticDatabaseNew sdn = new StatisticDatabaseNew(mContext);

        builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
            sdn.resetStats();
        });


        builder.setNegativeButton(R.string.settings_cancel, (dialog, which) -> {});

        builder.show();
    }
}
