/*
 * Sets up the main screen: it moves stored data into device-protected storage, sends first-time
 * users to the intro screen, and hosts the bottom-navigation fragments. On each resume it turns
 * the launching intent's action into a navigation to the stopwatch, timer or settings destination,
 * then clears that action. It also starts the MQTT service when subscriptions exist and copies old
 * MQTT default-event values into the per-timer-type MQTT settings. onCreate must run first because
 * it creates mNavController, which checkActions needs in onResume.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Map;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.billing.BillingModel;
import se.evnotor.jp.alarmclock.data.Ads;
import se.evnotor.jp.alarmclock.data.Changes;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;

import timber.log.Timber;

public class AlarmsActivity2 extends AppCompatActivity {
    // Intent action for sending to start timer with the correct layout
    public static final String START_TIMER_FRAGMENT_ACTION = "se.evnotor.jp.alarmclock.ui.timer.SET_TIMER_ACTIVE_LAYOUT";
    // Implicit intent action for stopwatch layout
    public static final String START_STOPWATCH_FRAGMENT_ACTION = "se.evnotor.jp.alarmclock.ui.stopwatch.SET_STOPWATCH_ACTIVE_LAYOUT";
    /**
     * This action and START_STOPWATCH_FRAGMENT_ACTION lead to the same destination, and the exact
     * action string is passed along so the stopwatch fragment can tell which one launched it.
     */
    public static final String START_STOPWATCH_FRAGMENT_ACTION_FROM_SERVICE = "se.evnotor.jp.alarmclock.ui.stopwatch.SET_STOPWATCH_ACTIVE_LAYOUT_FROM_SERVICE";
    public static final String START_SETTINGS_FRAGMENT_ACTION = "se.evnotor.jp.alarmclock.ui.stopwatch.START_SETTINGS_FRAGMENT_ACTION";
    /**
     * Created in onCreate and used by checkActions on every resume to switch the bottom-navigation
     * destination.
     */
    NavController mNavController;
    public BillingModel mBillingModel;
    AlertDialog.Builder mWifiAlertDialog;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The migration below runs on every create, before any preference is read here; repeated
        // runs copy the preference values only once because of the flag it stores.
        super.onCreate(savedInstanceState);

        // Migrate all data to the protected storage
        migrateToProtectedStorage();

        // Start the first start activity if first start
        if(!DataModel.getDataModel().getPreferences().getBoolean("first_info_seen_key", false)) {
            // On first start this activity hands over to the intro screen and finishes. An
            // activity that calls finish() inside onCreate skips onStart and onResume, so the
            // views and mNavController that onResume and onStart would need are never used.
            Intent intent = new Intent(getApplicationContext(), FirstStartActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Set user theme
        setTheme(DataModel.getDataModel().getDefaultTheme());

        // The theme is set after super.onCreate but before setContentView, so the layout is
        // inflated with the user's theme.
        HolidayModel.scheduleSync();

        setContentView(R.layout.activity_alarms2);

        // Hide the toolbar
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        BottomNavigationView bottomNav = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_stopwatch, R.id.navigation_timer, R.id.navigation_settings)
                .build();
        // The NavController comes from the nav_host_fragment in the layout, so it can only be
        // looked up after setContentView. setupWithNavController then makes bottom-bar taps
        // navigate and keeps the selected item in step with the current destination.
        mNavController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(bottomNav, mNavController);

        /* In App purchases */
        mBillingModel = new BillingModel(this);

        // Clear old logs
        LogDatabase.clearOldLogs();

        // A missing value reads as 0, so fresh installs also get the dialog; any stored value of 9
        // or more skips it.
        if(DataModel.getDataModel().getPreferences().getInt("app_version_name", 0) < 9) {
            // Show the about dialog
            AboutActivity.newVersionDialog(this);
        }

        handleChanges();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Ads load on every start, not only in onCreate, and are given both the ad container and
        // the alarms container.
        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The launching intent's action is handled once, then cleared so a later resume does not
        // replay it.
        checkActions(getIntent());
        getIntent().setAction(null);

        // Start the MQTT service if there are subscriptions
        if(SubscriptionsDatabase.isNotEmpty()) {
            // Runs on every resume, so the service is requested again each time the screen comes
            // back while subscriptions exist.
            MqttSettingsHandler.startMqttService();
        }
    }

    private void loadAds() {
        Ads.loadAds(this, findViewById(R.id.alarm_list_ad_container), findViewById(R.id.alarms_container));
    }

    private void checkActions(Intent intent) {
        // No action means a normal launch, or a resume after onResume has already cleared the
        // action.
        if(intent.getAction() == null) return;

        Bundle bundle = new Bundle();

        // Each case puts the action string under "action" so the destination can pick its layout.
        // Any other action does nothing and the bundle is discarded.
        switch(intent.getAction()) {
            case START_STOPWATCH_FRAGMENT_ACTION:
                // Fall through
            case START_STOPWATCH_FRAGMENT_ACTION_FROM_SERVICE:
                bundle.putString("action", intent.getAction());
                mNavController.navigate(R.id.navigation_stopwatch, bundle);
                break;
            case START_TIMER_FRAGMENT_ACTION:
                // Fall through
            case "se.evnotor.jp.alarmclock.TIMER_FINISHED":
                bundle.putString("action", intent.getAction());
                mNavController.navigate(R.id.navigation_timer, bundle);
                break;
            case START_SETTINGS_FRAGMENT_ACTION:
                bundle.putString("action", intent.getAction());
                mNavController.navigate(R.id.navigation_settings, bundle);
                break;
        }
    }

    private void migrateToProtectedStorage() {
        Context context;
        // Before API 24 (N) there is no device-protected storage, so the normal application
        // context is used and nothing is moved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            context = getApplicationContext();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Move database to protected storage
            if(!context.moveDatabaseFrom(this, "AlarmClockSQL.db")) {
                Timber.e("Failed to migrate database");
            } else {
                Timber.i("Database migrated");
            }

            // Move shared preferences to protected storage
            if(!context.moveSharedPreferencesFrom(this, "se.evnotor.jp.alarmclock.SHARED_PREFS_FILE")) {
                Timber.e("Failed to migrate shared preferences");
            } else {
                Timber.i("Prefs migrated");
            }
        }

        // Opened after the move, so it reads the moved file
        SharedPreferences sharedPreferences = context.getSharedPreferences("se.evnotor.jp.alarmclock.SHARED_PREFS_FILE", Context.MODE_PRIVATE);

        // Migrate all preference values to the new file in protected storage
        if(!sharedPreferences.getBoolean("PREFS_MIGRATED_TO_PRIVATE", false)) {
            // Default preferences as we use these
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Copy all values into the protected storage preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Each entry is written with the setter for its runtime type. Values of other types,
            // such as string sets, are not copied.
            Map<String, ?> entries = defaultPreferences.getAll();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if(value instanceof Integer) {
                    Timber.d("Integer key (%s) with value: %s", key, value);
                    editor.putInt(key, (Integer) value);
                } else if(value instanceof String) {
                    Timber.d("String key (%s) with value: %s", key, value);
                    editor.putString(key, (String) value);
                } else if(value instanceof Boolean) {
                    Timber.d("Boolean key (%s) with value: %s", key, value);
                    editor.putBoolean(key, (Boolean) value);
                } else if(value instanceof Long) {
                    Timber.d("Long key (%s) with value: %s", key, value);
                    editor.putLong(key, (Long) value);
                } else if((value instanceof Double) || (value instanceof Float)) {
                    Timber.d("Double key (%s) with value: %s", key, value);
                    editor.putFloat(key, (Float) value);
                }
            }

            // Remember that we have migrated so we don't duplicate everything
            editor.putBoolean("PREFS_MIGRATED_TO_PRIVATE", true);
            // The copied values and the flag are written together in one apply(), so the flag is
            // saved only alongside the values.
            editor.apply();
        }
    }

    /**
     * Applies one-off data changes, then fills the new per-type timer MQTT settings from the old
     * default-event table. Every setting that already holds a value is left as it is.
     */
    private void handleChanges() {
        // Add the stopwatch change once
        Changes.addStopwatchChange();

        // Add the changes to add the dismiss over mqtt
        Changes.addDismissOverMqttColumn();

        // Change and deprecate old wifi setup
        Changes.deprecateWiFiSettings(this);

        // Try migrating old data if exists
        for(int mqttType = 0; mqttType < MqttSettingsHandler.MQTT_TIMER_TYPES_MAP.size(); mqttType++) {
            int defaultEventType;

            // Maps each new timer type index to its old default-event type. Any index without a
            // case gets -1.
            switch(mqttType) {
                case MqttSettingsHandler.TIMER_MQTT_STARTED_NEW:
                    defaultEventType = MqttSettingsHandler.TIMER_MQTT_STARTED;
                    break;
                case MqttSettingsHandler.TIMER_MQTT_RESET_NEW:
                    defaultEventType = MqttSettingsHandler.TIMER_MQTT_RESET;
                    break;
                case MqttSettingsHandler.TIMER_MQTT_PAUSED_NEW:
                    defaultEventType = MqttSettingsHandler.TIMER_MQTT_PAUSED;
                    break;
                case MqttSettingsHandler.TIMER_MQTT_FINISHED_NEW:
                    defaultEventType = MqttSettingsHandler.TIMER_MQTT_FINISHED;
                    break;
                default:
                    defaultEventType = -1;
                    break;
            }

            // Only a non-null cursor is used; a null cursor leaves that timer type unchanged.
            Cursor defaultEventCursor = MqttDefaultEventsDatabase.getDefaultType(defaultEventType);

            // There is old val so take that one
            if(defaultEventCursor != null) {
                // The event column is stored as text and parsed to int here. It is used below as
                // the payload type.
                int mqttDefaultEventType = Integer.parseInt(defaultEventCursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_EVENT_INDEX));

                // Topic
                if(MqttSettingsHandler.getTimerTopic(mqttType).equals("MQTT_NO_VALUE")) {
                    MqttSettingsHandler.setTimerTopic(mqttType, defaultEventCursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TOPIC_INDEX));
                }

                // Message
                if(MqttSettingsHandler.getTimerMessage(mqttType).equals("MQTT_NO_VALUE")) {
                    MqttSettingsHandler.setTimerMessage(mqttType, defaultEventCursor.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_PAYLOAD_INDEX));
                }

                // Payload type
                if((mqttDefaultEventType != 7) && MqttSettingsHandler.getTimerPayloadType(mqttType) == -1) {
                    if(mqttDefaultEventType == 8) {
                        mqttDefaultEventType = 7;
                    }
                    MqttSettingsHandler.setTimerPayloadType(mqttType, mqttDefaultEventType);
                }

                // QOS
                if(MqttSettingsHandler.getTimerQos(mqttType) == -1) {
                    // A QoS of -1 means unset, so the old value is taken only in that case.
                    MqttSettingsHandler.setTimerQos(mqttType, defaultEventCursor.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_QOS_INDEX));
                }
            }
        }
    }
}
