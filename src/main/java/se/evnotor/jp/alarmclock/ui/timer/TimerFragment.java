/*
 * Runs a countdown timer screen. The user picks hours, minutes and seconds, which drive a
 * one-second CountDownTimer, and the fragment switches between input, running, paused and alarm
 * layouts. The end time and remaining milliseconds are written to preferences, and each start,
 * pause and reset can also be published over MQTT. While the fragment is stopped, TimerService
 * carries the countdown. onStart copies the service's static state back, and onResume stops the
 * service unless the timer has finished. When the countdown ends, AlarmsActivity2 is launched with
 * ACTION_TIMER_FINISHED, and the alarm layout's stop button clears the finished flag.
 */
package se.evnotor.jp.alarmclock.ui.timer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import se.evnotor.jp.alarmclock.MqttData;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.services.TimerService;
import se.evnotor.jp.alarmclock.timer.TimerEventHolder;
import se.evnotor.jp.alarmclock.timer.TimerModel;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

public class TimerFragment extends Fragment {
    Context mContext;
    private LinearLayout mTimeInputLayout;
    private LinearLayout mAddTimerLayout;
    private LinearLayout mTimerAlarmingLayout;
    private CheckBox mSkipMqttCheckBox;
    /**
     * When true, every MQTT publish in this fragment is suppressed. init forces it to true when
     * MQTT is disabled; otherwise it mirrors the stored checkbox preference.
     */
    private boolean mSkipMqtt = false;

    private Button mTimerStartButton;
    private Button mTimerResetButton;
    private Button mTimerPauseButton;
    /**
     * Each tap on the add-time view extends the remaining time by this many milliseconds, which is
     * one minute.
     */
    public static final long MILLIS_TO_ADD_ON_ACTION = 60000;
    public static final String ACTION_TIMER_FINISHED =
            "se.evnotor.jp.alarmclock.TIMER_FINISHED";
    /**
     * Keys for the countdown state, written with commit in startTimer, resetTimer and onStop. The
     * finished flag that onResume reads is stored under the separate key "timer_finished_key".
     */
    public static final String TIMER_ENDTIME = "timer_endtime";
    public static final String TIMER_MILLISLEFT = "timer_millis_left";
    public static final String TIMER_RUNNING = "timer_running";
    public static final String TIMER_FINISHED = "timer_finished";
    public static final String SKIP_MQTT_KEY = "skip_timer_mqtt";

    public static final String KEY_MQTT_TIMER_MSG="mqtt_timer_msg";
    public static final String KEY_MQTT_TIMER_TOPIC="mqtt_timer_topic";

    private Button mTimerStopButton;
    private TextView mTimerTextView;

    private TextView mAddTimeTextView;
    private NumberPicker mTimerHours;
    int mTimerHoursValue;
    private NumberPicker mTimerMinutes;
    int mTimerMinutesValue;

    private NumberPicker mTimerSeconds;
    int mTimerSecondsValue;

    CountDownTimer mCountDownTimer;
    /**
     * The wall-clock time at which the current run ends. It is set only in startTimer, so pause
     * and reset payloads carry the value from the last start.
     */
    long mEndTimeMillis;
    /**
     * The remaining milliseconds, refreshed on each tick. startTimer and onStop treat a value
     * under 1000 as no time left.
     */
    private long mMillisLeft;
    public boolean mTimerRunning;

    /**
     * Together with mTimerRunning, this selects the updateUI state. resetTimer sets it to true as
     * well, which returns the screen to the pickers.
     */
    public boolean mFinished;

    private TimerModel mTimerModel;

    /**
     * Read once in onResume and then cleared, so a later resume relies on the stored flag alone.
     */
    private Bundle mFragmentArguments;

