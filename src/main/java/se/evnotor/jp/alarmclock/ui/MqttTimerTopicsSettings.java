/*
 * Lists one entry per MQTT timer type and opens a TimerEventFragment editor for the tapped entry.
 * newPopulateListView builds a TimerEventHolder for each index from 0 to
 * MQTT_TIMER_TYPES_MAP.size() - 1 and binds them to a TimerEventsAdapter. The click position is
 * used directly as that index. When the editor reports a change through onUpdate, the list and
 * adapter are rebuilt in place rather than by relaunching the activity.
 */
package se.evnotor.jp.alarmclock.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.TimerEventsAdapter;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.timer.TimerEventHolder;
import se.evnotor.jp.alarmclock.ui.dialogs.TimerEventFragment;

public class MqttTimerTopicsSettings extends AppCompatActivity implements TimerEventFragment.OnUpdateListener, TimerEventsAdapter.ItemClickListener{
    private static final String TAG = MqttTimerTopicsSettings.class.getName();

    List<TimerEventHolder> mAdapterList;
    RecyclerView mRecyclerView;
    TimerEventsAdapter mTimerEventsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DataModel.getDataModel().getSettingsTheme());
        // Shares the alarm-topics layout; the code below needs its events_recycler_view.
        setContentView(R.layout.activity_mqtt_topics_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        newPopulateListView();
    }

    @Override
    public void onUpdate(boolean shouldUpdate) {
        // A false flag leaves the current list untouched.
        if (shouldUpdate)
            newPopulateListView();
    }

    private void newPopulateListView() {
        mAdapterList = new ArrayList<TimerEventHolder>();
        // A map of size 4 gives holders for indexes 0 to 3, so each list position equals its timer
        // index.
        for (int i = 0; i < MqttSettingsHandler.MQTT_TIMER_TYPES_MAP.size(); i++) {
            TimerEventHolder eventHolder = TimerEventHolder.newInstance(i);
            mAdapterList.add(eventHolder);
        }
        mRecyclerView = findViewById(R.id.events_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mTimerEventsAdapter = new TimerEventsAdapter(this, mAdapterList);
        mTimerEventsAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mTimerEventsAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        openEditor(position);
    }

    private void openEditor(int position) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back-stack entry, if any, before the editor is shown.
        fm.popBackStack();

        // Create and show the dialog.
        TimerEventHolder timerEventHolder = TimerEventHolder.newInstance(position);
        // The editor gets a newly built holder for the position, not the one already stored in
        // mAdapterList.
        TimerEventFragment newFragment = new TimerEventFragment(position, timerEventHolder);
        newFragment.show(fm,  null);
    }
}
