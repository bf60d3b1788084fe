/*
 * Lists the default MQTT alarm events so each one can be edited in an AddAlarmEventFragment.
 * newPopulateListView reads the defaults table, seeding it first when the query returns no cursor.
 * It skips the four timer event types and wraps each remaining type in an AlarmMqttEventHandler
 * for an AlarmEventsAdapter. A row click passes the handler at that position to the dialog. When
 * the dialog reports a change through onUpdate, or the menu resets the defaults, the activity
 * relaunches itself so the list is read again from the database.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.AlarmEventsAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.ui.dialogs.AddAlarmEventFragment;

public class MqttAlarmTopicsSettings extends AppCompatActivity implements AddAlarmEventFragment.OnUpdateListener, AlarmEventsAdapter.ItemClickListener{
    private static final String TAG = MqttAlarmTopicsSettings.class.getName();

    /**
     * Kept in adapter order; onItemClick indexes it with the clicked position.
     */
    List<AlarmMqttEventHandler> mAdapterList;
    RecyclerView mRecyclerView;
    AlarmEventsAdapter mAlarmEventsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_mqtt_topics_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        newPopulateListView();
    }

    @Override
    public void onUpdate(boolean shouldUpdate) {
        if (shouldUpdate) {
            // setFlags replaces the intent's existing flags with NO_ANIMATION alone. The new
            // instance is started before this one finishes, so its fresh onCreate re-reads the
            // table.
            startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            finish();
        }
    }

    private void newPopulateListView() {
        Cursor data = MqttDefaultEventsDatabase.getAllDefaults();
        // A null cursor is taken to mean the table has no defaults; they are inserted and then
        // queried once more before the loop.
        if (data == null) {
            MqttDefaultEventsDatabase.insertAllDefaults();
            data  = MqttDefaultEventsDatabase.getAllDefaults();
        }
        mAdapterList = new ArrayList<AlarmMqttEventHandler>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            int eventType = data.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX);
            // These event types are left out of the list
            if (eventType == MqttSettingsHandler.TIMER_MQTT_FINISHED
                || eventType == MqttSettingsHandler.TIMER_MQTT_PAUSED
                || eventType == MqttSettingsHandler.TIMER_MQTT_RESET
                || eventType == MqttSettingsHandler.TIMER_MQTT_STARTED) {
                // Skipped rows make list positions differ from cursor rows. For example, if cursor
                // row 1 holds a timer type, cursor row 2 becomes list position 1.
                continue;
            }
            // Every row built here passes true as the first argument; only the event type comes
            // from the cursor.
            AlarmMqttEventHandler handler = new AlarmMqttEventHandler(true, eventType);
            mAdapterList.add(handler);
        }
        mRecyclerView = findViewById(R.id.events_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAlarmEventsAdapter = new AlarmEventsAdapter(this, mAdapterList);
        mAlarmEventsAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mAlarmEventsAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        AlarmMqttEventHandler eventHandler = mAdapterList.get(position);
        Log.d(TAG, "Topic: "+eventHandler.getTopic());
        showAddEventDialog(eventHandler);
    }

    private void showAddEventDialog(AlarmMqttEventHandler eventHandler) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back-stack entry, if there is one, before the dialog is shown. The call
        // runs asynchronously and does nothing on an empty stack.
        fm.popBackStack();

        // Create and show the dialog.
        AddAlarmEventFragment newFragment = AddAlarmEventFragment.newInstance(null,eventHandler, true);
        newFragment.show(fm, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mqtt_topics_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Only the reset item is consumed here; every other item goes to the superclass.
        if (itemId == R.id.mqtt_topics_reset_default) {
            resetToDefaultTopics();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void resetToDefaultTopics() {
        // Deleting and then inserting puts the table back to its defaults. Restarting with the
        // same intent makes onCreate list the restored rows.
        MqttDefaultEventsDatabase.deleteAllDefaults();
        MqttDefaultEventsDatabase.insertAllDefaults();
        finish();
        startActivity(getIntent());
    }
}
