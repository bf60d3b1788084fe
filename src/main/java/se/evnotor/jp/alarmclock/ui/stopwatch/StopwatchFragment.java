/*
 * Shows the stopwatch screen and drives StopwatchService: it binds to the service on resume, and
 * its buttons either call the bound service directly or send it a start intent. Once connected, it
 * installs a listener through which the service pushes the time text on every tick, the lap list
 * and button refreshes. On each state change, stateUpdated copies the service's times and the lap
 * count into a StopwatchEventHolder and, unless the skip flag is set, publishes it over MQTT.
 * Every button handler and updateButtonsStates return early until mBound is true, and onPause
 * stops the service only when its state is stopped.
 */
package se.evnotor.jp.alarmclock.ui.stopwatch;

import static se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler.STOPWATCH_MQTT_LAP;
import static se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler.STOPWATCH_MQTT_PAUSED;
import static se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler.STOPWATCH_MQTT_RESET;
import static se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler.STOPWATCH_MQTT_RESUMED;
import static se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler.STOPWATCH_MQTT_STARTED;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_ACTION_UPDATE_BUTTONS;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_ACTION_UPDATE_LAP;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_ACTION_UPDATE_UI;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_ADD_LAP;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_PAUSED;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_PREFS_LAPS;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_PREFS_STATE;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_RESUMED;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_RUNNING;
import static se.evnotor.jp.alarmclock.ui.stopwatch.StopwatchService.STOPWATCH_STOPPED;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.timer.StopwatchEventHolder;
import se.evnotor.jp.alarmclock.ui.dialogs.StopwatchSettingsDialog;

import timber.log.Timber;

public class StopwatchFragment extends Fragment {

    /**
     * Preference key holding the checkbox state; true means stopwatch events are not published.
     */
    private static final String SKIP_STOPWATCH_MQTT_KEY = "skip_stopwatch_mqtt";
    CheckBox mMqttCheckbox;

    Button mSettingsBtn;
    private TableLayout mLapsLayout;
    Context mContext, mAppContext;
    StopwatchService mService;
    private Intent mServiceIntent;
    private boolean mBound = false;
    /**
     * Starts true and changes only when the MQTT config is valid, so without a valid config
     * publishMsg returns at once.
     */
    private boolean mSkipMqtt = true;
    private TextView mTimerText;
    private Button mStartBtn, mPauseBtn, mResetBtn, mLapBtn;
    /**
     * Row count from the last updateLaps, sent as the laps value of each published event.
     */
    private int mLapsCount = 0;
    /**
     * Reused for every event: stateUpdated overwrites its times, count and state, and publishMsg
     * then sets the type and topic.
     */
    private StopwatchEventHolder mStopwatchEventHolder;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            StopwatchService.StopwatchBinder binder = (StopwatchService.StopwatchBinder) service;
            mService = binder.getService();
            mBound = true;
            // The service calls these methods for every message, so each one filters by action and
            // ignores anything else, including a null action.
            mService.setListener(new StopwatchService.MessageSender() {
                @Override
                public void sendMessage(String action, String message) {
                    if (action != null && action.equals(STOPWATCH_ACTION_UPDATE_UI))
                        setText(message);
                }

                @Override
                public void sendMessage(String action, JSONArray laps) {
                    if (action != null && action.equals(STOPWATCH_ACTION_UPDATE_LAP))
                        updateLaps(laps);
                }

                @Override
                public void sendAction(String action) {
                    if (action != null && action.equals(STOPWATCH_ACTION_UPDATE_BUTTONS))
                        updateButtonsStates();
                }

                @Override
                public void stateUpdated(int state) {
                    // For a lap event the service has already sent the new lap list, because
                    // createLap sends UPDATE_LAP before stateUpdated(STOPWATCH_ADD_LAP), so
                    // mLapsCount read here already includes the new row.
                    mStopwatchEventHolder.setTimeElapsed(mService.mUpdateTime);
                    mStopwatchEventHolder.setLapTime(mService.mLastLap);
                    mStopwatchEventHolder.setLaps(mLapsCount);
                    mStopwatchEventHolder.setState(state);

                    Timber.d("Time: %s", mService.mUpdateTime);
                    publishMsg();
                }
            });
            Timber.d("StopwatchService binder connected");

