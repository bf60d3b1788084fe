/*
 * Shows the alarm defaults as a list of label and value rows and lets the user edit each one.
 * setLayout builds the rows from DataModel, AlarmPuzzles and shared preferences. A row tap opens a
 * dialog from openSettingsDialog, shows the AlarmSoundFragment picker, or flips the
 * delete-confirmation flag. Dialog editors write the pending choice into the static settingValue,
 * and the OK button passes it to setSetting, which parses and stores it before setLayout rebuilds
 * the list. The ringtone path instead needs onChoosen to record a URI before onSaved stores it.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.adapter.RadiobuttonAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmPuzzles;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.ui.dialogs.AlarmSoundFragment;
import se.evnotor.jp.alarmclock.ui.dialogs.LocalSoundFragment;

import timber.log.Timber;

/**
 * Acts as listener for both ringtone dialogs: LocalSoundFragment reports a pick through onChoosen,
 * and AlarmSoundFragment reports the save decision through onSaved.
 */
public class AlarmSettingsActivity extends AppCompatActivity implements LocalSoundFragment.OnChoosenListener,
        AlarmSoundFragment.OnSaveListener {

    /**
     * Keys select which setting openSettingsDialog, getDialogTitle, setDialogContent and
     * setSetting work on; they are matched by string switch, so the handled ones must keep
     * distinct values.
     */
    public static final String KEY_SNOOZE_DURATION = "snooze_duration";
    public static final String KEY_ASCENDING_VOLUME = "ascending_volume";
    public static final String KEY_VIBRATE_MODE = "vibrate_mode";
    public static final String KEY_ALARM_DURATION = "alarm_duration";
    public static final String KEY_ALARM_DEFAULT_RINGTONE = "alarm_default_ringtone";
    public static final String KEY_DEFAULT_PUZZLE = "default_puzzle";
    public static final String KEY_MQTT_TOPIC = "mqtt_default_topic";
    public static final String KEY_MQTT_MSG = "mqtt_default_msg";
    public static final String KEY_DEFAULT_MQTT_EVENTS = "mqtt_default_alarm_events";
    public static final String KEY_MQTT_ACTIVATED_TOPIC = "mqtt_default_activated_topic";
    public static final String KEY_MQTT_ACTIVATED_MSG = "mqtt_default_activated_msg";
    public static final String KEY_MQTT_DEACTIVATED_TOPIC = "mqtt_default_deactivated_topic";
    public static final String KEY_MQTT_DEACTIVATED_MSG = "mqtt_default_deactivated_msg";
    public static final String KEY_MQTT_START_TOPIC = "mqtt_default_start_topic";
    public static final String KEY_MQTT_START_MSG = "mqtt_default_start_msg";
    public static final String KEY_MQTT_SNOOZE_TOPIC = "mqtt_default_snooze_topic";
    public static final String KEY_MQTT_SNOOZE_MSG = "mqtt_default_snooze_msg";
    public static final String KEY_MQTT_BEFORE_TOPIC = "mqtt_default_before_topic";
    public static final String KEY_MQTT_BEFORE_MSG = "mqtt_default_before_msg";
    public static final String KEY_MQTT_BEFORE_MINUTES = "mqtt_default_before_minutes";
    public static final String KEY_MQTT_AFTER_TOPIC = "mqtt_default_after_topic";
    public static final String KEY_MQTT_AFTER_MSG = "mqtt_default_after_msg";
    public static final String KEY_MQTT_AFTER_MINUTES = "mqtt_default_after_minutes";
    public static final String KEY_MQTT_AFTER_SNOOZE_TOPIC = "mqtt_default_after_snooze_topic";
    public static final String KEY_MQTT_AFTER_SNOOZE_MSG = "mqtt_default_after_snooze_msg";
    public static final String KEY_MQTT_AFTER_SNOOZE_MINUTES = "mqtt_default_after_snooze_minutes";
    /**
     * Builder for the dialog being assembled; openSettingsDialog replaces it on every call.
     */
    static AlertDialog.Builder alertDialog;
    /**
     * Pending value of the open dialog, shared by every editor because it is static: each editor
     * seeds it with the stored value and overwrites it on each edit or selection, and the OK
     * handler reads whatever it holds at that moment.
     */
    private static String settingValue;
    RecyclerView mRecyclerView;
    CustomListCreator mCustomListCreator;
    /**
     * Container that each setDialogContent branch adds its editor to; a new one is made per
     * dialog, so it must exist before setDialogContent runs.
     */
    private LinearLayout alertDialogLayout;
    /**
     * Last URI reported by onChoosen; it is never cleared, so a later save without a new pick
     * stores this same value again.
     */
    private String mChoosenRingtoneUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_alarm_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
        }
        setLayout();
    }

    /**
     * Rebuilds the whole list from the stored values and runs again after every save, so the shown
     * values match what was persisted. The click handler maps positions 0 to 6 to settings by
     * index, so adding or reordering rows means changing that switch too.
     */
    private void setLayout() {
        mRecyclerView = findViewById(R.id.alarm_settings_recyclerview);
        ArrayList<String[]> settingsList = new ArrayList<>();
        // Numeric rows join the value and a unit, e.g. a snooze length of 5 shows as 5, a space,
        // then the localized minutes word.
        settingsList.add(new String[]{getString(R.string.snooze_length),
                DataModel.getDataModel().getSnoozeLength() + " " + getResources().getString(R.string.minutes)});
        settingsList.add(new String[]{getString(R.string.alarm_fade_soundlevel_time),
                DataModel.getDataModel().getAscendingVolume() + " " + getResources().getString(R.string.seconds)});
        settingsList.add(new String[]{getString(R.string.alert_title_alarm_duration),
                DataModel.getDataModel().getAlarmDuration() + " " + getResources().getString(R.string.minutes)});
        settingsList.add(CustomListCreator.createStringArray(getString(R.string.vibration), getDefaultVibrationTitle()));
        settingsList.add(CustomListCreator.createStringArray(getString(R.string.default_ringtone), DataModel.getDataModel().getDefaultRingtoneTitle()));
        settingsList.add(CustomListCreator.createStringArray(getString(R.string.alarm_puzzle_title), AlarmPuzzles
                .getDefaultPuzzleTitle()));

        // The row text is chosen from the stored confirm-before-delete flag, read as false when
        // nothing is stored.
        settingsList.add(CustomListCreator.createStringArray(getString(R.string.alarm_settings_confirm_delete),
                getString(
                        DataModel.getDataModel().getPreferences().getBoolean(
                                "se.evnotor.jp.alarmclock.CONFIRM_BEFORE_DELETE_ALARM_PREF", false) ? R.string.no : R.string.yes)));

        mCustomListCreator = CustomListCreator.getInstance(this, mRecyclerView, settingsList,
                (View v, int pos) -> {
                    switch (pos) {
                        case 0: openSettingsDialog(KEY_SNOOZE_DURATION);
                            break;
                        case 1: openSettingsDialog(KEY_ASCENDING_VOLUME);
                            break;
                        case 2: openSettingsDialog(KEY_ALARM_DURATION);
                            break;
                        case 3: openSettingsDialog(KEY_VIBRATE_MODE);
                            break;
                        // The ringtone row skips openSettingsDialog and opens the picker dialog
                        // directly; its result comes back through onChoosen and onSaved.
                        case 4: showRingtonesList();
                            break;
                        case 5: openSettingsDialog(KEY_DEFAULT_PUZZLE);
                            break;
                        case 6:
                            // Flips the stored flag in place without a dialog, then rebuilds so
                            // the row text follows the new value.
                            DataModel.getDataModel().getPreferences().setBoolean("se.evnotor.jp.alarmclock.CONFIRM_BEFORE_DELETE_ALARM_PREF",
                                    !DataModel.getDataModel().getPreferences().getBoolean("se.evnotor.jp.alarmclock.CONFIRM_BEFORE_DELETE_ALARM_PREF", false));
                            setLayout();
                            break;
                        default: break;
                    }
                }
        );
    }

    /**
     * Builds and shows a new dialog for one key, with the title from getDialogTitle and the body
     * from setDialogContent, wrapped in a ScrollView so long lists fit. setDialogContent seeds
     * settingValue before the OK button can fire; OK stores that value, while Cancel closes the
     * dialog and stores nothing.
     */
    private void openSettingsDialog(final String key) {
        alertDialog = new AlertDialog.Builder(this);
        alertDialogLayout = new LinearLayout(this);
        alertDialog.setTitle(getDialogTitle(key));
        alertDialogLayout.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // These padding values are pixels, not density-independent units, so the visible inset
        // depends on screen density.
        alertDialogLayout.setPadding(100, 50, 100, 0);
        setDialogContent(key);
        // Set Positive button/action
        alertDialog.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
            // Save the chosen value and refresh the list
            setSetting(key, settingValue);
            setLayout();
        });

        // Set Negative button/action
        alertDialog.setNegativeButton(R.string.settings_cancel, (dialog, which) -> {
            // Do nothing
        });

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.addView(alertDialogLayout);

        alertDialog.setView(scrollView);
        alertDialog.show();
    }

    /**
     * Returns null for any key other than the six handled here.
     */
    private String getDialogTitle(final String key) {
        switch (key) {
            case KEY_SNOOZE_DURATION: return getResources().getString(R.string.alert_title_snooze_duration);
            case KEY_ASCENDING_VOLUME: return getString(R.string.alarm_fade_soundlevel_time);
            case KEY_VIBRATE_MODE: return getString(R.string.vibration);
            case KEY_ALARM_DURATION: return getResources().getString(R.string.alert_title_alarm_duration);
            case KEY_ALARM_DEFAULT_RINGTONE: return getResources().getString(R.string.alert_title_default_ringtone);
            case KEY_DEFAULT_PUZZLE: return getString(R.string.alarm_puzzle_title);
            default: return null;
        }
    }

    /**
     * Each numeric branch creates a digits-only EditText holding the stored value, seeds
     * settingValue with the same text, puts the cursor at the end and updates settingValue after
     * every edit. The list branches hand off to the show helpers. A key with no case adds nothing,
     * which leaves the dialog body empty.
     */
    private void setDialogContent(final String key) {
        switch (key) {
            case KEY_SNOOZE_DURATION: {
                final EditText editSnoozeDuration = new EditText(this);
                // The assignment inside setText seeds settingValue, so pressing OK without typing
                // stores the unchanged value again.
                editSnoozeDuration.setText(settingValue = String.valueOf(DataModel.getDataModel().getSnoozeLength()));
                editSnoozeDuration.setInputType(InputType.TYPE_CLASS_NUMBER);
                editSnoozeDuration.setSelection(editSnoozeDuration.getText().length());
                editSnoozeDuration.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                editSnoozeDuration.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Copies the whole text after each change, so clearing the field leaves an
                        // empty string, which setSetting turns into 1.
                        settingValue = editSnoozeDuration.getText().toString();
                    }
                });
                alertDialogLayout.addView(editSnoozeDuration);
                break;
            }
            case KEY_ASCENDING_VOLUME: {
                final EditText editAscendingVolume = new EditText(this);
                editAscendingVolume.setText(settingValue = String.valueOf(DataModel.getDataModel().getAscendingVolume()));
                editAscendingVolume.setInputType(InputType.TYPE_CLASS_NUMBER);
                editAscendingVolume.setSelection(editAscendingVolume.getText().length());
                editAscendingVolume.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                editAscendingVolume.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An emptied field leaves an empty string here, which setSetting turns
                        // into 0 for this setting.
                        settingValue = editAscendingVolume.getText().toString();
                    }
                });
                alertDialogLayout.addView(editAscendingVolume);
                break;
            }
            case KEY_VIBRATE_MODE: {
                showVibrateList();
                break;
            }
            case KEY_ALARM_DURATION: {
                final EditText editAlarmDuration = new EditText(this);
                editAlarmDuration.setText(settingValue = String.valueOf(DataModel.getDataModel().getAlarmDuration()));
                editAlarmDuration.setInputType(InputType.TYPE_CLASS_NUMBER);
                editAlarmDuration.setSelection(editAlarmDuration.getText().length());
                editAlarmDuration.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                editAlarmDuration.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        settingValue = editAlarmDuration.getText().toString();
                    }
                });
                alertDialogLayout.addView(editAlarmDuration);
                break;
            }
            case KEY_ALARM_DEFAULT_RINGTONE: {
                showRingtonesList();
                break;
            }
            case KEY_DEFAULT_PUZZLE: {
                showPuzzleList();
                break;
            }
        }
    }

    /**
     * Builds a radio list of three vibration modes; their positions 0, 1 and 2 are the numbers
     * setDefaultVibration stores and getDefaultVibrationTitle maps back to labels.
     */
    private void showVibrateList() {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        ArrayList<String> vibrationTitles = new ArrayList<>();
        vibrationTitles.add(getString(R.string.no_vibrate));
        vibrationTitles.add(getString(R.string.vibrate));
        vibrationTitles.add(getString(R.string.vibrate_delayed));

        RadiobuttonAdapter radiobuttonAdapter = new RadiobuttonAdapter(this, vibrationTitles,
                getDefaultVibration() + 1);
        // Start from the current value so OK without a selection keeps it
        settingValue = String.valueOf(getDefaultVibration());

        recyclerView.setAdapter(radiobuttonAdapter);
        radiobuttonAdapter.setOnSelectedItemListener(
                (view, position) -> {
                    Timber.d("Vibration selected: %s", position);
                    // The chosen position becomes the pending value, e.g. picking the third row
                    // stores 2 when OK is pressed.
                    settingValue = String.valueOf(position);
                }
        );
        alertDialogLayout.addView(recyclerView);
    }

    /**
     * Shows the AlarmSoundFragment dialog with the current default ringtone title and URI. A
     * back-stack pop is requested first; popBackStack is asynchronous, so it runs after this
     * method returns.
     */
    private void showRingtonesList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        AlarmSoundFragment alarmSoundFragment = AlarmSoundFragment.newInstance(
                DataModel.getDataModel().getDefaultRingtoneTitle(),
                DataModel.getDataModel().getDefaultRingtone());
        alarmSoundFragment.show(fragmentManager, null);
    }

    /**
     * Stores only when the dialog reports a save and a URI has been chosen, so onChoosen must run
     * first; otherwise nothing is stored, or an earlier pick is stored again.
     */
    @Override
    public void onSaved(boolean saved) {
        if (saved && mChoosenRingtoneUri != null) {
            Timber.d("Save choosen uri");
            setSetting(KEY_ALARM_DEFAULT_RINGTONE, mChoosenRingtoneUri);
            setLayout();
        }
    }

    @Override
    public void onChoosen(String uri, String title) {
        Timber.d("Choosen uri: %s", uri);
        // A null URI is kept as the string silent, so picking no sound still leaves a value that
        // onSaved will store.
        mChoosenRingtoneUri = uri != null ? uri : "silent";
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Sound settings closed, show the ringtone list again
        if (requestCode == 0) {
            Timber.i("Sound settings closed");
            showRingtonesList();
        }
    }

    /**
     * Uses the same radio-list pattern as showVibrateList with four puzzle choices; the chosen
     * position is the number later passed to AlarmPuzzles.setDefaultPuzzle.
     */
    private void showPuzzleList() {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        ArrayList<String> puzzleTitles = new ArrayList<>();
        puzzleTitles.add(getString(R.string.puzzle_none_title));
        puzzleTitles.add(getString(R.string.puzzle_math_title));
        puzzleTitles.add(getString(R.string.puzzle_text_title));
        puzzleTitles.add(getString(R.string.puzzle_mqtt_title));
        RadiobuttonAdapter puzzleAdapter = new RadiobuttonAdapter(this, puzzleTitles,
                AlarmPuzzles.getDefaultPuzzle() + 1);
        // Start from the current value so OK without a selection keeps it
        settingValue = String.valueOf(AlarmPuzzles.getDefaultPuzzle());
        recyclerView.setAdapter(puzzleAdapter);
        puzzleAdapter.setOnSelectedItemListener((view, position) -> settingValue = String.valueOf(position));
        alertDialogLayout.addView(recyclerView);
    }

    /**
     * Sends the pending string to the setter for its key. Null or empty numeric input becomes a
     * fallback before parsing: 1 for snooze and alarm duration, 0 for ascending volume. Vibration
     * and puzzle values are parsed without that guard, so they rely on the list helpers having
     * seeded settingValue with a number.
     */
    private void setSetting(final String key, final String value) {
        switch (key) {
            case KEY_SNOOZE_DURATION: {
                setSnoozeLength(value == null || value.equals("") ? "1" : value);
                break;
            }
            case KEY_ASCENDING_VOLUME: {
                setAscendingVolume(value == null || value.equals("") ? "0" : value);
                break;
            }
            case KEY_VIBRATE_MODE: {
                setDefaultVibration(Integer.parseInt(value));
                break;
            }
            case KEY_ALARM_DURATION: {
                setAlarmLength(value == null || value.equals("") ? "1" : value);
                break;
            }
            case KEY_ALARM_DEFAULT_RINGTONE: {
                setDefaultRingtone(value);
                break;
            }
            case KEY_DEFAULT_PUZZLE: {
                setDefaultPuzzle(value);
                break;
            }
        }
    }

    /**
     * Parses and stores the alarm duration; text that is not an int, such as 3000000000 which
     * overflows int, returns early and keeps the stored duration.
     */
    private void setAlarmLength(String value) {
        int alarmLength = 1;
        try {
            alarmLength = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return;
        }
        DataModel.getDataModel().setAlarmLength(alarmLength);
    }

    /**
     * Same rule for snooze length: a parse failure keeps the stored value.
     */
    private void setSnoozeLength(String value) {
        int snoozeLength = 1;
        try {
            snoozeLength = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return;
        }
        DataModel.getDataModel().setSnoozeLength(snoozeLength);
    }

    /**
     * Passes the URI string, which may be the literal silent, straight to DataModel.
     */
    private void setDefaultRingtone(String value) {
        Timber.d("Save: %s", value);
        DataModel.getDataModel().setDefaultRingtone(value);
    }

    /**
     * Same parsing rule as setAlarmLength: on parse failure the stored ascending volume is kept.
     */
    private void setAscendingVolume(String value) {
        int ascendingVolume = 0;
        try {
            ascendingVolume = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return;
        }
        DataModel.getDataModel().setAscendingVolume(ascendingVolume);
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-numeric input, and nothing here catches
     * it.
     */
    private void setDefaultPuzzle(String value) {
        AlarmPuzzles.setDefaultPuzzle(Integer.parseInt(value));
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so the
     * setLayout call right after OK already reads the new mode.
     */
    private void setDefaultVibration(int choice) {
        Preferences.sSharedPreferences.edit().putInt("se.evnotor.jp.alarmclock.DEFAULT_VIBRATE", choice).apply();
    }

    /**
     * Returns 1 when nothing is stored yet, so the plain vibrate entry is the initial mode.
     */
    public static int getDefaultVibration() {
        return Preferences.sSharedPreferences.getInt("se.evnotor.jp.alarmclock.DEFAULT_VIBRATE", 1);
    }

    /**
     * Maps the stored mode to its label; any value outside 0 to 2 shows the same label as mode 1.
     */
    private String getDefaultVibrationTitle() {
        switch (getDefaultVibration()) {
            case 0: return getString(R.string.no_vibrate);
            case 1: return getString(R.string.vibrate);
            case 2: return getString(R.string.vibrate_delayed);
            default: return getString(R.string.vibrate);
        }
    }

    /**
     * Returns true for every item, so this activity consumes all menu selections; only the home
     * button closes it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
