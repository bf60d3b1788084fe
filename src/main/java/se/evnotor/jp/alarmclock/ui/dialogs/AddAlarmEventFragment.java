/*
 * Shows a dialog that creates, edits or deletes an MQTT event for an alarm, or edits a stored
 * default event template. The static newInstance methods put the alarm holder, the handler being
 * edited and a second "saved" handler into static fields, so newInstance must run before the
 * dialog is shown. onCreateView builds the views and fills the spinners, and its text watchers and
 * listeners write every edit straight into the current handler. Selection changes call
 * updateCustomPayload, which compares the current type with the saved one to choose saved or
 * default payload and minutes, and setDescription renders a preview. Save runs the checks in
 * saveEvent before notifying the host's OnUpdateListener and dismissing, and onDismiss clears most
 * of the static state.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;

import timber.log.Timber;

public class AddAlarmEventFragment extends AppCompatDialogFragment {

    private static final String TAG = AddAlarmEventFragment.class.getName();

    private Button mDeleteButton;
    private TextInputEditText mTopicEditText;
    private TextInputEditText mPayloadEditText;
    private TextView mDescribeTextView;
    private TextInputEditText mMinutesEditText;
    private TextInputLayout mMinutesLayout;
    private Spinner mQosSpinner;
    /**
     * Static rather than per instance, so all instances share one event's state: newInstance
     * writes these fields, the listeners change them and onDismiss sets them back to null or
     * false.
     */
    private static AlarmMqttEventHandler sAlarmMqttEventHandler;
    private static AlarmValuesHolder sAlarmValuesHolder;
    /**
     * Reference values for the event as it was when the dialog opened; updateCustomPayload and the
     * event spinner compare the current MQTT type against this one to decide whether to restore
     * the saved topic, payload and minutes instead of defaults.
     */
    private static AlarmMqttEventHandler sSavedAlarmMqttEventHandler;
    /**
     * True only while a default event template is edited; it hides the alarm event spinner, sends
     * saves to MqttDefaultEventsDatabase.updateDefault and hides the delete button.
     */
    private static boolean sUpdateDefault = false;
    /**
     * When true, updateCustomPayload always loads default payload and minutes, even if the type
     * equals the saved one.
     */
    private static boolean sAddNew = false;
    // Listener
    private OnUpdateListener mListener;

    /**
     * Implemented by the host context; the save and delete buttons call it with true after a
     * successful change, just before dismissing.
     */
    public interface OnUpdateListener {
        void onUpdate(boolean update);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast happens at attach time, so a host without the interface fails as soon as
            // the dialog is attached, with a message naming the context, rather than later at
            // save.
            mListener = (OnUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUpdateListener");
        }
    }

    /**
     * Entry point for the default-template editor when updateDefault is true; it always passes
     * addNew as true, so updateCustomPayload loads the defaults instead of saved values.
     */
    public static AddAlarmEventFragment newInstance(
            AlarmValuesHolder alarmValuesHolder,
            AlarmMqttEventHandler alarmMqttEventHandler,
            boolean updateDefault) {
        // This overload is the only place that sets sUpdateDefault to a chosen value; the other
        // overload leaves it as it is, and onDismiss resets it to false.
        sUpdateDefault = updateDefault;
        return AddAlarmEventFragment.newInstance(
                true,
                alarmValuesHolder,
                alarmMqttEventHandler);
    }

    public static AddAlarmEventFragment newInstance(
            boolean addNew,
            final AlarmValuesHolder alarmValuesHolder,
            final AlarmMqttEventHandler alarmMqttEventHandler) {
        sAlarmValuesHolder = alarmValuesHolder;
        sAlarmMqttEventHandler = alarmMqttEventHandler;
        sAddNew = addNew;

        // If no ID, new event, check MQTT_TYPE and save default value for that one
        if (sAlarmMqttEventHandler.getEventId() == 0) {
            sAlarmMqttEventHandler.setMqttType(MqttSettingsHandler.ALARMS_MQTT_TYPE_DISMISS);
            sAlarmMqttEventHandler.setTopic(MqttSettingsHandler.getMqttDefaultValues(sAlarmMqttEventHandler.getMqttType()).getTopic());
            sAlarmMqttEventHandler.setPayload(MqttSettingsHandler.getMqttDefaultValues(sAlarmMqttEventHandler.getMqttType()).getPayload());
            // The current event will save the values for the one chosen for new Event
            // To be used for indication if the values should be changed.
            sSavedAlarmMqttEventHandler = sAlarmMqttEventHandler;
        } else {
            // This will save the old values, to be used for indication if new values should be loaded
            sSavedAlarmMqttEventHandler = new AlarmMqttEventHandler(alarmValuesHolder, sAlarmMqttEventHandler.getEventId());
        }
        return new AddAlarmEventFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_new_event, container, false);

        // Fall back to a fresh handler if none was set
        if (sAlarmMqttEventHandler == null) {
            sSavedAlarmMqttEventHandler = sAlarmMqttEventHandler = new AlarmMqttEventHandler(sAlarmValuesHolder);
        }

        mTopicEditText = view.findViewById(R.id.new_event_topic);
        mPayloadEditText = view.findViewById(R.id.add_event_payload);
        mDescribeTextView = view.findViewById(R.id.event_payload_description);
        mMinutesLayout = view.findViewById(R.id.add_event_minutes_layout);
        mMinutesEditText = view.findViewById(R.id.add_event_minutes);
        mQosSpinner = view.findViewById(R.id.spinner_qos);
        mDeleteButton = view.findViewById(R.id.add_event_delete_button);

        // Template mode swaps the event-type spinner for a fixed title taken from
        // MQTT_ALARM_TYPES_MAP, and fills topic and payload directly because no spinner callback
        // will do it.
        if (sUpdateDefault) {
            // Editing a default event
            LinearLayout layout = view.findViewById(R.id.new_event_alarm);
            layout.setVisibility(View.GONE);
            layout = view.findViewById(R.id.new_event_default);
            layout.setVisibility(View.VISIBLE);
            TextView textView =  view.findViewById(R.id.new_event_title);
            textView.setText(MqttSettingsHandler.MQTT_ALARM_TYPES_MAP
                    .get(sAlarmMqttEventHandler.getMqttType()));
            mTopicEditText.setText(sAlarmMqttEventHandler.getTopic());
            updateCustomPayload();
        } else {
            addEventSpinnerValues(view);

        }

        // Dismiss-over-MQTT events have no message value, so the message spinner container is
        // hidden and never filled.
        if (sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT) {
            LinearLayout layout = view.findViewById(R.id.add_event_message_container);
            layout.setVisibility(View.GONE);
        } else {
            addMessageSpinnerValues(view);
        }
        addQosSpinnerValues(view);

        mTopicEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The handler is updated on every keystroke, so the handler, not the field, holds
                // the values that saveEvent checks and the test publish sends.
                sAlarmMqttEventHandler.setTopic(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPayloadEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sAlarmMqttEventHandler.setPayload(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refreshes the JSON preview after each payload change, including changes made by
                // setText in updateCustomPayload.
                setDescription();
            }
        });

        mMinutesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                 // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sAlarmMqttEventHandler.setMinutes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final Button publish = view.findViewById(R.id.dialog_test_mqtt);
        publish.setVisibility(View.VISIBLE);
        publish.setOnClickListener(v -> {
            // Marks the handler as a test before publishing; the current values are sent as they
            // are without any saveEvent checks, and nothing is stored.
            sAlarmMqttEventHandler.setType(MqttPublishHolder.TYPE_TEST);
            MqttSettingsHandler.publishPayload(sAlarmMqttEventHandler);
        });


        final Button save = view.findViewById(R.id.dialog_save);
        save.setOnClickListener(v -> {
            // A failed check keeps the dialog open with the entered values.
            if (!saveEvent()) {
                return;
            }
            // Before-alarm events on a real alarm also need setBeforeAlarmMqtt with the alarm
            // holder; template edits skip this because they belong to no alarm.
            if (sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM
                && !sUpdateDefault) {
                MqttSettingsHandler.setBeforeAlarmMqtt(
                    DataModel
                        .getDataModel()
                        .getContext(),
                    sAlarmValuesHolder);
            }
            mListener.onUpdate(true);
            dismiss();
        });

        final Button cancel = view.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(v -> dismiss());

        TextView title = view.findViewById(R.id.add_event_title);
        // The title switches to the update text when editing a template or a stored event; delete
        // stays visible only for a stored alarm event, since templates and unsaved events (id 0)
        // have nothing to delete.
        if (sUpdateDefault) {
            title.setText(R.string.update_event_dialog_title);
            mDeleteButton.setVisibility(View.GONE);
        } else {
            if (sAlarmMqttEventHandler.getEventId() == 0) {
                mDeleteButton.setVisibility(View.GONE);
            } else {
                title.setText(R.string.update_event_dialog_title);
            }
        }
        mDeleteButton.setOnClickListener(v -> {
            // The saved handler's type is used so that a stored before-alarm event still has its
            // schedule cancelled for this alarm even if the spinner was moved to another type
            // before delete.
            if (sSavedAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM) {
                MqttSettingsHandler.cancelBeforeAlarmMqtt(
                    DataModel.getDataModel().getContext(),
                        sAlarmValuesHolder.getAlarmId());
            }
            // Deletion goes by event id alone; no fields from the form are read.
            MqttSettingsHandler.deleteMqttEvent(sAlarmMqttEventHandler.getEventId());
            mListener.onUpdate(true);
            dismiss();
        });

        mQosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner items are the strings "0", "1" and "2", so parsing the label gives
                // the QoS directly, for example the item "2" sets QoS 2.
                sAlarmMqttEventHandler.setQos(Integer.parseInt(mQosSpinner
                        .getItemAtPosition(position).toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window title feature is requested on the dialog that the superclass creates, before
        // the dialog is returned, so the dialog shows no title bar and the layout's own title
        // TextView is used.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        //safety check
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        // Resize mode shrinks the dialog to fit above the keyboard so the lower fields and buttons
        // stay reachable while typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Add values for the Event spinner to the adapter
     * @param view The view which adapter is to be modified
     */
    private void addEventSpinnerValues(View view) {
        // Construct the data source
        Spinner spinner = view.findViewById(R.id.new_event_title_spinner);

        ArrayList<String> arrayList = new ArrayList<>();

        // A null cursor returns early, leaving this spinner with no adapter and no selection
        // listener.
        Cursor cursor = MqttDefaultEventsDatabase.getAllDefaults();

        if (cursor == null) {
            return;
        }
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            // Timer events and dismiss-over-MQTT are left out, so only alarm event types can be
            // chosen; their labels come from MQTT_ALARM_TYPES_MAP in cursor order.
            if (cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX) != MqttSettingsHandler.TIMER_MQTT_FINISHED
                && cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX) != MqttSettingsHandler.TIMER_MQTT_STARTED
                && cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX) != MqttSettingsHandler.TIMER_MQTT_RESET
                && cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX) != MqttSettingsHandler.TIMER_MQTT_PAUSED
                && cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX) != MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT) {
                arrayList.add(MqttSettingsHandler.MQTT_ALARM_TYPES_MAP.get(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX)));
                Log.i(TAG, "Add ("
                    + cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX) + ")"
                    + MqttSettingsHandler.MQTT_ALARM_TYPES_MAP.get(cursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TYPE_INDEX)));
            }
            cursor.moveToNext();
        }

        Log.i(TAG, "List contains: " + arrayList.toString());
        Log.i(TAG, "List size: " + arrayList.size());

        ArrayAdapter<String> values = new ArrayAdapter<String>(
            DataModel.getDataModel().getContext(),
            R.layout.spinner_list_item, arrayList) {
            // Change the color
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // The text colour is picked on each getView call from DataModel's light-mode flag,
                // black on light and white on dark.
                if (DataModel.getDataModel().isLightMode()) {
                    ((TextView) view).setTextColor(
                            getResources().getColor(android.R.color.black,
                                    null));
                } else {
                    ((TextView) view).setTextColor(
                            getResources().getColor(android.R.color.white,
                                    null));
                }

                return view;
            }
        };

        spinner.setAdapter(values);

        // Set the current value selected
        setSpinnerSelection(spinner, arrayList,
                AlarmMqttEventHandler.MQTT_EVENT_TYPES.get(sAlarmMqttEventHandler.getMqttType()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is turned into an MQTT type with keyAt on MQTT_EVENT_TYPES,
                // so the list order and that map's key order must line up.
                sAlarmMqttEventHandler.setMqttType(AlarmMqttEventHandler.MQTT_EVENT_TYPES.keyAt(position));
                // The topic is first reset to the new type's default, and the edit field then
                // shows either the saved topic, when returning to the type the dialog opened with,
                // or that default; the topic watcher copies the shown text back into the handler.
                String topic = MqttSettingsHandler
                        .getMqttDefaultValues(sAlarmMqttEventHandler.getMqttType()).getTopic();
                sAlarmMqttEventHandler.setTopic(topic);
                if (AlarmMqttEventHandler.MQTT_EVENT_TYPES.keyAt(position)
                        == sSavedAlarmMqttEventHandler.getMqttType()) {
                    mTopicEditText.setText(sSavedAlarmMqttEventHandler.getTopic());
                } else {
                    mTopicEditText.setText(sAlarmMqttEventHandler.getTopic());
                }

                // A type change can alter which payload and minutes fields apply, so they are
                // rebuilt for the new type.
                updateCustomPayload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * Add values for the MESSAGE spinner to the adapter
     * @param view The view which adapter is to be modified
     */
    private void addMessageSpinnerValues(View view) {
        // Construct the data source
        final Spinner spinner = view.findViewById(R.id.new_event_message_spinner);
        final ArrayList<String> arrayList = new ArrayList<>(
                AlarmMqttEventHandler.MQTT_EVENT_VALUES_MAP
                        .values());

        // Message labels are sorted case-insensitively, for example "b" comes before "C";
        // selection and the listener both work by label text, so the sort order does not affect
        // which value is stored.
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String item1, String item2) {
                return item1.compareToIgnoreCase(item2);
            }
        });

        // Create Adapter
        ArrayAdapter<String> values = new ArrayAdapter<String>(
                DataModel.getDataModel().getContext(),
                R.layout.spinner_list_item, arrayList) {
            // Change colour
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (DataModel.getDataModel().isLightMode()) {
                    ((TextView) view).setTextColor(
                            getResources().getColor(android.R.color.black,
                                    null));
                } else {
                    ((TextView) view).setTextColor(
                            getResources().getColor(android.R.color.white,
                                    null));
                }

                return view;
            }
        };

        // Set the values
        spinner.setAdapter(values);

        // Set the current value selected
        setSpinnerSelection(spinner, arrayList, sAlarmMqttEventHandler.getMqttEventValueTypeString());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value type is set from the label text, not the position, and the payload
                // field and preview are then rebuilt to match it.
                sAlarmMqttEventHandler.setMqttEventValueType(spinner.getItemAtPosition(position)
                        .toString());
                updateCustomPayload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * Add values for the QOS spinner to the adapter
     * @param view The view which adapter is to be modified
     */
    private void addQosSpinnerValues(View view) {
        // Construct the data source
        final Spinner spinner = view.findViewById(R.id.spinner_qos);
        final ArrayList<String> arrayList = new ArrayList<>();

        // Each label equals its index, so the position is also the QoS level.
        arrayList.add("0");
        arrayList.add("1");
        arrayList.add("2");

        // Create Adapter
        ArrayAdapter<String> values = new ArrayAdapter<String>(
                DataModel.getDataModel().getContext(),
                R.layout.spinner_list_item, arrayList) {
            // Change colour
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (DataModel.getDataModel().isLightMode()) {
                    ((TextView) view).setTextColor(
                            getResources().getColor(android.R.color.black,
                                    null));
                } else {
                    ((TextView) view).setTextColor(
                            getResources().getColor(android.R.color.white,
                                    null));
                }

                return view;
            }
        };

        // Set the values
        spinner.setAdapter(values);

        // Set the current value selected
        setSpinnerSelection(spinner, arrayList, String.valueOf(sAlarmMqttEventHandler.getQos()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position is stored directly as the QoS, giving 0, 1 or 2.
                sAlarmMqttEventHandler.setQos(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * Set spinner selection to string value.
     * @param spinner   The spinner which is to be set
     * @param items Data of adapter
     * @param text  String to check for
     */
    private void setSpinnerSelection(Spinner spinner, ArrayList items, String text) {
        for (int i = 0; i < items.size(); i++) {
            // The text is used as a regular expression that must match the whole item, so for
            // labels without regex metacharacters this is an exact comparison; only the first
            // match is selected, and with no match the spinner keeps its current selection.
            if (items.get(i).toString().matches(text)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Set the auto description for the Payload
     */
    private void setDescription() {
        String payload;
        // Custom value types get no preview and the description is cleared; every other type,
        // including custom JSON, is rendered as JSON.
        if (sAlarmMqttEventHandler.getMqttEventValueType() != AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM) {

            String event;

            // The all-values type sends the combined string from getAllMqttEventValues; any other
            // type sends its number as a string.
            if (sAlarmMqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_ALL_VALUES) {
                event = AlarmMqttEventHandler.getAllMqttEventValues();
            } else {
                event = String.valueOf(sAlarmMqttEventHandler.getMqttEventValueType());
            }

            try {
                JSONObject jsonObject = new JSONObject(MqttSettingsHandler
                        .getMqttEventPayloadNew(sAlarmValuesHolder,
                                sAlarmMqttEventHandler.getPayload(),
                                event));
                Timber.d("Event: %s", sAlarmMqttEventHandler.getMqttEventValueType());

                // The preview is the handler's description of the payload, a blank line, then the
                // JSON re-indented with four spaces; a payload that does not parse shows "JSON
                // Error" instead.
                payload = sAlarmMqttEventHandler.getDescription(sAlarmMqttEventHandler
                        .getPayload())
                        + "\n\n"
                        + jsonObject.toString(4);

            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception", e);
                payload = "JSON Error";
            }
        } else {
            payload = null;
        }
        mDescribeTextView.setText(payload);
    }

    private void updateCustomPayload() {
        // The payload field is shown only for custom, all-values and custom JSON value types; for
        // the rest it is hidden and emptied, which through the watcher also empties the handler's
        // payload.
        if (sAlarmMqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM
            || sAlarmMqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_ALL_VALUES
            || sAlarmMqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM_JSON) {
            mPayloadEditText.setVisibility(View.VISIBLE);
            // Editing a stored event whose type has not changed keeps the user's text, and only an
            // empty field is refilled from the saved payload; new events, template edits and
            // changed types load the type's default payload instead.
            if (sAlarmMqttEventHandler.getMqttType() == sSavedAlarmMqttEventHandler.getMqttType()
                    && !sUpdateDefault
                    && !sAddNew) {
                // matches("") is true only for the empty string, so any text at all, even a space,
                // is kept.
                if (!mPayloadEditText.getText().toString().matches("")) {
                    // Do nothing
                } else {
                    mPayloadEditText.setText(sSavedAlarmMqttEventHandler.getPayload());
                }
                Log.d(TAG, "WEEEEY: " + MqttSettingsHandler.getMqttDefaultValues(sAlarmMqttEventHandler
                        .getMqttType()).getPayload());
            } else {
                Log.d(TAG, "EY: " + MqttSettingsHandler.getMqttDefaultValues(sAlarmMqttEventHandler
                        .getMqttType()).getPayload());
                mPayloadEditText.setText(MqttSettingsHandler.getMqttDefaultValues(sAlarmMqttEventHandler
                        .getMqttType()).getPayload());
            }
            setDescription();
        } else {
            mPayloadEditText.setVisibility(View.GONE);
            mPayloadEditText.setText(null);
            setDescription();
        }

        // Only these four types use the minutes field; the field is hidden for all other types.
        if (sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM
            || sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM
            || sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_SNOOZE
                || sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT) {
            showMinutes(true);
            // The saved minutes are restored only when the type is unchanged and the event is not
            // new; otherwise the type's default minutes are loaded.
            if (sAlarmMqttEventHandler.getMqttType() == sSavedAlarmMqttEventHandler.getMqttType()
                    && !sAddNew) {
                mMinutesEditText.setText(sSavedAlarmMqttEventHandler.getMinutes());
            } else {
                mMinutesEditText.setText(MqttSettingsHandler
                        .getMqttDefaultValues(sAlarmMqttEventHandler
                                .getMqttType()).getMinutes());
            }
            // Snooze-count events reuse the minutes field for a count, so only the hint text
            // changes.
            if (sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT) {
                mMinutesLayout.setHint(getString(R.string.snooze_count_title));
            } else {
                mMinutesLayout.setHint(getString(R.string.mqtt_minutes));
            }
        } else {
            showMinutes(false);
            // Setting "0" goes through the minutes watcher, so types without minutes store "0" in
            // the handler.
            mMinutesEditText.setText("0");
        }
    }

    private void showMinutes(boolean show) {
        if (show) {
            mMinutesLayout.setVisibility(View.VISIBLE);
        } else {
            mMinutesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Save the event
     * @return false when a check fails
     */
    private boolean saveEvent() {
        // Checks run in order: topic first, then payload, then minutes, and the first failure
        // shows a toast and returns false without storing anything.
        if (sAlarmMqttEventHandler.getTopic() != null
                && !sAlarmMqttEventHandler.getTopic().equals("")) {
            // An empty payload is rejected only for the plain custom value type and never for
            // dismiss-over-MQTT events, which have no message.
            if (sAlarmMqttEventHandler.getMqttType() != MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT
                        && sAlarmMqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM
                    && (sAlarmMqttEventHandler.getPayload() == null
                            || sAlarmMqttEventHandler.getPayload().equals(""))) {
                Timber.d("Event: %s", sAlarmMqttEventHandler.getMqttEventValueType());
                Toast.makeText(getActivity(), "Payload cannot be empty", Toast.LENGTH_SHORT)
                        .show();
                return false;
            } else if (sUpdateDefault) {
                Log.d(TAG, "Topic: " + sAlarmMqttEventHandler.getTopic());
                MqttDefaultEventsDatabase.updateDefault(sAlarmMqttEventHandler);
            } else {
                if (sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM
                    || sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM
                    || sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_SNOOZE
                        || sAlarmMqttEventHandler.getMqttType() == MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT) {
                    // A null or empty minutes value is rejected.
                    if (sAlarmMqttEventHandler.getMinutes() == null
                            || sAlarmMqttEventHandler.getMinutes().equals("")) {
                        Toast.makeText(getActivity(), "Minutes cannot be empty",
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    // Types without minutes always store "0", whatever the hidden field held.
                    sAlarmMqttEventHandler.setMinutes("0");
                }
                // insertMqttEvent receives the handler with the event id it was opened with, 0 for
                // a new event.
                MqttSettingsHandler.insertMqttEvent(sAlarmMqttEventHandler);
            }
        } else {
            Log.d(TAG, "Empty topic");
            Toast.makeText(getActivity(), "Topic cannot be empty", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Clears the shared state so the next newInstance call starts from a fresh state; sAddNew
        // is not cleared here and is set again by each newInstance call.
        sUpdateDefault = false;
        sAlarmMqttEventHandler = null;
        sAlarmValuesHolder = null;
        sSavedAlarmMqttEventHandler = null;
        super.onDismiss(dialogInterface);
    }
}