    public TimerFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_timer, container, false);
        // The context must be set before init, because init builds TimerModel with it.
        mContext = getActivity();
        mFragmentArguments = getArguments();
        init(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean finished = DataModel.getDataModel().getPreferences().getBoolean("timer_finished_key", false);

        // A stored finished flag or a finished action in the arguments shows the alarm layout and
        // leaves the service running. Otherwise the service is stopped, because onStart has
        // already copied its state here. The arguments count once; then the flag decides.
        if(finished || (mFragmentArguments != null && mFragmentArguments.
                getString("action").equals(ACTION_TIMER_FINISHED))){
            mFragmentArguments = null;
            showAlarmLayout();
            return;
        }
        Intent intent = new Intent(mContext, TimerService.class);
        mContext.stopService(intent);
    }


    public void init(View root) {
    mTimerModel = new TimerModel(mContext);
        mTimeInputLayout = root.findViewById(R.id.time_input_layout);
        mAddTimerLayout = root.findViewById(R.id.add_timer_layout);
        mTimerAlarmingLayout = root.findViewById(R.id.timer_alarming_layout);
        mSkipMqttCheckBox = root.findViewById(R.id.timer_skip_mqtt);
        mTimerStartButton = root.findViewById(R.id.timer_start_button);
        mTimerResetButton = root.findViewById(R.id.timer_reset_button);
        mTimerPauseButton = root.findViewById(R.id.timer_pause_button);
        mTimerStopButton = root.findViewById(R.id.timer_button_stop_alarm);

        mTimerTextView = root.findViewById(R.id.timer_text_view);
        mAddTimeTextView = root.findViewById(R.id.timer_add_time);
        mTimerHours = root.findViewById(R.id.timer_hours);
        mTimerMinutes = root.findViewById(R.id.timer_minutes);
        mTimerSeconds = root.findViewById(R.id.timer_seconds);

        // The pickers keep their default minimum of 0. Minutes and seconds allow 60, so 0:60:00
        // gives 3600000 ms.
        mTimerHours.setMaxValue(24);
        mTimerHours.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        mTimerMinutes.setMaxValue(60);
        mTimerSeconds.setMaxValue(60);

        mTimerStartButton.setOnClickListener(v -> startTimer());
        mTimerPauseButton.setOnClickListener(v -> pauseTimer());
        mTimerResetButton.setOnClickListener(v -> resetTimer());
        mAddTimeTextView.setOnClickListener(v -> addTime());

        if(MqttData.mqttEnabled()){
            LinearLayout skipMqttContainer = root.findViewById(R.id.skip_mqtt_container);
            skipMqttContainer.setVisibility(View.VISIBLE);
            // The checkbox is restored from shared preferences, and each change is persisted with
            // apply.
            mSkipMqtt = Preferences.sSharedPreferences.getBoolean(SKIP_MQTT_KEY, false);
            mSkipMqttCheckBox.setChecked(mSkipMqtt);
            mSkipMqttCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Preferences.sSharedPreferences.edit().putBoolean(SKIP_MQTT_KEY, isChecked).apply();
                mSkipMqtt = isChecked;
            });
        }else{
            mSkipMqtt = true;
        }
    }

    /**
     * Starts TimerService with the finished action. The intent is captured by the stop button's
     * lambda, so stopService targets the same service.
     */
    private void showAlarmLayout(){
        mAddTimerLayout.setVisibility(View.GONE);
        mTimerAlarmingLayout.setVisibility(View.VISIBLE);
        Intent intent = new Intent(mContext, TimerService.class);
        intent.setAction(ACTION_TIMER_FINISHED);
        mContext.startService(intent);
        mTimerStopButton.setOnClickListener(v -> {
            mContext.stopService(intent);
            if(!mSkipMqtt){
                TimerEventHolder holder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_RESET_NEW);
                holder.setEndTime(mEndTimeMillis);
                MqttSettingsHandler.publishPayload(holder);
            }
            // Clearing the flag keeps the next onResume from showing the alarm layout again.
            DataModel.getDataModel().getPreferences().
                    setBoolean("timer_finished_key", false);
            Intent activityIntent = new Intent(mContext, AlarmsActivity2.class);
            activityIntent.setAction(
                    "se.evnotor.jp.alarmclock.ui.timer.SET_TIMER_ACTIVE_LAYOUT");

            startActivity(activityIntent);
        });
    }

    private void startTimer() {
        // A fresh start, or a start after a reset, reads the pickers; a paused timer keeps its
        // remainder. With all pickers at zero, nothing starts.
        if(mMillisLeft < 1000) determineTimerMillis();
        if(mMillisLeft == 0) return;
        // The end time is wall-clock based and is committed synchronously, so it is stored before
        // the countdown begins. The expiry alarm runs on the elapsed-realtime clock.
        mEndTimeMillis = System.currentTimeMillis() + mMillisLeft;
        // Example: with 90000 ms left and elapsedRealtime at 500000, the expiry is set to 590000.
        mTimerModel.updateExpireTime(SystemClock.elapsedRealtime() + mMillisLeft);
        DataModel.getDataModel().editPreferences().putLong(
                TIMER_ENDTIME, mEndTimeMillis).commit();
        DataModel.getDataModel().editPreferences().putLong(
                TIMER_MILLISLEFT, mMillisLeft).commit();
        // mTimerRunning becomes true on ticks rather than here, so the running layout appears with
        // the first onTick.
        mCountDownTimer = new CountDownTimer(mMillisLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mMillisLeft = millisUntilFinished;
                mTimerRunning = true;
                mFinished = false;
                updateUI();
            }

            @Override
            public void onFinish() {
                mTimerRunning = false;
                mFinished = true;
                finishCountDown();
            }
        }.start();


        if(!mSkipMqtt){
            TimerEventHolder holder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_STARTED_NEW);
            holder.setEndTime(mEndTimeMillis);
            MqttSettingsHandler.publishPayload(holder);
        }

    }

    /**
     * The pause button is shown only in the running state, which is reached through startTimer, so
     * mCountDownTimer exists here. mMillisLeft is kept, so the next startTimer resumes from it.
     */
    private void pauseTimer() {

        mCountDownTimer.cancel();
        mTimerModel.pauseTimer();
        mTimerRunning = false;
        updateUI();
        if(!mSkipMqtt){
            TimerEventHolder holder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_PAUSED_NEW);
            holder.setEndTime(mEndTimeMillis);
            MqttSettingsHandler.publishPayload(holder);
        }

    }

    private void resetTimer() {
        // The null check is needed because a paused timer restored from TimerService can be reset
        // before any countdown has been created.
        if(mCountDownTimer != null) mCountDownTimer.cancel();
        mTimerModel.pauseTimer();
        mTimerRunning = false;
        mFinished = true;

        // A zero remainder makes the next startTimer reread the pickers, and onStop skips the
        // hand-off to TimerService.
        mMillisLeft = 0;
        DataModel.getDataModel().editPreferences().putLong(
                TIMER_MILLISLEFT, mMillisLeft).commit();
        DataModel.getDataModel().editPreferences().putBoolean(
                TIMER_RUNNING, mTimerRunning).commit();
        DataModel.getDataModel().editPreferences().putBoolean(
                TIMER_FINISHED, mFinished).commit();

        updateUI();
        if(!mSkipMqtt){
            TimerEventHolder holder = TimerEventHolder.newInstance(MqttSettingsHandler.TIMER_MQTT_RESET_NEW);
            holder.setEndTime(mEndTimeMillis);
            MqttSettingsHandler.publishPayload(holder);
        }

    }

    private void addTime() {
        // The add-time view is visible only while running or paused. A paused timer taken back
        // from TimerService has no mCountDownTimer yet. After adding 60000 ms, mMillisLeft is at
        // least one second, so startTimer keeps it rather than rereading the pickers.
        if(mCountDownTimer != null) mCountDownTimer.cancel();
        mTimerRunning = false;
        mMillisLeft += MILLIS_TO_ADD_ON_ACTION;
        startTimer();
    }

    /**
     * Example: 1 h, 2 min and 3 s give 3600000 + 120000 + 3000 = 3723000 ms. Each term is computed
     * in int; 24 h is 86400000, which fits.
     */
    private void determineTimerMillis() {
        mTimerHoursValue = mTimerHours.getValue();
        mTimerMinutesValue = mTimerMinutes.getValue();
        mTimerSecondsValue = mTimerSeconds.getValue();
        mMillisLeft = (long) (mTimerHoursValue*60*60*1000) +
                (mTimerMinutesValue*60*1000) +
                (mTimerSecondsValue*1000);
    }

    /**
     * Three states: running shows pause and add-time; paused shows start, reset and add-time;
     * finished shows the pickers and start only.
     */
    private void updateUI() {

        if (mTimerRunning) {

            mTimerTextView.setVisibility(View.VISIBLE);
            mTimeInputLayout.setVisibility(View.GONE);
            mTimerStartButton.setVisibility(View.GONE);
            mTimerResetButton.setVisibility(View.GONE);
            mTimerPauseButton.setVisibility(View.VISIBLE);
            mAddTimeTextView.setVisibility(View.VISIBLE);
        } else if(!mFinished){

            mTimerTextView.setVisibility(View.VISIBLE);
            mTimeInputLayout.setVisibility(View.GONE);
            mTimerStartButton.setVisibility(View.VISIBLE);
            mTimerResetButton.setVisibility(View.VISIBLE);
            mTimerPauseButton.setVisibility(View.GONE);
            mAddTimeTextView.setVisibility(View.VISIBLE);
        }else{
            mTimerTextView.setVisibility(View.GONE);
            mTimeInputLayout.setVisibility(View.VISIBLE);
            mTimerStartButton.setVisibility(View.VISIBLE);
            mTimerResetButton.setVisibility(View.GONE);
            mTimerPauseButton.setVisibility(View.GONE);
            mAddTimeTextView.setVisibility(View.GONE);
        }
        updateCountDownText();
    }

    private void finishCountDown(){
        // The launched activity then receives ACTION_TIMER_FINISHED as its action.
        Intent intent = new Intent(mContext, AlarmsActivity2.class);
        intent.setAction(ACTION_TIMER_FINISHED);

        startActivity(intent);
    }

    private void updateCountDownText(){
        // one second is added for display only
        long displayMillis = mMillisLeft + 1000;
        // Example: 3722400 ms becomes 3723400, which is 3723 s and reads "1:02:03". 59000 ms reads
        // "01:00".
        int hours = (int) (displayMillis/1000) / 3600;
        int minutes = (int) ((displayMillis/1000) % 3600) / 60;
        int seconds = (int) (displayMillis/1000) % 60;

        String timeText = null;
        if(hours > 0){
            timeText = String.format(Locale.getDefault(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        }else {
            timeText = String.format(Locale.getDefault(),
                    "%02d:%02d", minutes, seconds);
        }

        mTimerTextView.setText(timeText);


    }


    @Override
    public void onStop() {
        super.onStop();
        // The state is handed off only while at least a second remains and the timer is not
        // finished. After a reset or a natural end, no service is started.
        if(mMillisLeft >= 1000 && !mFinished){
            DataModel.getDataModel().editPreferences().putLong(
                    TIMER_MILLISLEFT, mMillisLeft).commit();
            DataModel.getDataModel().editPreferences().putBoolean(
                    TIMER_RUNNING, mTimerRunning).commit();
            DataModel.getDataModel().editPreferences().putBoolean(
                    TIMER_FINISHED, mFinished).commit();
            // The fragment's countdown is cancelled so that it does not also reach onFinish while
            // TimerService counts.
            if(mCountDownTimer != null) mCountDownTimer.cancel();
            Intent intent = new Intent(mContext, TimerService.class);
            mContext.startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so the service's state is copied before onResume stops it.
        checkTimerService();
    }

    private void checkTimerService() {
        // When the service is not running, the fragment keeps its current fields.
        if(!TimerService.serviceRunning) return;
        mMillisLeft = TimerService.mMillisLeft;
        mTimerRunning = TimerService.mTimerRunning;
        mFinished = TimerService.mFinished;
        // A running timer is restarted from the copied remainder. This recomputes the end time
        // and, unless skipped, publishes another started event.
        if(mTimerRunning) startTimer();
        else updateUI();
    }

}
