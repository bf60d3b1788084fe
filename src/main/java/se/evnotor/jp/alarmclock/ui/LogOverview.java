/*
 * Shows the stored log entries as a swipeable list, or an empty-state message when the database
 * returns no cursor. onCreate applies the theme before inflating the layout and then calls
 * loadLogs. loadLogs copies each cursor row into a LogListItem and binds that list to a
 * LogEventAdapter. A row tap comes back through onRowClick, which looks the item up by position in
 * that same list and opens a dialog with the log's title and description. Clearing all logs from
 * the menu relaunches the activity, so the list is rebuilt from the database.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.LogEventAdapter;
import se.evnotor.jp.alarmclock.adapter.LogListItem;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.helpers.callbacks.SwipeToDeleteLogCallback;

public class LogOverview extends AppCompatActivity implements LogEventAdapter.OnRowClickListener{
    private static final String TAG = LogOverview.class.getName();

    /**
     * Made visible in loadLogs only when getAllLogs returns null.
     */
    TextView emptyLogs;
    private LogEventAdapter mLogEventAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Built in loadLogs and handed to the adapter; onRowClick indexes it with the adapter
     * position, so both must share one order.
     */
    private ArrayList<LogListItem> mAdapterList;
    ArrayMap<Integer, Integer> logIds = new ArrayMap<Integer, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, or the inflated views keep the default
        // theme.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_log_overview);
        emptyLogs=  findViewById(R.id.log_list_empty);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        loadLogs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The clear item and home are reported as handled with true; any other item is left to the
        // superclass.
        if (itemId == R.id.log_settings_nav_clear) {
            openClearLogsDialog();
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void openClearLogsDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The negative button shares this listener but matches no case, so it does
                    // nothing. Only a successful deleteAllLogs restarts the activity with its own
                    // intent and no animation, so onCreate runs loadLogs again on the emptied
                    // table.
                    if (LogDatabase.deleteAllLogs()) {
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.log_clear_logs_sure).setPositiveButton(R.string.settings_ok, dialogClickListener)
                .setNegativeButton(R.string.settings_cancel, dialogClickListener).show();
    }

    private void loadLogs(){
        // A null result is the only case treated as "no logs"; a cursor is read from row 0 up to
        // getCount() - 1.
        Cursor data = LogDatabase.getAllLogs();
        if (data == null) {
            emptyLogs.setText(R.string.logs_empty);
            emptyLogs.setVisibility(View.VISIBLE);
            return;
        }
        mAdapterList = new ArrayList<LogListItem>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            // LogListItem reads whatever row the cursor is on, so the moveToPosition above must
            // come first.
            LogListItem logListItem = new LogListItem(data);
            mAdapterList.add(logListItem);
        }
        mRecyclerView = findViewById(R.id.log_overview_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mLogEventAdapter = new LogEventAdapter(this, mAdapterList);
        mLogEventAdapter.setOnRowClickListener(this);
        mRecyclerView.setAdapter(mLogEventAdapter);
        // Swipe gestures on the list are routed to SwipeToDeleteLogCallback, which works through
        // the same adapter.
        new ItemTouchHelper(new SwipeToDeleteLogCallback(mLogEventAdapter)).attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onRowClick(View view, int position) {
        Log.d(TAG, "Pressing listview item on position: "+position);
        LogListItem item = mAdapterList.get(position);
        if (item == null)
            return;
        // Passes the log's own id rather than the list position, so the dialog re-reads that row
        // from the database.
        openLogDialog(item.getId());
    }

    private void openLogDialog(int id) {
        Cursor logData = LogDatabase.getLog(id);
        // No dialog is shown when the lookup returns no cursor.
        if (logData == null)
            return;
        Log.d(TAG,"Opening dialog with ID: "+id);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(logData.getString(LogDatabase.TITLE_INDEX));
        TextView detailText = new TextView(this);
        detailText.setText(logData.getString(LogDatabase.DESCRIPTION_INDEX));
        // Padding is in pixels: 40 on the left and right, none on the top or bottom.
        detailText.setPadding(40, 0, 40, 0);
        alertDialog.setView(detailText);
        // The empty listener means OK only closes the dialog.
        alertDialog.setPositiveButton(R.string.settings_ok, (dialog, which) -> {});
        alertDialog.show();
    }
}
