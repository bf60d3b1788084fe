/*
 * Shows a dialog that lets the user dismiss an alarm without MQTT after a wait and many taps. The
 * info text names the dismiss topic, built from the stored topic prefix and the default dismiss
 * event. A Handler runs a runnable each second that counts down on the OK button. After 60 seconds
 * it marks the button activated, and from then on every press is counted. After 30 counted
 * presses, the next press calls the listener with true. onDestroyView stops the countdown by
 * removing the runnable.
 */
package se.evnotor.jp.alarmclock.ui.puzzles;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;

public class MqttFragment extends DialogFragment {

    /**
     * Seconds before presses start to count; also shown in the info text.
     */
    private static final long DISMISS_THRESHOLD = 60;
    /**
     * Presses needed after the countdown. Because the check comes after the count, the success
     * callback comes on press 31.
     */
    private static final int CLICK_THRESHOLD = 30;

    TextView mTitleText;
    TextView mInfoText;
    TextView mErrorText;
    EditText mInputView;
    Button mOkButton;

    OnMqttOverrideListener mOnMqttOverrideListener;

    /**
     * Created with the fragment, so it posts to the looper of the thread that creates the
     * fragment.
     */
    Handler mHandler = new Handler();
    long mSecondsRunned = 0;

    int mButtonClicks = 0;

    public interface OnMqttOverrideListener {
        public void onSolved(boolean success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the math puzzle layout, hiding the input box below, so only the texts and the
        // button are used.
        View view = inflater.inflate(R.layout.dialog_math_fragment, null);

        mTitleText = view.findViewById(R.id.puzzle_text);
        mInfoText = view.findViewById(R.id.puzzle_info);
        mErrorText = view.findViewById(R.id.puzzle_error);
        mInputView = view.findViewById(R.id.puzzle_input);
        mOkButton = view.findViewById(R.id.puzzle_ok);

        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        mTitleText.setTextColor(getResources().getColor(android.R.color.black));
        // Activated is only a state flag, not enabled, so early presses still reach the click
        // handler but do nothing.
        mOkButton.setActivated(false);
        mInputView.setVisibility(View.GONE);

        // Default event type for dismissing an alarm
        Cursor mqttDefaultType = MqttDefaultEventsDatabase.getDefaultType(MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT);

        String topic = "";
        // If no default event is found, the topic stays empty and the info text shows no topic.
        if(mqttDefaultType != null) {
            topic = DataModel.getDataModel().getMqttTopicPrefix() + mqttDefaultType.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TOPIC_INDEX);
        }

        mInfoText.setText(getString(R.string.puzzle_mqtt_dismiss_info, topic, DISMISS_THRESHOLD, CLICK_THRESHOLD));
        mInfoText.setVisibility(View.VISIBLE);

        mOkButton.setOnClickListener(v -> {
            // Before the countdown ends, v.isActivated() is false and mButtonClicks stays 0, so
            // neither branch acts.
            if(v.isActivated() && mButtonClicks < CLICK_THRESHOLD) {
                mButtonClicks++;
                return;
            }

            if(mButtonClicks >= CLICK_THRESHOLD) {
                mOnMqttOverrideListener.onSolved(true);
            }
        });

        mTitleText.setText(getString(R.string.puzzle_mqtt_title));

        // The first tick comes one second after the view is built. It shows 59, then 58, and so
        // on, down to the abort text at 60 seconds.
        mHandler.postDelayed(runnable, 1000);

        return view;
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mSecondsRunned++;
            // Shows the seconds left; on the final tick the line below replaces this with the
            // abort label.
            mOkButton.setText(String.valueOf(DISMISS_THRESHOLD - mSecondsRunned));

            if(mSecondsRunned >= DISMISS_THRESHOLD) {
                mOkButton.setText(R.string.alarm_abort);
                mOkButton.setActivated(true);
            }

            // Reposts itself every second while the dialog is shown, even after the threshold is
            // reached.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        // The countdown ends with the dialog's views, so nothing keeps reposting after dismiss.
        mHandler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    public void setOnMqttOverrideListener(OnMqttOverrideListener listener) {
        mOnMqttOverrideListener = listener;
    }
}
