/*
 * Screen for creating or editing one alarm, with every edit held in an AlarmValuesHolder until a
 * menu action commits it. The holder is restored from saved state or built from the "alarm_id"
 * intent extra. Id 0 is treated as a new alarm: it gets defaults and the time picker opens at
 * once, and confirming that picker calls AlarmHandler.createNewAlarm and attaches default MQTT
 * events. Widgets and dialogs write straight into the holder, while setSettings and
 * setMqttSettings rebuild the settings list and the MQTT event list from it. Sound and event
 * dialog fragments report back through the listener interfaces this class implements.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.MqttData;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Repeat;
import se.evnotor.jp.alarmclock.WeekDays;
import se.evnotor.jp.alarmclock.adapter.AddAlarmSettingsAdapter;
import se.evnotor.jp.alarmclock.adapter.AlarmEventsAdapter;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.adapter.RadiobuttonAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmPuzzles;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.ui.dialogs.AddAlarmEventFragment;
import se.evnotor.jp.alarmclock.ui.dialogs.AlarmSoundFragment;
import se.evnotor.jp.alarmclock.ui.dialogs.LocalSoundFragment;
import se.evnotor.jp.alarmclock.ui.dialogs.SpotifySoundFragment;

import timber.log.Timber;

/**
 * Implements callbacks for the local and Spotify sound pickers (onChoosen), the sound dialog
 * (onSaved), the event dialog (onUpdate) and taps on event rows (onItemClick).
 */
