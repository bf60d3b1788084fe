/*
 * Shows one text field per stopwatch event type in MqttSettingsHandler.MQTT_STOPWATCH_TYPES_MAP,
 * each labelled with the type's name and prefilled with that event's current MQTT topic.
 * onCreateView inflates the layout and wires the buttons, and onViewCreated then adds the fields
 * to the container. Save walks the container, writes each field's text back through
 * MqttSettingsHandler.setStopwatchTopic keyed by the field's view id, and then closes. Cancel
 * closes without writing anything.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.timer.StopwatchEventHolder;

public class StopwatchSettingsDialog extends DialogFragment {
    LinearLayout mContainerLayout;
    TextView mTitle;
    Context mContext;
    Button mSaveButton;
    Button mCancelButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here so createEditTexts can build the input views later.
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_stopwatch_settings, container, false);
        mContainerLayout = view.findViewById(R.id.stopwatch_settings_container);
        mSaveButton = view.findViewById(R.id.dialog_save);
        mCancelButton = view.findViewById(R.id.dialog_cancel);

        mTitle = view.findViewById(R.id.stopwatch_settings_title);
        mTitle.setText(R.string.stopwatch_settings_dialog_title);

        mSaveButton.setOnClickListener(v -> {
            saveTopics();
            dismiss();
        });

        mCancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null && getDialog().getWindow() != null) {
            // Removes the window's title bar so only the layout's own title heading is shown.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Fields are created in index order 0 to size-1, each index turned into a holder by
        // newStopwatchHolderInstance, and they are added each time the view is created.
        for (int i = 0; i < MqttSettingsHandler.MQTT_STOPWATCH_TYPES_MAP.size(); i++) {
            StopwatchEventHolder stopwatchEvent = MqttSettingsHandler.newStopwatchHolderInstance(i);
            createEditTexts(stopwatchEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Widens the dialog window to full width with height fitted to the fields; this is
            // done on resume, once the dialog window exists.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void createEditTexts(StopwatchEventHolder stopwatchEvent) {
        TextInputLayout textLayout = new TextInputLayout(mContext);
        // The label comes from the same map, looked up by the event type.
        textLayout.setHint(MqttSettingsHandler.MQTT_STOPWATCH_TYPES_MAP.get(stopwatchEvent.getEventType()));
        // The event type doubles as view id so saveTopics() can map the field back to its event
        textLayout.setId(stopwatchEvent.getEventType());

        TextInputEditText topicText = new TextInputEditText(mContext);
        topicText.setText(stopwatchEvent.getTopic());

        textLayout.addView(topicText);
        // The 30-pixel bottom padding separates consecutive fields.
        textLayout.setPadding(0,0,0,30);

        mContainerLayout.addView(textLayout);
    }

    /**
     * Every field is written back, changed or not; other kinds of views in the container are
     * skipped, and the id set in createEditTexts selects which event each text belongs to.
     */
    private void saveTopics() {
        for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
            View child = mContainerLayout.getChildAt(i);
            if (child instanceof TextInputLayout) {
                TextInputLayout textLayout = (TextInputLayout) child;
                if (textLayout.getEditText() != null) {
                    String newTopic = textLayout.getEditText().getText().toString();
                    MqttSettingsHandler.setStopwatchTopic(textLayout.getId(), newTopic);
                }
            }
        }
    }
}
