/*
 * Lists the stored quick alarms in a RecyclerView and lets the user edit each one in a dialog.
 * createArrayList reads every row from QuickAlarmsDatabase and turns it into a title, an "Hh Mm"
 * duration string and a type label for CustomListCreator. It also records each row's database id
 * in mListIds at the same index, so a tapped position can be mapped back to an id. openDialog
 * loads that one quick alarm into a name field, hour and minute spinners and a type spinner.
 * Confirming writes the values back and calls setLayout again, which re-reads the database and
 * rebuilds both the list and mListIds.
 */
package se.evnotor.jp.alarmclock.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.QuickAlarmsDatabase;

import timber.log.Timber;

/**
 * A {@link AppCompatActivity} for the quick alarms settings.
 * Displays all quickalarms in a custom list, with a OnItemClickListener
 * to handle user clicks.
 * Clicking on an item will pop up a dialog to edit that quickalarm.
 */
public class QuickAlarmsSettings extends AppCompatActivity {

    private static final String TAG = QuickAlarmsSettings.class.getCanonicalName();

    /**
     * Type codes stored in the type column; the edit dialog's type spinner lists Alarm then Timer,
     * so its positions must stay equal to these values.
     */
    public static final int QUICK_ALARM_TYPE_ALARM = 0;
    public static final int QUICK_ALARM_TYPE_TIMER = 1;

