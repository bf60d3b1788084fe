/*
 * Edits the MQTT topic prefix and the default set of alarm events, both held in the `DataModel`
 * singleton. The stored defaults are a comma-separated list of event-type keys. `onCreateView`
 * splits them into `mAlarmDefaultEvents` and builds one checkbox per entry in
 * `AlarmMqttEventHandler.MQTT_EVENT_TYPES`, using the key as the checkbox id. Saving reads the
 * checkboxes back into that list and writes the prefix and the joined list to the model before
 * dismissing.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.data.DataModel;

public class MqttDefaultsDialog extends DialogFragment {
  private static final String TAG = MqttDefaultsDialog.class.getName();

  private TextInputEditText mPrefixInput;
  private LinearLayout mDefaultsContainer;
  private TextView mTitleView;

  private List<String> mAlarmDefaultEvents;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  /**
   * Create UI layout with data from the data model
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_mqtt_defaults, container, false);

    mTitleView = view.findViewById(R.id.dialog_title);
    setTitle(getString(R.string.mqtt_defaults));

    mPrefixInput = view.findViewById(R.id.prefix_input);
    setPrefix(DataModel.getDataModel().getMqttTopicPrefix());

    mDefaultsContainer = view.findViewById(R.id.alarm_default_events_container);

    String defaultAlarmEvents = DataModel.getDataModel().getDefaultAlarmEvents();

    // A missing stored value means no default events are checked.
    if (defaultAlarmEvents == null) {
      mAlarmDefaultEvents = new ArrayList<>();
    } else {
      // Copied into an `ArrayList` because `Arrays.asList` is fixed-size and the list is added to
      // and removed from later.
      mAlarmDefaultEvents = new ArrayList<>(Arrays.asList(defaultAlarmEvents.split(",")));
    }

    createDefaultCheckboxes();

    Button saveBtn = view.findViewById(R.id.dialog_save);
    saveBtn.setOnClickListener(v -> {
      save();
      dismiss();
    });

    Button cancelBtn = view.findViewById(R.id.dialog_cancel);
    cancelBtn.setOnClickListener(v -> dismiss());

    return view;
  }


  @Override
  public void onResume() {
    super.onResume();

    //adjust width
    if (getDialog() == null || getDialog().getWindow() == null) {
      return;
    }
    // `getAttributes` returns `WindowManager.LayoutParams`, which is why the cast back for
    // `setAttributes` holds.
    ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

    getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
  }


  /**
   * UI methods
   */
  public void setTitle(String title) {
    mTitleView.setText(title);
  }

  public void setPrefix(String prefix) {
    mPrefixInput.setText(prefix);
  }


  /**
   * Create checkbox for each event type in defaults dialog
   */
  private void createDefaultCheckboxes() {
    for (Map.Entry<Integer, String> type : AlarmMqttEventHandler.MQTT_EVENT_TYPES.entrySet()) {

      LinearLayout checkboxRow = new LinearLayout(getContext());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      checkboxRow.setLayoutParams(params);
      // Padding values here are pixels.
      checkboxRow.setPadding(0, 15, 0, 15);
      checkboxRow.setGravity(Gravity.START);

      CheckBox checkbox = new CheckBox(getContext());
      checkbox.setId(type.getKey());

      TextView label = new TextView(getContext());
      label.setText(type.getValue());
      label.setLabelFor(type.getKey());
      if (mAlarmDefaultEvents.contains(String.valueOf(type.getKey()))) {
        checkbox.setChecked(true);
        mAlarmDefaultEvents.remove(String.valueOf(type.getKey()));
      }

      checkboxRow.addView(checkbox);
      checkboxRow.addView(label);

      mDefaultsContainer.addView(checkboxRow);
    }
  }


  /**
   * Save all data to model
   */
  private void save() {

    DataModel.getDataModel().setMqttTopicPrefix(mPrefixInput.getText() == null ? "" : mPrefixInput.getText().toString());
    setDefaultEvents();
    DataModel.getDataModel().setDefaultAlarmEvents(TextUtils.join(",", mAlarmDefaultEvents));
  }


  /**
   * Get data from checkboxes into the default events list
   */
  private void setDefaultEvents() {

    for (int i = 0; i < mDefaultsContainer.getChildCount(); i++) {
      View v = mDefaultsContainer.getChildAt(i);
      if (v instanceof LinearLayout) {
        for (int j = 0; j < ((LinearLayout) v).getChildCount(); j++) {
          View setting = ((LinearLayout) v).getChildAt(j);
          if (setting instanceof CheckBox) {
            if (((CheckBox) setting).isChecked()) {
              mAlarmDefaultEvents.add(String.valueOf(setting.getId()));
            } else {
              mAlarmDefaultEvents.remove(String.valueOf(setting.getId()));
            }
          }
        }
      }
    }
  }
}