public class NewAddAlarmActivity extends AppCompatActivity implements LocalSoundFragment.OnChoosenListener,
    SpotifySoundFragment.OnChoosenListener, AlarmSoundFragment.OnSaveListener,
    AddAlarmEventFragment.OnUpdateListener, AlarmEventsAdapter.ItemClickListener {

  RecyclerView mSettingsRecyclerView;
  AddAlarmSettingsAdapter mAlarmSettingsAdapter;
  TextView mAlarmTimeView;
  /**
   * Set to false in onCreate when an existing alarm id is opened and never reset afterwards. While
   * true, cancelling the time picker closes the screen and the dismiss menu item deletes the
   * alarm.
   */
  boolean mIsStartup = true;
  LinearLayout mAdvancedFunctionsContainer;
  RecyclerView mEventsRecyclerView;
  TextView mAlarmIdTextView;
  ImageButton mButtonExpand, mButtonCollapse;
  private SeekBar mVolumeSeekbar;
  private CheckBox mFadeSoundCheckBox;
  private CheckBox mSkipHolidayCheckBox;
  private CheckBox mAutoDismissCheckbox;
  AlarmEventsAdapter mAlarmEventsAdapter;
  private AlarmValuesHolder mAlarmValuesHolder;
  private ArrayList<AlarmMqttEventHandler> mEventsList;
  /**
   * The pending ringtone choice. onChoosen fills it, and it reaches the holder only when
   * onSaved(true) arrives.
   */
  private String mChoosenUri;
  private String mChoosenUriTitle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme has to be applied before setContentView inflates the layout, or the views will not
    // pick it up.
    if (DataModel.getDataModel().getDefaultTheme() == R.style.Theme_AppTheme_Main) {
      setTheme(R.style.Theme_AppTheme_AddAlarm);
    } else {
      setTheme(R.style.Theme_AppTheme_AddAlarm_Light);
    }
    setContentView(R.layout.activity_add_alarm);

    // getActionBar can return null, so the elevation is only changed when a bar exists.
    if (getActionBar() != null) {
      getActionBar().setElevation(0);
    }

    mAlarmTimeView = findViewById(R.id.alarm_time_tv);
    mVolumeSeekbar = findViewById(R.id.alarm_volume_seekbar);
    mFadeSoundCheckBox = findViewById(R.id.alarm_skip_fade_checkbox);
    mSkipHolidayCheckBox = findViewById(R.id.skip_holidays_checkbox);
    mAutoDismissCheckbox = findViewById(R.id.auto_dismiss_checkbox);
    mAlarmIdTextView = findViewById(R.id.add_alarm_id);

    // On recreation, for example after rotation, the parcelled holder keeps unsaved edits.
    // Otherwise the holder is built from the intent's id, which defaults to 0 when the extra is
    // missing.
    if (savedInstanceState != null && savedInstanceState.getParcelable("ALARM_VALUES_HOLDER") != null) {
      mAlarmValuesHolder = savedInstanceState.getParcelable("ALARM_VALUES_HOLDER");
    } else {
      Intent callingIntent = getIntent();
      mAlarmValuesHolder = new AlarmValuesHolder(callingIntent.getIntExtra("alarm_id", 0));
    }

    // For a new alarm the pending ringtone is seeded from the defaults, so an onSaved(true) that
    // arrives without any onChoosen copies those defaults back rather than nulls.
    if (mAlarmValuesHolder.getAlarmId() == 0) {
      mAlarmValuesHolder.setAllDefault();
      mChoosenUri = mAlarmValuesHolder.getAlarmRingtone();
      mChoosenUriTitle = mAlarmValuesHolder.getAlarmRingtoneTitle();
      openNewAlarmTime();
    } else {
      mIsStartup = false;
    }

    mAlarmTimeView.setText(DateFormat.longToHHmm(mAlarmValuesHolder.getAlarmTime()));
    mSkipHolidayCheckBox.setChecked(mAlarmValuesHolder.isSkipHolidays());

    updateAlarmIdText();

    // Order matters here. setListeners loads holder values into widgets before attaching
    // listeners, so that first load does not write back. weekdayButtons builds the day boxes from
    // the repeat string, and findCheckedWeekdays then rebuilds that string from the boxes.
    setListeners();
    weekdayButtons();
    findCheckedWeekdays();

    // The expand and collapse buttons are looked up here, and the toggle methods that use them run
    // only later, on clicks.
    mButtonExpand = findViewById(R.id.buttonExpand);
    mButtonCollapse = findViewById(R.id.buttonCollapse);
    mAdvancedFunctionsContainer = findViewById(R.id.advancedFunctionsContainer);
    setSettings();
    setMqttSettings();
  }

  @Override
  public void onChoosen(String choosenUri, String ringtoneTitle) {
    Timber.d("Choosen uri: %s", choosenUri);
    // A null URI is stored as the literal "silent", so the holder never receives a null ringtone
    // from this path.
    this.mChoosenUri = choosenUri != null ? choosenUri : "silent";
    this.mChoosenUriTitle = ringtoneTitle;
  }

  @Override
  public void onSaved(boolean isSaved) {
    Timber.d("Save choosen uri %s", mChoosenUri);
    // Only when isSaved is true is the pending choice copied into the holder and the list
    // refreshed. Otherwise the holder keeps its previous ringtone.
    if (isSaved) {
      // The list is rebuilt afterwards so the ringtone row shows the new title.
      mAlarmValuesHolder.setAlarmRingtone(mChoosenUri);
      mAlarmValuesHolder.setAlarmRingtoneTitle(mChoosenUriTitle);
      setSettings();
    }
  }

  @Override
  public void onUpdate(boolean hasChanged) {
    // The event list is reloaded from the database only when the dialog reports a change.
    if (hasChanged) {
      setMqttSettings();
    }
  }

  /**
   * Reached only from the time picker's OK while the id is still 0. The id label and the MQTT list
   * are refreshed afterwards so they read the holder as createNewAlarm left it.
   */
  private void addStartupAlarm() {
    AlarmHandler.createNewAlarm(this, mAlarmValuesHolder);
    MqttSettingsHandler.addDefaultEventsToAlarm(mAlarmValuesHolder);
    updateAlarmIdText();
    setMqttSettings();
  }

  private void setListeners() {
    LinearLayout alarmTimeItem = findViewById(R.id.alarm_open_time);
    alarmTimeItem.setOnClickListener(v -> {
      openNewAlarmTime();
    });

    final Button deleteButton = findViewById(R.id.button_delete_alarm);
    deleteButton.setOnClickListener(v -> {
      deleteAlarm();
    });

    EditText titleEdit = findViewById(R.id.alarm_title_edit);
    titleEdit.setText(mAlarmValuesHolder.getAlarmTitle());
    // The title is written on every text change rather than at save time, so the holder is always
    // current when it is parcelled or saved.
    titleEdit.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        mAlarmValuesHolder.setAlarmTitle(s.toString());
      }

    });

    // Volume -1 means no stored value, and the slider then starts at the alarm stream's current
    // level as a percentage. For example, current 5 of max 7 gives 5/7*100 = 71.43, which
    // truncates to 71. The float cast comes before the division, so integer division cannot round
    // the result to 0.
    if (mAlarmValuesHolder.getVolume() == -1) {
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      float percent = (float) currentVolume / maxVolume * 100f;
      int currentVolumePercent = (int) percent;
      mVolumeSeekbar.setProgress(currentVolumePercent);
    } else {
      mVolumeSeekbar.setProgress(mAlarmValuesHolder.getVolume());
    }
    // Every progress change, including programmatic ones such as the one in saveAlarm, is written
    // into the holder.
    mVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mAlarmValuesHolder.setVolume(progress);
      }
    });

    // The box is the inverse of skip-fade: checked means fading is on, so a checked box stores
    // skipFade = false.
    mFadeSoundCheckBox.setChecked(!mAlarmValuesHolder.isSkipFade());
    mFadeSoundCheckBox.setOnClickListener(v -> {
      boolean isChecked = ((CheckBox) v).isChecked();
      mAlarmValuesHolder.setSkipFade(!isChecked);
    });

    // Auto-dismiss is kept as an int flag, where 1 means on and 0 means off.
    mAutoDismissCheckbox.setChecked(mAlarmValuesHolder.getAlarmAutoDismiss() == 1);
    mAutoDismissCheckbox.setOnClickListener(v -> {
      boolean isChecked = ((CheckBox) v).isChecked();
      if (isChecked) {
        mAlarmValuesHolder.setAlarmAutoDismiss(1);
      } else {
        mAlarmValuesHolder.setAlarmAutoDismiss(0);
      }
    });

    Button addEventButton = findViewById(R.id.add_alarm_add_event);
    addEventButton.setOnClickListener(v -> {
      showAddEventDialog();
    });

    // Checking the box with no active holidays shows a toast and unchecks it. That
    // setChecked(false) fires this listener again, and the else branch then stores false, so the
    // holder ends up false either way.
    mSkipHolidayCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
      if (compoundButton.isChecked() && !HolidayModel.hasAnyActiveHolidays()) {
        Toast.makeText(this, R.string.no_active_holidays, Toast.LENGTH_SHORT).show();
        compoundButton.setChecked(false);
        mAlarmValuesHolder.setSkipHolidays(false);
      } else {
        mAlarmValuesHolder.setSkipHolidays(compoundButton.isChecked());
      }
    });
  }

  /**
   * For an existing alarm the picker is prefilled from the stored time. For a new one it keeps the
   * TimePicker's own default.
   */
  private void openNewAlarmTime() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    TimePicker dialogTimePicker = new TimePicker(this);
    dialogTimePicker.setIs24HourView(DateFormat.is24HourFormat());
    if (mAlarmValuesHolder.getAlarmId() != 0) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(mAlarmValuesHolder.getAlarmTime());
      dialogTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
      dialogTimePicker.setMinute(calendar.get(Calendar.MINUTE));
    }

    layout.addView(dialogTimePicker);

    builder.setView(layout);

    builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
      // The calendar starts at the current instant, so the date stays today and the seconds and
      // milliseconds are left over from now.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, dialogTimePicker.getHour());
      calendar.set(Calendar.MINUTE, dialogTimePicker.getMinute());
      long dialogTime = calendar.getTimeInMillis();
      // Drops the leftover seconds and milliseconds by removing the remainder modulo 60000. For
      // example, a value ending in 42.123 s loses 42123 ms and lands on the whole minute.
      dialogTime = dialogTime - (dialogTime % 60000);
      mAlarmValuesHolder.setAlarmTime(dialogTime);
      AlarmUtils.correctTime(mAlarmValuesHolder, false);
      mAlarmTimeView.setText(DateFormat.longToHHmm(mAlarmValuesHolder.getAlarmTime()));
      // The alarm is first created in storage here, after the time is set and corrected, so it is
      // created with the chosen time.
      if (mAlarmValuesHolder.getAlarmId() == 0) {
        addStartupAlarm();
      }
    });
    // For an existing alarm, cancelling only closes the dialog and leaves the stored time
    // unchanged.
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
      if (mIsStartup) {
        finish();
      }
    });

    builder.show();
  }

  private void setSettings(boolean firstRun) {
    mSettingsRecyclerView = findViewById(R.id.add_alarm_settings_recyclerview);
    mAlarmSettingsAdapter = new AddAlarmSettingsAdapter(this);
    if (mAlarmValuesHolder.getAlarmRingtone() == null || mAlarmValuesHolder.getAlarmRingtone().equals("")) {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      mAlarmValuesHolder.setAlarmRingtone(uri.toString());
      Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
      mAlarmValuesHolder.setAlarmRingtoneTitle(ringtone.getTitle(this));
    }
  }

  /**
   * Rebuilds the whole settings list on each call. The list is refreshed after every dialog
   * confirms, by calling this method again.
   */
  private void setSettings() {
    // Add labels according to saved values
    mSettingsRecyclerView = findViewById(R.id.add_alarm_settings_recyclerview);

    // An empty or missing ringtone is replaced by the system default alarm sound, with its title,
    // so the list row always has a title to show.
    if (mAlarmValuesHolder.getAlarmRingtone() == null || mAlarmValuesHolder.getAlarmRingtone().equals("")) {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      mAlarmValuesHolder.setAlarmRingtone(uri.toString());
      Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
      mAlarmValuesHolder.setAlarmRingtoneTitle(ringtone.getTitle(this));
    }

    // Maps the vibration mode: 1 is vibrate, 2 is delayed, and 0 or any other value shows "no
    // vibrate".
    String vibration = getString(R.string.no_vibrate);
    switch (mAlarmValuesHolder.getVibrateMode()) {
      case 1:
        vibration = getString(R.string.vibrate);
        break;
      case 2:
        vibration = getString(R.string.vibrate_delayed);
    }

    // Each row is a String array holding a label, a value and optional extra lines. Row order must
    // match the click switch below: 0 ringtone, 1 vibration, 2 snooze, 3 puzzle.
    ArrayList<String[]> itemArray = new ArrayList<String[]>();
    itemArray.add(new String[]{getString(R.string.ringtone), mAlarmValuesHolder.getAlarmRingtoneTitle()});
    itemArray.add(new String[]{getString(R.string.vibration), vibration});
    itemArray.add(new String[]{getString(R.string.snoozeLength), mAlarmValuesHolder.getAlarmSnoozeLength() + " " + getString(R.string.minutes)});

    // The puzzle row is added only when the MQTT configuration is valid. Without it position 3
    // does not exist, so the puzzle dialog cannot be opened.
    if (MqttSettingsHandler.isConfigValid()) {
      Cursor c = MqttDefaultEventsDatabase.getDefaultType(MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT);
      // Puzzle 3 is the fourth entry in the puzzle dialog, the MQTT one. When a default dismiss
      // event exists, its topic (with the global prefix), QoS and retained flag are shown as extra
      // lines.
      if (mAlarmValuesHolder.getAlarmPuzzle() == 3 && c != null) {
        itemArray.add(new String[]{getString(R.string.alarm_puzzle_title), AlarmPuzzles.getPuzzleTitle(mAlarmValuesHolder.getAlarmPuzzle()),
            "Topic: " + DataModel.getDataModel().getMqttTopicPrefix() + c.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TOPIC_INDEX),
            "QoS: " + c.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_QOS_INDEX) + ", Retained: " + c.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_RETAINED_INDEX)});
      } else {
        itemArray.add(new String[]{getString(R.string.alarm_puzzle_title), AlarmPuzzles.getPuzzleTitle(mAlarmValuesHolder.getAlarmPuzzle())});
      }
    }

    CustomListCreator.getInstance(this, mSettingsRecyclerView, itemArray, (view, position) -> {
      switch (position) {
        case 0: {
          showAlarmSoundsDialog();
          break;
        }
        case 1: {
          showVibrationDialog();
          break;
        }
        case 2: {
          showSnoozeDialog();
          break;
        }
        case 3: {
          showPuzzleDialog();
          break;
        }
      }
    });
  }

  private void showAlarmSoundsDialog() {
    FragmentManager fm = getSupportFragmentManager();
    fm.popBackStack();
    // The current title and URI are passed in so the fragment can show the present choice. Its
    // result comes back through onChoosen and then onSaved.
    DialogFragment dialogFragment = AlarmSoundFragment.newInstance(mAlarmValuesHolder.getAlarmRingtoneTitle(), mAlarmValuesHolder.getAlarmRingtone());
    dialogFragment.show(fm, null);
  }

  private void showVibrationDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.vibration));
    RecyclerView radiobuttonList = new RecyclerView(this);
    radiobuttonList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    ArrayList<String> values = new ArrayList<>();
    values.add(getString(R.string.no_vibrate));
    values.add(getString(R.string.vibrate));
    values.add(getString(R.string.vibrate_delayed));

    // The preselected index is passed one above the 0-based position the listener reports, as the
    // snooze dialog also does. For example, mode 1 preselects 2, and tapping that row reports
    // position 1, which stores mode 1.
    RadiobuttonAdapter rbAdapter = new RadiobuttonAdapter(this, values, mAlarmValuesHolder.getVibrateMode() + 1);
    radiobuttonList.setAdapter(rbAdapter);
    rbAdapter.setOnSelectedItemListener((view, position) -> {
      Timber.d("Vibration selected: %s", position);
      // The selection is written to the holder immediately, before OK is pressed.
      mAlarmValuesHolder.setVibrateMode(position);
    });
    builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
      setSettings();
    });
    // The old mode is captured when the dialog is built so Cancel can undo the immediate writes
    // made by the selection listener.
    int oldMode = mAlarmValuesHolder.getVibrateMode();
    builder.setNegativeButton(R.string.settings_cancel, (dialog, which) -> {
      mAlarmValuesHolder.setVibrateMode(oldMode);
    });
    builder.setView(radiobuttonList);
    builder.show();
  }

  private void showSnoozeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.set_snooze_length));

    RecyclerView radiobuttonList = new RecyclerView(this);
    radiobuttonList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    ArrayList<String> values = new ArrayList<>();

    // Offers 1 to 60 minutes. Position p stores p + 1, so the row at position 9 stores a 10-minute
    // snooze.
    for (int i = 1; i <= 60; i++) {
      values.add(i + " " + getResources().getString(R.string.minutes));
    }

    // Passes the stored length directly as the preselection, which is one above its 0-based
    // position.
    RadiobuttonAdapter rbAdapter = new RadiobuttonAdapter(this, values, mAlarmValuesHolder.getAlarmSnoozeLength());
    radiobuttonList.setAdapter(rbAdapter);
    rbAdapter.setOnSelectedItemListener((view, position) -> {
      mAlarmValuesHolder.setAlarmSnoozeLength(position + 1);
    });
    builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
      setSettings();
    });
    // As in the vibration dialog, Cancel restores the value from when the dialog opened.
    int oldValue = mAlarmValuesHolder.getAlarmSnoozeLength();
    builder.setNegativeButton(R.string.settings_cancel, (dialog, which) -> {
      mAlarmValuesHolder.setAlarmSnoozeLength(oldValue);
    });
    builder.setView(radiobuttonList);
    builder.show();
  }

  private void showPuzzleDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.alarm_puzzle_title));
    LinearLayout puzzleLayout = new LinearLayout(this);
    puzzleLayout.setOrientation(LinearLayout.VERTICAL);

    RecyclerView radiobuttonList = new RecyclerView(this);
    radiobuttonList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    ArrayList<String> values = new ArrayList<>();
    values.add(getString(R.string.puzzle_none_title));
    values.add(getString(R.string.puzzle_math_title));
    values.add(getString(R.string.puzzle_text_title));
    values.add(getString(R.string.puzzle_mqtt_title));

    // Puzzle codes follow list order: 0 none, 1 math, 2 text, 3 MQTT. The MQTT check in
    // setSettings relies on this order.
    RadiobuttonAdapter rbAdapter = new RadiobuttonAdapter(this, values, mAlarmValuesHolder.getAlarmPuzzle() + 1);
    radiobuttonList.setAdapter(rbAdapter);
    rbAdapter.setOnSelectedItemListener((view, position) -> {
      mAlarmValuesHolder.setAlarmPuzzle(position);
    });
    builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
      setSettings();
    });
    int oldValue = mAlarmValuesHolder.getAlarmPuzzle();
    builder.setNegativeButton(R.string.settings_cancel, (dialog, which) -> {
      mAlarmValuesHolder.setAlarmPuzzle(oldValue);
    });

    // An explanatory line about the MQTT puzzle is placed below the choices in the same vertical
    // layout.
    TextView infoText = new TextView(this);
    LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1.0f);
    infoText.setPadding(30, 30, 30, 10);
    infoText.setText(getString(R.string.puzzle_mqtt_info));
    infoText.setLayoutParams(textViewLayout);
    infoText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    infoText.setTypeface(null, Typeface.ITALIC);
    puzzleLayout.addView(radiobuttonList);
    puzzleLayout.addView(infoText);
    builder.setView(puzzleLayout);
    builder.show();
  }

  private void showAddEventDialog() {
    // A fresh event tied to the current holder, flagged as new so the dialog adds it rather than
    // editing.
    showAddEventDialog(true, new AlarmMqttEventHandler(mAlarmValuesHolder));
  }

  private void showAddEventDialog(boolean isNew, AlarmMqttEventHandler event) {
    FragmentManager fm = getSupportFragmentManager();
    fm.popBackStack();
    Timber.d("Event: %s", event.getMqttType());
    DialogFragment addEventDialogFragment = AddAlarmEventFragment.newInstance(isNew, mAlarmValuesHolder, event);
    addEventDialogFragment.show(fm, null);
  }

  /**
   * Without MQTT, only the inactive notice is shown. With MQTT enabled, the event list is reloaded
   * for the current alarm id on every call.
   */
  private void setMqttSettings() {
    LinearLayout advancedInactiveContainer = findViewById(R.id.advancedInactiveContainer);
    LinearLayout advancedActiveContainer = findViewById(R.id.advancedActiveContainer);
    LinearLayout mqttEventsLayout = findViewById(R.id.mqtt_events_layout);

    if (!MqttData.mqttEnabled()) {
      advancedActiveContainer.setVisibility(View.GONE);
      mqttEventsLayout.setVisibility(View.GONE);
      advancedInactiveContainer.setVisibility(View.VISIBLE);
    } else {
      advancedActiveContainer.setVisibility(View.VISIBLE);
      advancedInactiveContainer.setVisibility(View.GONE);
      mqttEventsLayout.setVisibility(View.VISIBLE);

      Cursor mqttCursor = AlarmsMqttSettingsDatabase.getMqttSettingsForAlarm(mAlarmValuesHolder.getAlarmId());
      // A new list and a new adapter are built on each reload. onItemClick indexes this same list,
      // so positions stay in step with the adapter.
      mEventsList = new ArrayList<>();
      if (mqttCursor != null) {
        for (int i = 0; i < mqttCursor.getCount(); i++) {
          mqttCursor.moveToPosition(i);
          // Each event is built from just the row's id, and the handler is given only that id.
          AlarmMqttEventHandler newEvent = new AlarmMqttEventHandler(mqttCursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX));
          mEventsList.add(newEvent);
          Timber.d("Event: %s", newEvent.getTopic());
        }
      }

      // set up the RecyclerView
      mEventsRecyclerView = findViewById(R.id.alarm_mqtt_event_recyclerview);
      mEventsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
      mAlarmEventsAdapter = new AlarmEventsAdapter(this, mEventsList);
      mAlarmEventsAdapter.setClickListener(this);
      mEventsRecyclerView.setAdapter(mAlarmEventsAdapter);
    }
  }

  @Override
  public void onItemClick(View view, int position) {
    // The adapter position is used directly as an index into mEventsList, which works because the
    // adapter was built from that list.
    AlarmMqttEventHandler eventToEdit = mEventsList.get(position);
    Timber.d("Click on: " + position + ". Topic: " + eventToEdit.getTopic());
    showAddEventDialog(false, eventToEdit);
  }

  private void saveAlarm(boolean activate) {
    // With activate false the active flag is left as it was. With activate true an inactive alarm
    // is switched on.
    if (mAlarmValuesHolder.getAlarmActive() != 1 && activate) {
      mAlarmValuesHolder.setAlarmActive(1);
    }

    Timber.d("Ringtone: %s", mAlarmValuesHolder.getAlarmRingtone());

    //Make sure volume is not too low
    if (mVolumeSeekbar.getProgress() > 0 && mVolumeSeekbar.getProgress() < 11) {
      mVolumeSeekbar.setProgress(20);
    }

    //Save volume
    mAlarmValuesHolder.setVolume(mVolumeSeekbar.getProgress());
    Timber.d("Volume saved: %s", mAlarmValuesHolder.getVolume());

    // The time is corrected again at save time, and the stored alarm is then updated from the
    // holder.
    AlarmUtils.correctTime(mAlarmValuesHolder, false);

    AlarmHandler.updateAlarm(this, mAlarmValuesHolder);
  }

  private void weekdayButtons() {
    List<Integer> checkedDays = new ArrayList<Integer>();
    WeekDays weekDays = new WeekDays();

    // The repeat value is a comma-separated list of weekday ints. When it is null, no box starts
    // checked.
    if (mAlarmValuesHolder.getAlarmRepeat() != null) {
      String[] daysStringArray = mAlarmValuesHolder.getAlarmRepeat().split(",");
      checkedDays = Repeat.makeRepeatArrayList(daysStringArray);
    }

    //Create one button per weekday
    GridLayout layout = findViewById(R.id.weekdays_container);
    for (int i = 0; i < WeekDays.WEEKDAYS.length; i++) {
      CheckBox dynamicButton = new CheckBox(this);

      // Removes the tick mark so only the background drawable shows the checked state.
      dynamicButton.setButtonDrawable(null);

      if (checkedDays != null && checkedDays.contains(weekDays.getWeekdayInt(i))) {
        Timber.d("Yes, mark this day!");
        dynamicButton.setChecked(true);
        dynamicButton.setTextColor(Color.WHITE);
      }

      // The weekday int is used as the view id, which is how findCheckedWeekdays reads the day
      // back from each box.
      dynamicButton.setId(weekDays.getWeekdayInt(i));
      dynamicButton.setBackground(getResources().getDrawable(R.drawable.toggle_button_day));
      dynamicButton.setText(weekDays.getWeekdayShort(WeekDays.WEEKDAYS[i]));
      dynamicButton.setTextSize(getResources().getDimension(R.dimen.weekdays_text_size));
      TypedValue typedValue = new TypedValue();
      getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
      dynamicButton.setTextColor(typedValue.data);

      GridLayout.LayoutParams param = new GridLayout.LayoutParams();
      // Each day takes column i with equal weight, so the boxes spread evenly across one row.
      param.columnSpec = GridLayout.spec(i, 1.0F);
      param.setGravity(Gravity.CENTER);
      dynamicButton.setLayoutParams(param);

      // Any toggle recomputes the full repeat string from all of the boxes.
      dynamicButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean checked) {
          findCheckedWeekdays();
        }
      });
      layout.addView(dynamicButton);
    }
  }

  /**
   * Rebuilds the repeat string from checked boxes in child order, ignoring children that are not
   * CheckBoxes. For example, checked ids 2 and 4 give "2,4", and no checked boxes leave it null.
   */
  private void findCheckedWeekdays() {
    ViewGroup layout = findViewById(R.id.weekdays_container);
    List<Integer> checkedDays = new ArrayList<Integer>();
    mAlarmValuesHolder.setAlarmRepeat(null);

    for (int i = 0; i < layout.getChildCount(); i++) {
      View view = layout.getChildAt(i);
      if (view instanceof CheckBox) {
        CheckBox cb = (CheckBox) view;
        int id = cb.getId();
        if (cb.isChecked()) {
          checkedDays.add(id);
        }
      }
    }

    if (checkedDays.size() != 0) {
      mAlarmValuesHolder.setAlarmRepeat(TextUtils.join(",", checkedDays));
    }
    Timber.d("Dagar: %s", mAlarmValuesHolder.getAlarmRepeat());
  }

  public void toggleAdvancedFunctions(View v) {
    // The expand button's visibility serves as the state: gone means the section is currently
    // expanded, so the toggle collapses it.
    if (mButtonExpand.getVisibility() == View.GONE) {
      collapseAdvancedFunctions(v);
    } else {
      expandAdvancedFunctions(v);
    }
  }

  public void expandAdvancedFunctions(View v) {
    mButtonExpand.setVisibility(View.GONE);
    mButtonCollapse.setVisibility(View.VISIBLE);
    mAdvancedFunctionsContainer.setVisibility(View.VISIBLE);
  }

  public void collapseAdvancedFunctions(View v) {
    mButtonCollapse.setVisibility(View.GONE);
    mButtonExpand.setVisibility(View.VISIBLE);
    mAdvancedFunctionsContainer.setVisibility(View.GONE);
  }

  private void updateAlarmIdText() {
    String alarmId = "Alarm ID: " + mAlarmValuesHolder.getAlarmId();
    mAlarmIdTextView.setText(alarmId);
  }

  /**
   * Methods for handling the menu with add, save and dismiss buttons.
   **/

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.add_alarm_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      // Add saves the alarm and activates it, while save leaves the active flag unchanged.
      case R.id.action_add_alarm: {
        Timber.d("Start to save alarm");
        saveAlarm(true);
        backToStart();
        return true;
      }
      case R.id.action_dissmiss_alarm: {
        // mIsStartup is still true for an alarm created on this screen, so dismissing removes it
        // from storage. An alarm that was opened for editing is left untouched.
        if (mIsStartup) {
          AlarmHandler.deleteAlarm(mAlarmValuesHolder);
        }
        backToStart();
        return true;
      }
      case R.id.action_save_alarm: {
        saveAlarm(false);
        backToStart();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs the normal back handling, then finish closes the activity.
   */
  private void backToStart() {
    onBackPressed();
    finish();
  }

  private void deleteAlarm() {
    // Id 0 means nothing has been stored yet, so there is nothing to delete and the screen just
    // closes.
    if (mAlarmValuesHolder.getAlarmId() != 0) {
      AlarmHandler.deleteAlarm(mAlarmValuesHolder);
    }
    backToStart();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The repeat string is synced from the boxes before parcelling so a restored screen gets the
    // current days.
    findCheckedWeekdays();
    outState.putParcelable("ALARM_VALUES_HOLDER", mAlarmValuesHolder);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Exceptions while restoring view state are logged and swallowed. The holder itself is
    // restored separately in onCreate.
    try {
      super.onRestoreInstanceState(savedInstanceState);
    } catch (Exception e) {
      Timber.d(e, "Instance error");
    }
  }


}