    /**
     * Row position to database id, filled in the same order as the rows handed to the list;
     * replaced on every rebuild.
     */
    private List<Integer> mListIds;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_quick_alarms_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        setLayout();
    }

    /**
     * Builds or rebuilds the list; called from onCreate and again after each save, so it always
     * reflects the current database contents.
     */
    private void setLayout() {
        ArrayList<String[]> array = createArrayList();
        // With no cursor there is nothing to show, and the RecyclerView is left as it was.
        if(array == null) {
            return;
        }

        mRecyclerView = findViewById(R.id.quick_alarm_settings_recyclerview);
        CustomListCreator.getInstance(this, mRecyclerView, array, (view, pos) -> {

            // The click callback only gives a position, so the id comes from mListIds, which was
            // built in the same row order as the displayed array.
            int id = mListIds.get(pos);
            Timber.d("ID: %s", id);
            openDialog(id);
        });
    }

    private ArrayList<String[]> createArrayList() {
        Cursor cursor = QuickAlarmsDatabase.getAllQuickAlarms();
        if (cursor == null) {
            Timber.d("No quickalarms in database");
            return null;
        }

        ArrayList<String[]> array = new ArrayList<>();
        mListIds = new ArrayList<>();
        // Walks the cursor from the first row until it is past the last one; an empty cursor gives
        // an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mListIds.add(cursor.getInt(QuickAlarmsDatabase.ID_INDEX));
            String title = cursor.getString(QuickAlarmsDatabase.NAME_INDEX);
            String info;

            long millisTime = cursor.getLong(QuickAlarmsDatabase.TIME_INDEX);
            // Converts stored milliseconds to whole minutes and hours, for example 5,400,000 ms
            // gives 90 minutes, so 30m and 1h, shown as "1h 30m"; hours wrap at 24, so 25h would
            // show as 1h.
            int min = (int) ((millisTime / (1000 * 60)) % 60);
            int hours = (int) ((millisTime / (1000 * 60 * 60)) % 24);
            info = hours + "h" + " " + min + "m";

            String type = "";
            switch (cursor.getInt(QuickAlarmsDatabase.TYPE_INDEX)) {
                case QUICK_ALARM_TYPE_ALARM :
                    type = getString(R.string.type_alarm);
                    break;
                case QUICK_ALARM_TYPE_TIMER :
                    type = getString(R.string.type_timer);
                    break;
                // An unknown type code is labelled as an alarm.
                default:
                    type = getString(R.string.type_alarm);
                    break;
            }

            String[] sArr = CustomListCreator.createStringArray(title, info, type);
            array.add(sArr);

            cursor.moveToNext();
        }
        return array;
    }

    private void openDialog(int id) {
        // A null cursor means nothing can be loaded, so no dialog is opened.
        final Cursor cursor = QuickAlarmsDatabase.getQuickAlarm(id);
        if (cursor == null) {
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.edit_quick_alarm_title);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(45, 25, 45, 25);
        final EditText editText = new EditText(this);
        editText.setHint(getString(R.string.custom_alarm_name));
        editText.setText(cursor.getString(QuickAlarmsDatabase.NAME_INDEX));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        TextInputLayout til = new TextInputLayout(this);
        til.setId(View.generateViewId());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        til.setLayoutParams(layoutParams);
        til.addView(editText);

        linearLayout.addView(til);

        final Spinner spinnerH, spinnerM, spinnerType;
        long millisTime = cursor.getLong(QuickAlarmsDatabase.TIME_INDEX);
        // Uses the same hour and minute split as the list rows, so the spinners start on the
        // values the list displays.
        int min = (int) ((millisTime / (1000 * 60)) % 60);
        int h = (int) ((millisTime / (1000 * 60 * 60)) % 24);

        spinnerH = new Spinner(this);
        List<String> listH = new ArrayList<>();
        // 25 entries, 0h to 24h, so a spinner position is the hour count itself and can be used
        // directly as the selection and when saving.
        for (int i = 0; i < 25; i++) {
            listH.add(i + "h");
        }
        ArrayAdapter<String> adapterH = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listH);
        adapterH.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerH.setAdapter(adapterH);
        spinnerH.setSelection(h);
        spinnerM = new Spinner(this);
        List<String> listM = new ArrayList<>();
        // 61 entries, 0m to 60m, so a position is the minute count itself.
        for (int i = 0; i < 61; i++) {
            listM.add(i + "m");
        }
        ArrayAdapter<String> adapterM = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listM);
        adapterM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerM.setAdapter(adapterM);
        spinnerM.setSelection(min);
        final LinearLayout timeLayout = new LinearLayout(this);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        timeLayout.setGravity(Gravity.CENTER);
        timeLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        timeLayout.addView(spinnerH);
        timeLayout.addView(spinnerM);
        linearLayout.addView(timeLayout);

        spinnerType = new Spinner(this);
        spinnerType.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        spinnerType.setGravity(Gravity.CENTER_HORIZONTAL);
        List<String> listType = new ArrayList<>();
        listType.add(getString(R.string.type_alarm));
        listType.add(getString(R.string.type_timer));
        ArrayAdapter<String> adapterT = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listType);
        adapterT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapterT);
        // The stored type code is used directly as the spinner position, which relies on Alarm
        // being entry 0 and Timer entry 1.
        spinnerType.setSelection(cursor.getInt(QuickAlarmsDatabase.TYPE_INDEX));
        linearLayout.addView(spinnerType);

        linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        sv.addView(linearLayout);
        adb.setView(sv);

        adb.setPositiveButton(R.string.settings_ok, (dialogInterface, i) -> {
            int spinTimeH = spinnerH.getSelectedItemPosition();
            int spinTimeM = spinnerM.getSelectedItemPosition();
            // Rebuilds milliseconds from the positions, for example 1h and 30m gives 3,600,000 +
            // 1,800,000 = 5,400,000; the largest choice, 24h 60m, is 90,000,000, which still fits
            // in int arithmetic.
            long time = spinTimeH * 60 * 60 * 1000 + spinTimeM * 60 * 1000;

            String name = editText.getText().toString();
            // The type is saved as the spinner position, matching the QUICK_ALARM_TYPE constants.
            QuickAlarmsDatabase.updateQuickAlarm(id, time, name, spinnerType.getSelectedItemPosition());
            // Re-reads the database so the edited row shows its new values and mListIds matches
            // the new cursor order.
            setLayout();

        });
        adb.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {});
        adb.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen; true is returned for every item, so no
        // selection is passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

}
