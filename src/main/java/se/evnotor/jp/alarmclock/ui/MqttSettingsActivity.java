/*
 * Presents the MQTT settings menu and edits the broker connection preferences. onCreate builds a
 * six-row list whose click positions lead to the host dialog, the credentials dialog, the defaults
 * dialog fragment and three further settings activities. Between onStart and onStop the activity
 * is registered on the default EventBus. onResume posts a RequestMqttState, and onEvent writes the
 * reply into the connection-state label. The host and credentials dialogs save their fields to
 * preferences. When MqttSettingsHandler then reports a valid config, they stop the MQTT service
 * and start it again with the test-connect action.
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.support.Events;
import se.evnotor.jp.alarmclock.ui.dialogs.MqttDefaultsDialog;

import timber.log.Timber;

public class MqttSettingsActivity extends AppCompatActivity {

    /**
     * Stores the string keys "MQTT_Host", "MQTT_Port", "MQTT_Username", "MQTT_Password" and
     * "MQTT_Client_id". The Wi-Fi and TLS flags go through DataModel's Preferences instead.
     */
    Preferences mPreferences;
    public static final String SHOW_SSIDS_ACTION = "se.example.alarmclock.SHOW_WIFI_SSID";

    TextView mMqttStateTextView;
    /**
     * Held so onStop can dismiss the defaults dialog if it is still showing.
     */
    MqttDefaultsDialog mMqttDefaultsDialog;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_mqtt_settings);
        mPreferences = new Preferences(this);
        mMqttStateTextView = findViewById(R.id.mqtt_settings_connection_state);
        // Shows "?" until an onEvent reply supplies the real state.
        mMqttStateTextView.setText(getString(R.string.mqtt_settings_state, "?"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        setLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here comes before onResume posts the state request, so the reply reaches
        // onEvent. Unregistering happens in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted on every resume, so the label refreshes each time the activity comes back to the
        // foreground.
        EventBus.getDefault().post(new Events.RequestMqttState());
    }

    /**
     * Priority 2 lets this subscriber receive the event ahead of lower-priority subscribers on the
     * same thread mode. MAIN delivers it on the UI thread, where setText must run.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN)
    public void onEvent(Events.SendMqttConnectionState message){
        Timber.d("Event message: %s", message.getState());

        String connectionText = message.getState();
        mMqttStateTextView.setText(getString(R.string.mqtt_settings_state, connectionText));
    }

    private void setLayout() {
        mRecyclerView = findViewById(R.id.mqtt_settings_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Each row is a one-element array holding its title. A row's index in this list is the
        // position the click switch below tests, so reordering these adds means reordering the
        // cases too.
        ArrayList<String[]> listItems = new ArrayList<>();

        // Host
        listItems.add(new String[]{ getResources().getString(R.string.mqtt_host)});
        // Credentials
        listItems.add(new String[]{ getResources().getString(R.string.mqtt_credentials)});
        // defaults
        listItems.add(new String[]{ getResources().getString(R.string.mqtt_defaults)});
        // General topic
        listItems.add(new String[]{ getResources().getString(R.string.mqtt_settings_topic)});
        // timer topics
        listItems.add(new String[]{ getResources().getString(R.string.mqtt_timer_topics)});
        listItems.add(new String[]{ getResources().getString(R.string.mqtt_add_alarms)});

        // The lambda receives the clicked row's position; a position outside 0 to 5 matches no
        // case and does nothing.
        CustomListCreator.getInstance(this, mRecyclerView, listItems, (view, position) -> {
            switch (position) {
                case 0:
                    openHostDialog();
                    break;
                case 1:
                    openCredentialsDialog();
                    break;
                case 2:
                    openMqttDefaultsDialog();
                    break;
                case 3:
                    startActivity(new Intent(this, MqttAlarmTopicsSettings.class));
                    break;
                case 4:
                    startActivity(new Intent(this, MqttTimerTopicsSettings.class));
                    break;
                case 5:
                    startActivity(new Intent(this, AlarmOverMqttActivity.class));
                    break;
            }
        });

    }

    private void openHostDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.mqtt_host));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels: 150 on the left and right, 60 on top.
        layout.setPadding(150,60,150,0);

        final EditText inputHost = new EditText(this);
        inputHost.setHint(getResources().getString(R.string.mqtt_host));
        // Pre-filled with the saved host, or left empty when none is stored.
        inputHost.setText(mPreferences.getString("MQTT_Host", ""));
        inputHost.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        TextInputLayout inputHostLayout = new TextInputLayout(this);
        inputHostLayout.setId(View.generateViewId());
        inputHostLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Wrapping the EditText in a TextInputLayout shows its hint as a floating label.
        inputHostLayout.addView(inputHost);

        layout.addView(inputHostLayout);

        //Port
        final EditText inputPort = new EditText(this);
        inputPort.setHint(getResources().getString(R.string.mqtt_port));
        inputPort.setText(mPreferences.getString("MQTT_Port", ""));
        // Limits the keyboard to digits, but the port is still stored as a string.
        inputPort.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextInputLayout inputPortLayout = new TextInputLayout(this);
        inputPortLayout.setId(View.generateViewId());
        inputPortLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputPortLayout.addView(inputPort);

        layout.addView(inputPortLayout);

        //Wifi switch
        final SwitchCompat wifiOnlyToggle = new SwitchCompat(this);
        wifiOnlyToggle.setText(getString(R.string.mqtt_host_only_wifi));
        // The Wi-Fi flag comes from DataModel's preferences, not from mPreferences.
        wifiOnlyToggle.setChecked(DataModel.getDataModel().getPreferences().isWiFiMode());
        layout.addView(wifiOnlyToggle);

        //TLS security check box
        final SwitchCompat tlsToggle = new SwitchCompat(this);
        tlsToggle.setText("TLS (beta)");
        tlsToggle.setChecked(DataModel.getDataModel().getPreferences().isTls());
        layout.addView(tlsToggle);
        // The watcher is attached after the saved host is filled in, so opening the dialog keeps
        // the stored Wi-Fi value. After that, every keystroke in the host field sets the switch
        // from isLanIP on the full text. This overrides any earlier manual toggle.
        inputHost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                boolean isLanIp = DataModel.getDataModel().isLanIP(charSequence.toString());
                wifiOnlyToggle.setChecked(isLanIp);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        TextView tlsInfo = new TextView(this);
        tlsInfo.setText(R.string.mqtt_tls_info);
        // Initial visibility follows the saved TLS flag, and the listener below keeps the text in
        // step with the switch.
        tlsInfo.setVisibility(tlsToggle.isChecked() ? View.VISIBLE : View.GONE);
        tlsToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            tlsInfo.setVisibility(b ? View.VISIBLE : View.GONE);
        });

        layout.addView(tlsInfo);


        // The ScrollView lets the form scroll when it is taller than the space the dialog has.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(layout);
        alertDialog.setView(scrollView);

        alertDialog.setPositiveButton(getResources().getString(R.string.settings_ok),
                (dialog, which) -> {
                    // Colons are stripped from the port, so ":1234" is saved as "1234".
                    String port = inputPort.getText().toString().replace(":","");
                    String host = inputHost.getText().toString();
                    String[] hostArray = host.split("://");
                    if(hostArray.length >= 2)
                        host = hostArray[1];
                    mPreferences.setString("MQTT_Host", host);
                    mPreferences.setString("MQTT_Port", port);
                    DataModel.getDataModel().getPreferences().setWiFiMode(wifiOnlyToggle.isChecked());
                    DataModel.getDataModel().getPreferences().setTls(tlsToggle.isChecked());
                    // The values are always saved. The service is restarted with the test-connect
                    // action only when isConfigValid passes; otherwise it is left as it is.
                    if (MqttSettingsHandler.isConfigValid()) {
                        MqttSettingsHandler.stopMqttService();
                        MqttSettingsHandler.startMqttService(MqttSettingsHandler.MQTT_SERVICE_ACTION_TEST_CONNECT);
                    }
        });

        // Nothing is written before OK, so Cancel discards every edit made in the dialog.
        alertDialog.setNegativeButton(getResources().getString(R.string.settings_cancel),
                (dialog, which) -> {

                }
        );
        alertDialog.show();
    }

    private void openCredentialsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.mqtt_credentials));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(150,60,150,0);

        final EditText inputUser = new EditText(this);
        inputUser.setHint(R.string.mqtt_username);
        inputUser.setText(mPreferences.getString("MQTT_Username", ""));

        TextInputLayout inputUserLayout = new TextInputLayout(this);
        inputUserLayout.setId(View.generateViewId());
        inputUserLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputUserLayout.addView(inputUser);

        layout.addView(inputUserLayout);

        //Password
        final EditText inputPassword = new EditText(this);
        // The password variation masks the typed characters.
        inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputPassword.setHint(R.string.mqtt_password);
        inputPassword.setText(mPreferences.getString("MQTT_Password", ""));

        TextInputLayout inputPasswordLayout = new TextInputLayout(this);
        inputPasswordLayout.setId(View.generateViewId());
        inputPasswordLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputPasswordLayout.addView(inputPassword);

        layout.addView(inputPasswordLayout);

        final EditText inputClientId = new EditText(this);
        inputClientId.setInputType(InputType.TYPE_CLASS_TEXT);
        inputClientId.setHint(R.string.mqtt_client_id);
        inputClientId.setText(mPreferences.getString("MQTT_Client_id", ""));

        TextInputLayout inputClientIdLayout = new TextInputLayout(this);
        inputClientIdLayout.setId(View.generateViewId());
        inputClientIdLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputClientIdLayout.addView(inputClientId);

        layout.addView(inputClientIdLayout);


        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(layout);
        alertDialog.setView(scrollView);

        alertDialog.setPositiveButton(getResources().getString(R.string.settings_ok),
                (dialog, which) -> {
                    // A field that is empty or holds only spaces is saved as null. Otherwise the
                    // text is saved as typed, with spaces kept, so "  " becomes null and " bob "
                    // stays " bob ".
                    String user = inputUser.getText().toString().replace(" ","").equals("") ? null : inputUser.getText().toString();
                    String password = inputPassword.getText().toString().replace(" ","").equals("") ? null : inputPassword.getText().toString();
                    String clientId = inputClientId.getText().toString().replace(" ","").equals("") ? null : inputClientId.getText().toString();

                    mPreferences.setString("MQTT_Username", user);
                    mPreferences.setString("MQTT_Password", password);
                    mPreferences.setString("MQTT_Client_id", clientId);
                    // The same rule as the host dialog: restart for a test connection only when
                    // the config is valid.
                    if (MqttSettingsHandler.isConfigValid()) {
                        MqttSettingsHandler.stopMqttService();
                        MqttSettingsHandler.startMqttService(MqttSettingsHandler.MQTT_SERVICE_ACTION_TEST_CONNECT);
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.settings_cancel),
                (dialog, which) -> {

                }
        );
        alertDialog.show();
    }

    private void openMqttDefaultsDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back-stack entry, if any, before the new dialog is shown.
        fm.popBackStack();

        // Create and show the dialog.
        mMqttDefaultsDialog = new MqttDefaultsDialog();
        mMqttDefaultsDialog.show(fm,  null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        Timber.d("On stop");
        if (mMqttDefaultsDialog != null) {
            // dismissAllowingStateLoss is used because onStop can follow onSaveInstanceState. A
            // plain dismiss commits a fragment transaction that would throw after the state is
            // saved.
            mMqttDefaultsDialog.dismissAllowingStateLoss();
        }
        // Matches the register call in onStart, so events stop reaching this activity once it is
        // no longer visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled without calling super; only home has an effect.
        return true;
    }
}