            // Brings the view in line with a service that may already be running or paused. Laps
            // come from the preferences because the service's own array stays null until its first
            // createLap, while createLap writes each lap to the preferences at once.
            updateButtonsStates();
            updateLaps(Preferences.getInstance(mContext).getJsonArray(STOPWATCH_PREFS_LAPS, new JSONArray()));
            setText(mService.timeText());

        }

        // Only clears the flag; mService keeps its old reference, and onPause still reads its
        // state.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            Timber.d("StopwatchService binder disconnected");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_stopwatch, container, false);

        // The activity context starts and stops the service and inflates rows. The application
        // context, falling back to getContext() when there is no activity, is used for binding so
        // that bind and unbind happen on the same context.
        mContext = getActivity();
        if (mContext != null) {
            mAppContext = getActivity().getApplicationContext();
        } else {
            mAppContext = getContext();
        }

        // One intent is reused for every start and stop; its action is overwritten before each
        // startService call.
        mServiceIntent = new Intent(mAppContext, StopwatchService.class);
        mStopwatchEventHolder = new StopwatchEventHolder();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTimerText = view.findViewById(R.id.stopwatch_timer);
        mLapsLayout = view.findViewById(R.id.stopwatch_laps_layout);
        if (getActivity() != null && getActivity().getActionBar() != null)
            getActivity().getActionBar().hide();

        setupButtons(view);


        // The MQTT controls are set up only with a valid config; otherwise mSkipMqtt keeps its
        // true default.
        if (MqttSettingsHandler.isConfigValid()) {
            LinearLayout layout = view.findViewById(R.id.stopwatch_mqtt_container);
            mMqttCheckbox = view.findViewById(R.id.stopwatch_enable_mqtt_checkbox);
            mSettingsBtn = view.findViewById(R.id.stopwatch_settings_button);

            layout.setVisibility(View.VISIBLE);

            mSkipMqtt = Preferences.getInstance(getContext()).getBoolean(SKIP_STOPWATCH_MQTT_KEY, false);

            // The checkbox shows the skip flag itself, so checked means no MQTT publishing.
            mMqttCheckbox.setChecked(mSkipMqtt);
            mMqttCheckbox.setOnCheckedChangeListener((compoundButton, skipMqtt) -> {
                Preferences.sSharedPreferences.edit().putBoolean(SKIP_STOPWATCH_MQTT_KEY, skipMqtt).apply();
                mSkipMqtt = skipMqtt;
            });

            mSettingsBtn.setOnClickListener(v -> openSettingsDialog());

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if needed. Binding is asynchronous, so mBound stays
        // false until onServiceConnected runs, and updateButtonsStates below does nothing until
        // then.
        mAppContext.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

        int state = Preferences.getInstance(mContext).getInt(STOPWATCH_PREFS_STATE, STOPWATCH_STOPPED);

        // For a persisted running or paused state the service is also started with no action.
        // onStartCommand then reloads the saved state and times from the preferences and, because
        // the action is null, calls stopSelf, which does not destroy a service that still has a
        // bound client.
        if (state == STOPWATCH_PAUSED || state == STOPWATCH_RUNNING) {
            mServiceIntent.setAction(null);
            mContext.startService(mServiceIntent);
        }
        updateButtonsStates();
    }

    private void setupButtons(View view) {
        mStartBtn = view.findViewById(R.id.stopwatch_button_start);
        mPauseBtn = view.findViewById(R.id.stopwatch_button_pause);
        mResetBtn = view.findViewById(R.id.stopwatch_button_reset);
        mLapBtn = view.findViewById(R.id.stopwatch_button_lap);

        mStartBtn.setOnClickListener(view1 -> startStopWatch());

        mPauseBtn.setOnClickListener(view1 -> pauseStopWatch());

        mResetBtn.setOnClickListener(view1 -> resetStopWatch());

        mLapBtn.setOnClickListener(view1 -> createLap());

    }


    /**
     * Goes through startService so the service is started, not only bound, and onStartCommand
     * reloads the saved buffer before startWatch; a paused watch therefore resumes from its total.
     * The button refresh below still sees the old state because onStartCommand runs later, so
     * startWatch sends UPDATE_BUTTONS to refresh them again.
     */
    private void startStopWatch() {
        if (!mBound) return;

        mServiceIntent.setAction("start_stopwatch");
        mContext.startService(mServiceIntent);
        updateButtonsStates();
    }

    /**
     * pauseWatch sends no button message, so the buttons are refreshed here.
     */
    private void pauseStopWatch() {
        if (!mBound) return;
        mService.pauseWatch();
        updateButtonsStates();
    }

    private void resetStopWatch() {
        if (!mBound) return;
        mService.resetWatch();
        mLapsCount = 0;
        updateButtonsStates();
    }


    /**
     * Visibility by state: running shows Pause and Lap; paused shows Start, Reset and Lap; stopped
     * shows only Start.
     */
    private void updateButtonsStates() {
        if (!mBound) return;
        mStartBtn.setVisibility((mService.mStopwatchState == STOPWATCH_RUNNING) ? View.GONE : View.VISIBLE);
        mPauseBtn.setVisibility((mService.mStopwatchState == STOPWATCH_RUNNING) ? View.VISIBLE : View.GONE);
        mResetBtn.setVisibility((mService.mStopwatchState == STOPWATCH_PAUSED) ? View.VISIBLE : View.GONE);
        mLapBtn.setVisibility((mService.mStopwatchState == STOPWATCH_STOPPED) ? View.GONE : View.VISIBLE);

    }


    private void createLap() {
        if (!mBound) return;
        mService.createLap();
    }

    private void setText(String text) {
        mTimerText.setText(text);
    }


    /**
     * Rebuilds the table from the whole array each time instead of appending, so the same code
     * serves the initial restore, each new lap and a reset.
     */
    private void updateLaps(JSONArray jsonArray) {
        int count = 0, lapsCount = 0;

        mLapsCount = lapsCount;

        // Keep the header row, drop all lap rows
        mLapsLayout.removeViewsInLayout(1, mLapsLayout.getChildCount() - 1);
        // resetWatch sends a null array, which hides the table and leaves mLapsCount at zero.
        if (jsonArray == null || jsonArray.length() == 0) {
            mLapsLayout.setVisibility(View.GONE);
            return;
        }

        mLapsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < jsonArray.length(); i++) {
            // The counter rises before parsing, so each row is numbered by its array position plus
            // one, even when an earlier entry fails to parse and is skipped.
            count++;
            try {
                JSONObject obj = jsonArray.getJSONObject(i);

                TableRow row = (TableRow) View.inflate(mContext, R.layout.stopwatch_lap_tablerow, null);
                TextView numView = row.findViewById(R.id.stopwatch_lap_num);
                TextView totalTimeView = row.findViewById(R.id.stopwatch_lap_total_time);
                TextView lapTimeView = row.findViewById(R.id.stopwatch_lap_time);

                numView.setText(String.valueOf(count));
                totalTimeView.setText(obj.getString("total_time"));
                lapTimeView.setText(obj.getString("lap_time"));
                mLapsLayout.addView(row);

            } catch (JSONException e) {
                Timber.e(e, "JSON Error");
            }
        }

        // Ends as the array length, which also counts entries whose row could not be built.
        mLapsCount = count;
    }

    private void publishMsg(){
        if (mSkipMqtt) return;

        // Map the stopwatch state to its MQTT event type
        switch (mStopwatchEventHolder.getState()) {
            // STOPWATCH_ADD_LAP and STOPWATCH_RESUMED are never stored states; the service passes
            // them only to stateUpdated. A value with no case leaves the holder's previous type
            // and topic in place.
            case STOPWATCH_STOPPED:
                mStopwatchEventHolder.setEventType(STOPWATCH_MQTT_RESET);
                mStopwatchEventHolder.setTopic(MqttSettingsHandler.getStopwatchTopic(STOPWATCH_MQTT_RESET));
                break;
            case STOPWATCH_RUNNING:
                mStopwatchEventHolder.setEventType(STOPWATCH_MQTT_STARTED);
                mStopwatchEventHolder.setTopic(MqttSettingsHandler.getStopwatchTopic(STOPWATCH_MQTT_STARTED));
                break;

            case STOPWATCH_PAUSED:
                mStopwatchEventHolder.setEventType(STOPWATCH_MQTT_PAUSED);
                mStopwatchEventHolder.setTopic(MqttSettingsHandler.getStopwatchTopic(STOPWATCH_MQTT_PAUSED));
                break;

            case STOPWATCH_ADD_LAP:
                mStopwatchEventHolder.setEventType(STOPWATCH_MQTT_LAP);
                mStopwatchEventHolder.setTopic(MqttSettingsHandler.getStopwatchTopic(STOPWATCH_MQTT_LAP));
                break;
            case STOPWATCH_RESUMED:
                mStopwatchEventHolder.setEventType(STOPWATCH_MQTT_RESUMED);
                mStopwatchEventHolder.setTopic(MqttSettingsHandler.getStopwatchTopic(STOPWATCH_MQTT_RESUMED));
                break;

        }
        MqttSettingsHandler.publishPayload(mStopwatchEventHolder);

    }

    private void openSettingsDialog() {
        StopwatchSettingsDialog dialog = new StopwatchSettingsDialog();
        dialog.show(getChildFragmentManager(), null);
    }


    /**
     * A running or paused service is left going as a foreground service, so time keeps counting
     * while the screen is hidden; a stopped one is stopped here. mService is null if the binding
     * never connected.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mService != null && mService.mStopwatchState == STOPWATCH_STOPPED)
            mContext.stopService(mServiceIntent);
    }

    /**
     * Unbinds on the application context that onResume bound with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAppContext.unbindService(mConnection);
        mBound = false;
    }
}
