/*
 * Edits the MQTT settings of one timer event: topic, free-text message, payload type and QoS, all
 * held in a TimerEventHolder. Each edit is copied straight into the holder as it happens, so the
 * holder follows the form. Only Save calls holder.save(), tells the host activity through
 * OnUpdateListener.onUpdate(true) and closes, while Cancel just closes. Test publishes the
 * holder's current state through MqttSettingsHandler without saving it. The event type travels in
 * the arguments so that a fragment the framework re-creates can rebuild its holder.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.timer.TimerEventHolder;

public class TimerEventFragment extends DialogFragment {
    private static final String TAG = TimerEventFragment.class.getName();

    /**
     * The host activity must implement this; Save calls it with true after the event has been
     * stored.
     */
    public interface OnUpdateListener {
        public void onUpdate(boolean save);
    }

    private OnUpdateListener mListener;

    /**
     * Event type, used for the title lookup and, through the arguments, for rebuilding the holder.
     */
    private int mTimerEvent;
    TextView mTitleTextView;
    private TextInputEditText mTopicEditText;
    private TextInputEditText mMessageEditText;
    private TextView mDescribeTextView;

    private TimerEventHolder mTimerEventHolder;

    private Spinner mQosSpinner;

    Button mTestBtn;
    Button mSaveBtn;
    Button mDismissBtn;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host context that does not implement OnUpdateListener fails here with a
            // ClassCastException.
            mListener = (OnUpdateListener) context;
        }
        catch (ClassCastException e) {throw new ClassCastException(context.toString() + " must implement OnUpdateListener"); }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the framework re-creates by itself gets its holder back from the stored type.
        if (mTimerEventHolder == null) {
            // The two-argument constructor stores this key, and the framework restores arguments
            // on re-creation; requireArguments throws IllegalStateException if a fragment has no
            // arguments at all.
            mTimerEvent = requireArguments().getInt("timer_event_type");
            mTimerEventHolder = TimerEventHolder.newInstance(mTimerEvent);
        }
    }

    public TimerEventFragment() {
        // Required empty public constructor, used when the framework re-creates the fragment
    }

    /**
     * The type is also kept in the arguments, so a re-created fragment can rebuild its holder.
     */
    public TimerEventFragment(int timerEventType, TimerEventHolder timerEvent) {
        mTimerEvent = timerEventType;
        mTimerEventHolder = timerEvent;
        Bundle args = new Bundle();
        args.putInt("timer_event_type", timerEventType);
        setArguments(args);
    }

    @Nullable()
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer_event, container, false);

        mTitleTextView = view.findViewById(R.id.fragment_timer_event_title);
        mTopicEditText = view.findViewById(R.id.fragment_timer_event_topic);
        mMessageEditText = view.findViewById(R.id.fragment_timer_event_message);
        mDescribeTextView = view.findViewById(R.id.fragment_timer_payload_description);
        mQosSpinner = view.findViewById(R.id.fragment_timer_qos_spinner);


        mTitleTextView.setText(MqttSettingsHandler.MQTT_TIMER_TYPES_MAP.get(mTimerEvent));
        mTopicEditText.setText(mTimerEventHolder.getTopic());

        // Runs before the watchers are attached, so filling the message field here does not write
        // back into the holder.
        updateDescription();
        addMessageSpinnerValues(view);
        addQosSpinnerValues(view);

        // Both watchers do the same job: any change to either field copies topic and message into
        // the holder. An empty topic only shows a toast and copies nothing, so the holder keeps
        // its last non-empty topic; for example, clearing the topic and pressing Save stores the
        // old topic.
        mTopicEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable topicText = mTopicEditText.getText();
                // A null text counts as an empty message.
                String message = mMessageEditText.getText() != null ? mMessageEditText.getText().toString() : "";
                if (topicText == null || topicText.toString().equalsIgnoreCase("")) {
                    Log.d(TAG, "Empty topic");
                    Toast.makeText(getActivity(),"Topic cannot be empty", Toast.LENGTH_SHORT).show();
                }
                else {
                    mTimerEventHolder.setTopic(topicText.toString());
                    mTimerEventHolder.setMessage(message);
                }
            }

        @Override
        public void afterTextChanged(Editable s) {}
        });

        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when updateDescription fills or clears the field after a payload-type
                // change, so switching to a generated type copies an empty message into the
                // holder, as long as the topic is not empty.
                Editable topicText = mTopicEditText.getText();
                String message = mMessageEditText.getText() != null ? mMessageEditText.getText().toString() : "";
                if (topicText == null || topicText.toString().equalsIgnoreCase("")) {
                    Log.d(TAG, "Empty topic");
                    Toast.makeText(getActivity(),"Topic cannot be empty", Toast.LENGTH_SHORT).show();
                }
                else {
                    mTimerEventHolder.setTopic(topicText.toString());
                    mTimerEventHolder.setMessage(message);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mTestBtn = view.findViewById(R.id.dialog_test_mqtt);
        mTestBtn.setOnClickListener(v -> {
            // For generated payload types, the message is overwritten with the formatted text
            // before publishing, and that text stays in the holder afterwards.
            if (mTimerEventHolder.getPayloadType() != TimerEventHolder.TIMER_PAYLOAD_CUSTOM) {
                mTimerEventHolder.setMessage(mTimerEventHolder.getFormattedMessage());
            }
            MqttSettingsHandler.publishPayload(mTimerEventHolder);
        });

        mSaveBtn = view.findViewById(R.id.dialog_save);
        mSaveBtn.setOnClickListener(v -> {
            // Stores first, then notifies the host, then closes, so the host sees the event
            // already saved.
            saveEvent();
            mListener.onUpdate(true);
            dismiss();
        });

        mDismissBtn = view.findViewById(R.id.dialog_cancel);
        mDismissBtn.setOnClickListener(v -> dismiss());

        return view;
    }

    private void addMessageSpinnerValues(View view) {
        Spinner spinner = view.findViewById(R.id.new_event_message_spinner);
        // Names are sorted case-insensitively, so a spinner position is not the payload type
        // number; the selection is read back by name through setPayloadTypeFromString. For
        // example, names "b" and "A" become the list "A", "b".
        ArrayList<String> spinnerList = new ArrayList<String>(TimerEventHolder.TIMER_PAYLOADS_MAP.values());

        Collections.sort(spinnerList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(DataModel.getDataModel().getContext(), R.layout.spinner_list_item, spinnerList);

        spinner.setAdapter(arrayAdapter);
        // Preselects the holder's current payload type by its name.
        setSpinnerSelection(spinner, spinnerList, String.valueOf(mTimerEventHolder.getPayloadTypeName()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection updates the holder and then refreshes the message field and the
                // example text.
                mTimerEventHolder.setPayloadTypeFromString(spinner.getItemAtPosition(position).toString());
                updateDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void addQosSpinnerValues(View view) {
        ArrayList<String> mqttQosList = new ArrayList<>();
        // Entries "0", "1" and "2" sit at positions equal to their QoS level, so the selected
        // position is stored directly as the QoS.
        mqttQosList.add("0");
        mqttQosList.add("1");
        mqttQosList.add("2");

        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(DataModel.getDataModel().getContext(), R.layout.spinner_list_item, mqttQosList);

        mQosSpinner.setAdapter(arrayAdapter);
        // A stored QoS outside 0 to 2 matches no entry and leaves the spinner's default selection.
        setSpinnerSelection(mQosSpinner, mqttQosList, String.valueOf(mTimerEventHolder.getQos()));

        mQosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mTimerEventHolder.setQos(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Selects the first entry whose string form equals selection exactly, case included; with no
     * match, the selection is left unchanged.
     */
    private void setSpinnerSelection(Spinner spinner, ArrayList arrayList, String selection) {
        Log.d(TAG, "Värde: " + selection);
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).toString().equals(selection)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void updateDescription() {
        // Payload type 0 takes a free-text message; other types are generated
        if (mTimerEventHolder.getPayloadType() == TimerEventHolder.TIMER_PAYLOAD_CUSTOM) {
            mMessageEditText.setVisibility(View.VISIBLE);
            // A custom payload shows the field filled with the holder's stored message.
            mMessageEditText.setText(mTimerEventHolder.getMessage());
        }
        else {
            mMessageEditText.setVisibility(View.GONE);
            mMessageEditText.setText("");
        }
        Log.d(TAG, "Type: " + mTimerEventHolder.getPayloadType());
        // The example text is refreshed after the field, so both reflect the same payload type.
        setDescription();
    }

    private void setDescription() {
        if (mTimerEventHolder.getPayloadType() != TimerEventHolder.TIMER_PAYLOAD_CUSTOM) {
            // Generated types show the example label followed by the message the holder would
            // produce; a custom payload shows no example.
            String description = getString(R.string.example) + ": ";
            description += mTimerEventHolder.getFormattedMessage();
            mDescribeTextView.setText(description);
        }
        else {
            mDescribeTextView.setText(null);
        }
    }

    private void saveEvent() {
        // Persistence is left to the holder, which already contains everything the watchers and
        // spinners copied in.
        mTimerEventHolder.save();
    }
}
