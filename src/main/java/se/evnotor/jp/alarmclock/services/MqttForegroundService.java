/*
 * Keeps one MQTT connection to the configured broker alive inside a foreground service. It
 * publishes queued messages and subscribes to alarm topics, so that incoming messages can start,
 * add or dismiss alarms. Each start intent first calls connect(), which may enable Wi-Fi and wait
 * for a Wi-Fi network, then builds the Paho async client lazily in initClient(); the intent's
 * action is handled afterwards, so queued publishes are flushed by onMqttConnected() when the
 * asynchronous connect succeeds. The static connectionState string drives isConnected(), the
 * status notification and the state events on the default EventBus, while mCurrentSubscriptions
 * holds every topic that subscribe() sends. Failures hand reconnects to MqttScheduler, and
 * stopIfNoSubsAndPublish() stops the service once there is nothing to publish, no stored
 * subscription and no dismiss topic.
 */
package se.evnotor.jp.alarmclock.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.ArrayMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.database.MqttDefaultEventsDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.receivers.StopServiceReceiver;
import se.evnotor.jp.alarmclock.services.workers.MqttScheduler;
import se.evnotor.jp.alarmclock.support.Events;
import se.evnotor.jp.alarmclock.ui.MqttSettingsActivity;

import timber.log.Timber;

/**
 * Foreground service that handles mqtt connections.
 */
public class MqttForegroundService extends Service {
    /**
     * Values stored in connectionState. setCurrentState() maps each one to a notification text in
     * updateNotification() and posts it as Events.SendMqttConnectionState.
     */
    public static final String INITIAL = "initial";
    public static final String DISCONNECTED = "disconnected";
    public static final String RECONNECTING = "reconnecting";
    public static final String CONNECTED = "connected";

    protected static final String CONNECTING = "connecting";
    protected static final String CONFIG_ERROR = "config_error";
    protected static final String CONNECTION_ERROR = "connection_error";
    protected static final String PUBLISHING = "publishing";
    protected static final String WIFI_WAITING = "waiting_wifi";
    protected static final String ERROR = "error";
    protected static final String ERROR_URL = "error_url";
    protected static final String TLS_ERROR = "tls_error";

    /**
     * One id per notification kind, so each notify() with the same id replaces the previous one.
     * Id 100 is shared by startForeground() and the state updates, so state changes rewrite the
     * foreground notification itself.
     */
    private final static int NOTIFICATION_ID = 100;
    private final static int NOTIFICATION_ARRIVED_ID = 101;
    private final static int NOTIFICATION_TEST_CONNECT_ID = 102;
    private final static int NOTIFICATION_NO_GPS_ID = 103;
    private static final String NOTIFICATION_CHANNEL = "MQTT Service";
    private static final String NOTIFICATION_ARRIVED_CHANNEL = "MQTT Message arrived";
    private static final String NOTIFICATION_ARRIVED_GROUP = "se.evnotor.jp.alarmclock.GROUP_ARRIVED_MSG";
    private static final String NOTIFICATION_TEST_CHANNEL = "MQTT Test connection";
    private static final String NOTIFICATION_NO_GPS_CHANNEL = "MQTT GPS Not enabled";
    private static final int CONN_ATTEMPTS_MAX = 20; // Attempts to try and reconnect before a fullstop
    private static final int ADD_ALARM_SUBSCRIPTION_ID = -1; // Key of the add alarm topic among the subscriptions

    /**
     * Returned from onBind(); getService() hands bound callers this running instance directly.
     */
    private final IBinder mMqttServiceBinder = new MqttServiceBinder();
    private String mCurrentAction;
    private boolean mIsTestConnect = false;
    private IncomingMessageProcessor mIncomingMessageProcessor;
    /**
     * Both are set in onCreate(); the context comes from DataModel rather than from the service,
     * and it is used for every notification and pending intent built below.
     */
    static MqttForegroundService instance;
    static Context mContext;

    EventBus mEventBus = new EventBus();
    MqttScheduler mMqttScheduler;
    /**
     * createNotification() caches its builder here, and onCreate() stores that same builder in
     * mStateNotification. The foreground notification and the state notification are therefore one
     * builder posted under NOTIFICATION_ID.
     */
    NotificationCompat.Builder mNotificationCompat;
    NotificationCompat.Builder mStateNotification; // Notification that followes the connection state
    NotificationManager mNotificationManager;

    // Wait for wifi to be activated
    ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Assigned only in the Wi-Fi branch of connect(), which also sets mActivatingWifi. The timeout
     * runnable and onDestroy() use it only while that flag is true, so they never see it unset.
     */
    ConnectivityManager mConnectivityManager;
    MqttConnectOptions mMqttConnectOptions;
    public CustomMqttAsyncClient mCustomMqttAsyncClient;
    ArrayList<String> notificationList = new ArrayList<>(); // used for incoming notification
    ArrayMap<String, String> publishMsgQueue = new ArrayMap<>();
    /**
     * Holders wait here whatever the connection state; publishMsg() sends all of them and then
     * empties the list.
     */
    ArrayList<MqttPublishHolder> mPublishMsgQueueNew = new ArrayList<>();
    NotificationRemovedReceiver mNotificationRemovedReceiver = new NotificationRemovedReceiver();
    /**
     * While true, connect() returns false at once, so only one network callback and one timeout
     * are pending at a time.
     */
    boolean mActivatingWifi = false; // If we tried to activate wlan to send mqtt
    AlarmValuesHolder mAlarmValuesHolder;
    /**
     * Static, so all code reading isConnected() sees one shared value; it stays null until
     * onCreate() sets INITIAL.
     */
    public static String connectionState;
    private int connectionAttempts = 0; // Mqtt tries to reconnect, but if the config is wrong it will do a stop. Keep track of attempts so it stops.
    /**
     * Key is a subscription row id, ADD_ALARM_SUBSCRIPTION_ID for the add-alarm topic, or
     * getDismissIdConstant(event id) for the dismiss topic. Value is {topic, QoS as a decimal
     * string}, which subscribe() parses back with Integer.parseInt.
     */
    private ArrayMap<Integer, String[]> mCurrentSubscriptions = new ArrayMap<>();
    private String lastConnectId;

    /**
     * A Handler built without a Looper binds to the thread that constructs the service, the main
     * thread for an Android service, so the timeout runs there.
     */
    private Handler mWifiHandler = new Handler();
    /**
     * Posted 30 seconds after connect() starts waiting for Wi-Fi; when no Wi-Fi network arrives
     * first, it drops the callback, clears the flag and stops the service.
     */
    Runnable mWaitForWifiRunnable = () -> {
        Timber.d("WiFi not connected within 30 seconds, stopping service");
        LogDatabase.warn(getString(R.string.log_wifi_not_connected_20_sec), null);
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        mActivatingWifi = false;
        stopSelf();
    };

    private String publishTopic;
    private String publishMsg;
    /**
     * Full topic, prefix included. While non-null it keeps the service alive in
     * stopIfNoSubsAndPublish() and deliveryComplete(), and messageArrived() compares incoming
     * topics against it.
     */
    private String mDismissTopic;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = DataModel.getDataModel().getContext();
        instance = this;
        // Needed before the next two calls: both setupNotificationChannels() and setCurrentState()
        // post through mNotificationManager.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        setupNotificationChannels();
        // Must be set before setCurrentState(), because updateNotification() writes its text into
        // this builder.
        mStateNotification = createNotification();
        // Posts the first status notification under id 100 before onStartCommand() promotes it
        // with startForeground().
        setCurrentState(INITIAL);
        mMqttScheduler = new MqttScheduler();
        mIncomingMessageProcessor = new IncomingMessageProcessor(mContext);
        LogDatabase.info(getString(R.string.mqtt_starting_service), null);
        // EventBus throws if the same subscriber is registered twice, so the check guards against
        // a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calls such as publishMsg() below need the service already in the foreground, which is
        // why startForeground() comes right after.
        super.onStartCommand(intent, flags, startId);
        // Send to foreground, even if action is stopService
        startForeground(NOTIFICATION_ID, getNotification());
        // Set on every start, before connecting, so a test flag from an earlier start does not
        // carry over and the connect callbacks of a test connection see it.
        mIsTestConnect = intent != null && MqttSettingsHandler.MQTT_SERVICE_ACTION_TEST_CONNECT.equals(intent.getAction());
        // Connect, but only if config is valid
        if(!MqttSettingsHandler.isConfigValid()) {
            // With an invalid config the action below is still handled; a publish is queued but
            // stays unsent until a later start connects.
            setCurrentState(CONFIG_ERROR);
        } else {
            connect(); // Connect. Activates wifi first if the broker needs it
        }
        // A START_STICKY restart delivers a null intent; it only reconnects and leaves the queue
        // and the subscription map unchanged.
        if(intent == null || intent.getAction() == null) { // No action to handle
            return START_STICKY;
        }
        // A missing alarmId extra gives 0; a new holder replaces the previous one on every start
        // that carries an action.
        mAlarmValuesHolder = new AlarmValuesHolder(intent.getIntExtra("alarmId", 0));
        mCurrentAction = intent.getAction();
        Timber.d("Action: %s", mCurrentAction);
        switch (mCurrentAction) {
            case "se.evnotor.jp.alarmclock.MQTT_SERVICE_PUBLISH":
                MqttPublishHolder holder = intent.getParcelableExtra("publish_holder_parcel");
                // TYPE_ALARM marks a holder that is an AlarmMqttEventHandler, and the cast relies on
                // that.
                if(holder != null && holder.getType() == MqttPublishHolder.TYPE_ALARM) {
                    ((AlarmMqttEventHandler) holder).setAlarmValuesHolder(mAlarmValuesHolder);
                }
                addToPublishQueue(holder);
                // When not yet connected, the holder waits in the queue. The connect() started
                // above finishes asynchronously and onMqttConnected() then publishes it.
                if (isConnected()) {
                    publishMsg();
                }
                break;
            case "se.evnotor.jp.alarmclock.MQTT_UNSUBSCRIBE":
                // Unlike changeSubscription, this needs CONNECTED; otherwise the request is
                // dropped and the map entry stays.
                if (isConnected()) {
                    unsubscribe(intent.getIntExtra("mqtt_service_intent_extra_id", 0), intent.getStringExtra("mqtt_service_intent_extra_unsub_topic"));
                }
                break;
            case "se.evnotor.jp.alarmclock.MQTT_TEXT_CONNECTION":
                // connect() has already run, so only its asynchronous callbacks (onSuccess,
                // onFailure, connectionLost) read this value. Exceptions thrown synchronously
                // inside connect() were handled with the value set at the top of this method.
                mIsTestConnect = true;
                Timber.d("Test connection");
                LogDatabase.info(getString(R.string.log_mqtt_test_connection), null);
                break;
            case "se.evnotor.jp.alarmclock.MQTT_CHANGE_SUBSCRIPTION":
                // Runs without a connection check; changeSubscription() itself returns early when
                // no client exists yet.
                changeSubscription(intent.getIntExtra("mqtt_service_intent_extra_id", 0), intent.getStringExtra("mqtt_service_intent_extra_publish_topic"));
                break;
            case "se.evnotor.jp.alarmclock.MQTT_TEST_PUBLISH":
                // Same path as the publish action but without attaching alarm values to the
                // holder.
                addToPublishQueue((MqttPublishHolder) intent.getParcelableExtra("publish_holder_parcel"));
                if (isConnected()) {
                    publishMsg();
                }
                break;
            case "se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS":
                // Rebuilds the map from the database and sends it. If not connected, subscribe()
                // does nothing and onMqttConnected() rebuilds and sends the map again later.
                addIncomingAlarmSubscriptions();
                subscribe();
                break;
            case "se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS":
                addSubscribeAlarmDismiss();
                break;
            case "se.evnotor.jp.alarmclock.MQTT_ALARM_DISMISS_STOP":
                unsubscribeAlarmDismiss();
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * Posts on the default EventBus, the same bus this service registers on, so RequestMqttState
     * handlers and UI subscribers share one channel.
     */
    public void setCurrentState(String state) {
        connectionState = state;
        updateNotification();
        Timber.d("Connection state now: %s", connectionState);
        EventBus.getDefault().post(new Events.SendMqttConnectionState(state));
    }

    /**
     * Reads the static field, so the value may have been written by any earlier instance in the
     * same process.
     */
    public String getCurrentState() {
        return connectionState;
    }

    // Build the four notifications channels for mqtt, if its not there
    private void setupNotificationChannels() {
        // Create notification channels for android oreo and up
       if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
           return;
       }

        // Main notification that state the status of the mqtt connection
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.mqtt_service_channel_name), NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(getString(R.string.mqtt_service_channel_description));
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // Message arrived
        notificationChannel = new NotificationChannel(NOTIFICATION_ARRIVED_CHANNEL, getString(R.string.message_arrived_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(getString(R.string.message_arrived_channel_description));
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // Test connection alerts
        notificationChannel = new NotificationChannel(NOTIFICATION_TEST_CHANNEL, getString(R.string.mqtt_test_channel_name), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(getString(R.string.mqtt_test_channel_description));
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // GPS not enable
        notificationChannel = new NotificationChannel(NOTIFICATION_NO_GPS_CHANNEL, getString(R.string.no_gps_enabled_notif), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(getString(R.string.no_gps_enabled_notif_desc));
        // Unlike the other three channels, this one keeps the default sound and vibration.
        mNotificationManager.createNotificationChannel(notificationChannel);


    }

    // Build notifications, does not need to be rebuilt every time
    private NotificationCompat.Builder createNotification() {
        // Building once means later text updates go through the same builder, along with its stop
        // action and colour.
        if(mNotificationCompat != null) {
            return mNotificationCompat;
        }
        Timber.d("Creating notification foreground");
        // Stop button
        Intent stopReceiverIntent = new Intent(mContext, StopServiceReceiver.class);
        // Request code 5000 keeps this broadcast distinct from the other pending intents here
        // (2000, 5001). FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        PendingIntent stopReceiverPendingintent = PendingIntent.getBroadcast(mContext, 5000, stopReceiverIntent, PendingIntent.FLAG_IMMUTABLE);
        // Stop button that is displayed on the notification
        NotificationCompat.Action stopAction = new NotificationCompat.Action(R.drawable.ic_delete_icon, getString(R.string.alarm_notification_stop), stopReceiverPendingintent);
        // build
        mNotificationCompat = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.mqtt_service_channel_name))
                .setContentText("MQTT Service running")
                .setSmallIcon(R.drawable.notification_logo)
                .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .addAction(stopAction)
                .setAutoCancel(true);
        return mNotificationCompat;
    }

    // Build and display notification that shows a message when message arrived. (notification group summary)
    private void createMessageNotification() {
        // With no collected lines there is nothing to summarise, so no notification is posted.
        if (notificationList.size() == 0) {
            return;
        }
        // Create the inbox style notifications from the arraylist
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Each stored text becomes one row of the inbox-style summary; the whole list is redrawn
        // on every call.
        for (int i = 0; i < notificationList.size(); i++) {
            inboxStyle.addLine(notificationList.get(i));
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, NOTIFICATION_ARRIVED_CHANNEL)
                .setContentTitle(getString(R.string.mqtt_message_arrived))
                .setSmallIcon(R.drawable.notification_logo)
                .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .setAutoCancel(false)
                .setShowWhen(true)
                .setStyle(inboxStyle)
                .setDeleteIntent(createPendingIntent())
                .setGroup(NOTIFICATION_ARRIVED_GROUP)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());
        mNotificationManager.notify(NOTIFICATION_ARRIVED_ID, notificationBuilder.build());
    }

    // Notification telling that gps is not enabled, opens the mqtt settings
    private void locationFailedNotification() {
        // Intent to start the mqtt settings activity
        Intent wifiTestIntent = new Intent(mContext, MqttSettingsActivity.class);
        wifiTestIntent.setAction("se.evnotor.jp.alarmclock.SHOW_WIFI_SSID"); // Action to go back to the gps_wifi
        // FLAG_UPDATE_CURRENT lets a repeated call with request code 5001 replace the extras of an
        // existing pending intent rather than keep the old ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(mContext, 5001, wifiTestIntent, flags);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_NO_GPS_CHANNEL)
                .setContentTitle(getString(R.string.no_gps_notif_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.no_gps_notif_text)))
                .setSmallIcon(R.drawable.notification_logo)
                .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis());
        mNotificationManager.notify(NOTIFICATION_NO_GPS_ID, notificationBuilder.build());
    }

    // Intent that is received when the user has dismissed the notifications
    public PendingIntent createPendingIntent() {
        // Request code 2000 keeps this pending intent separate from the stop (5000) and settings
        // (5001) ones.
        Intent intent = new Intent(mContext, NotificationRemovedReceiver.class);
        return PendingIntent.getBroadcast(mContext, 2000, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    // Notification returned when the started action is starting the service
    private Notification getNotification() {
        NotificationCompat.Builder notification = createNotification();
        if (notification == null) {
            return null;
        }
        return notification.build();
    }

    /**
     * A state without a case keeps the previous text. The notification is re-posted under
     * NOTIFICATION_ID each time, which refreshes the foreground notification because both use the
     * same builder.
     */
    private void updateNotification() {
        switch (connectionState) {
            case DISCONNECTED:
                mStateNotification.setContentText(getString(R.string.mqtt_disconnected));
                break;
            case CONNECTING:
                mStateNotification.setContentText(getString(R.string.mqtt_connecting));
                break;
            case CONNECTED:
                mStateNotification.setContentText(getString(R.string.mqtt_connected));
                break;
            case RECONNECTING:
                mStateNotification.setContentText(getString(R.string.mqtt_reconnecting));
                break;
            case ERROR:
                mStateNotification.setContentText(getString(R.string.mqtt_error));
                break;
            case ERROR_URL:
                mStateNotification.setContentText(getString(R.string.mqtt_url_error));
                break;
            case CONFIG_ERROR:
                mStateNotification.setContentText(getString(R.string.mqtt_config_error));
                break;
            case CONNECTION_ERROR:
                mStateNotification.setContentText(getString(R.string.mqtt_connection_error));
                break;
            case PUBLISHING:
                mStateNotification.setContentText(getString(R.string.mqtt_publishing));
                break;
            case WIFI_WAITING:
                mStateNotification.setContentText(getString(R.string.mqtt_waiting_wifi));
                break;
            case TLS_ERROR:
                mStateNotification.setContentText(getString(R.string.mqtt_tls_error));
                break;
            case INITIAL:
                mStateNotification.setContentText(getString(R.string.mqtt_service_running));
                break;
            default:
                break;
        }
        mNotificationManager.notify(NOTIFICATION_ID, mStateNotification.build());
    }

    // If user has pending a test connection in the preferences
    private void showTestConnectionNotification(String text) {
        // Only a test connection shows these results. They all use id 102, so each new result
        // replaces the previous one.
        if(!mIsTestConnect) {
            return;
        }
        Timber.d("Test connection notif");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_TEST_CHANNEL)
                .setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(getString(R.string.mqtt_service_channel_name))
                .setContentText(text)
                .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        mNotificationManager.notify(NOTIFICATION_TEST_CONNECT_ID, notificationBuilder.build());
    }

    /**
     * Runs on the main thread, and priority 2 puts it ahead of lower-priority subscribers on the
     * same thread mode. Re-posting the current state lets a newly registered listener get the
     * state without waiting for a change.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN)
    public void onEvent(Events.RequestMqttState event) {
        Timber.d("Request state");
        setCurrentState(getCurrentState());
    }

    @Override
    public void onDestroy() {
        Timber.d("Destroying foreground service");
        // Scheduled MqttScheduler work is cancelled before the client is disconnected.
        mMqttScheduler.cancelAllWorks();
        // A wait for Wi-Fi still running ends here, so no late network reconnects this service.
        if (mActivatingWifi) {
            mWifiHandler.removeCallbacks(mWaitForWifiRunnable);
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        try {
            if(mCustomMqttAsyncClient != null && mCustomMqttAsyncClient.isConnected()) {
                // disconnect() on the async client only starts the disconnect; the service does
                // not wait for it to finish.
                mCustomMqttAsyncClient.disconnect();
            }
        } catch (MqttException e) {
            Timber.e(e, "Exception when destroying service");
        }
        LogDatabase.info(getString(R.string.mqtt_stopping_service), null);
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMqttServiceBinder;
    }

    /**
     * Bound callers call getService() to reach public members such as connect() and
     * sendKeepAlive().
     */
    public class MqttServiceBinder extends Binder  {
        public MqttForegroundService getService() {
            return MqttForegroundService.this;
        }
    }

    /**
     * Built once. Host, port, TLS flag and client id are read only when mCustomMqttAsyncClient is
     * null, so later preference changes reach the client only after that field is cleared.
     */
    private boolean initClient() {
        if (mCustomMqttAsyncClient != null) {
            return true;
        }
        Timber.d("Init client");
        try {
            String tcpProtocol = "tcp";
            String tlsProtocol = "ssl";
            String protocol = tcpProtocol;
            if(DataModel.getDataModel().getPreferences().isTls()) {
                Timber.d("It's TLS");
                protocol = tlsProtocol;
            }
            // If set to null or the clientid is not set
            String clientId = DataModel.getDataModel().getPreferences().getMqttClientId();
            if(clientId == null || clientId.equals("")) {
                // The generated id is not stored, so each newly built client gets a different one.
                clientId = MqttClient.generateClientId();
            }
            String url = protocol + "://" + DataModel.getDataModel().getPreferences().getMqttHost() + ":" + DataModel.getDataModel().getPreferences().getMqttPort();
            Timber.d("URL: %s", url);
            String[] protocols = {tcpProtocol, tlsProtocol};
            // Uses the in-memory persistence below instead of Paho's file store.
            mCustomMqttAsyncClient = new CustomMqttAsyncClient(url, clientId, new CustomMqttClientPersistence());
            mCustomMqttAsyncClient.setCallback(mMqttCallback);
        } catch (Exception e) {
            e.printStackTrace();
            showTestConnectionNotification(e.getMessage());
            Timber.d("Error while init: " + e);
            LogDatabase.error(getString(R.string.mqtt_connection_error), e.getMessage());
            mCustomMqttAsyncClient = null;
            if(!mIsTestConnect) {
                mMqttScheduler.scheduleReconnectMqtt();
            } else {
                stopSelf();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true only when already connected or when the connect request has been handed to the
     * client; the real outcome arrives later in onSuccess or onFailure. Synchronized, so the Wi-Fi
     * callback thread and the main thread cannot run the checks and client setup at the same time.
     */
    public synchronized boolean connect () {
        if(isConnected()) {
            Timber.d("Already connected");
            return true;
        }
        if(isConnecting()) {
            Timber.d("Connecting already");
            return false;
        }
        if(!MqttSettingsHandler.isConfigValid()) {
            Timber.d("MQTT Not configured");
            return false;
        }
        // A Wi-Fi wait is already pending; its callback calls connect() again once a network
        // arrives.
        if(mActivatingWifi) {
            return false;
        }

        // Broker needs wifi but wifi is not connected: activate it and connect once it is available
        if((Preferences.getInstance(this).isWiFiMode() || DataModel.getDataModel().isLanIP(DataModel.getDataModel().getPreferences().getMqttHost()))
                && !DataModel.getDataModel().isWifiConnected()) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(true);
            }
            mActivatingWifi = true;
            Timber.d("Wifi not activated");
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            setCurrentState(WIFI_WAITING);
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Registered without a Handler, so this runs on a ConnectivityManager thread,
                    // not the main thread.
                    Timber.d("Wooooho, WiFi connected!");
                    mWifiHandler.removeCallbacks(mWaitForWifiRunnable);
                    // Dropped once used, so a later network does not connect again.
                    mConnectivityManager.unregisterNetworkCallback(this);
                    mActivatingWifi = false;
                    connect();
                }
            };
            mConnectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
            // Removing any earlier timeout first leaves exactly one pending 30-second stop.
            mWifiHandler.removeCallbacks(mWaitForWifiRunnable);
            mWifiHandler.postDelayed(mWaitForWifiRunnable, 30 * 1000);
            return false;
        }
        if (!initClient()) {
            return false;
        }
        Timber.d("Mqtt user innan: %s", DataModel.getDataModel().getPreferences().getMqttUser());
        Timber.d("Mqtt pass innan: %s", "****");
        String mqttUser = DataModel.getDataModel().getPreferences().getMqttUser();
        String mqttPass = DataModel.getDataModel().getPreferences().getMqttPass();
        // Connect options
        mMqttConnectOptions = new MqttConnectOptions();
        // The same 30-second value is handed to scheduleMqttCheckAlive() after a successful
        // connect.
        mMqttConnectOptions.setKeepAliveInterval(30);
        mMqttConnectOptions.setCleanSession(false); // Keep the session on reconnect
        // An empty string means no credentials, so the broker sees an anonymous connect.
        if(!mqttUser.equals("")) {
            mMqttConnectOptions.setUserName(mqttUser);
        }
        if(!mqttPass.equals("")) {
            mMqttConnectOptions.setPassword(mqttPass.toCharArray());
        }
        Timber.d("Trying to connect");

        try {
            // TLS with the platform's default trust managers, so the server certificate is verified
            if(DataModel.getDataModel().getPreferences().isTls()) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and null trust managers make the context use the platform
                // defaults.
                sslContext.init(null, null, new SecureRandom());
                mMqttConnectOptions.setSocketFactory(sslContext.getSocketFactory());
            }
        } catch (Exception e) {
            Timber.e(e, "TLS Error");
            LogDatabase.error(getString(R.string.mqtt_tls_error), String.valueOf(e.getLocalizedMessage()));
        }

        // Listener for the result of the connection attempt
        try {
            // The service is passed as the token's user context. The listener runs on a Paho
            // thread when the attempt finishes.
            mCustomMqttAsyncClient.connect(mMqttConnectOptions, this, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    onMqttConnected();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // The counter is compared before it is incremented, and a connect that
                    // succeeds sets it back to 0. Failures 1 to 20 in a row are logged and
                    // rescheduled, and the 21st cancels reconnects, resets the counter to 0 and
                    // stops the service.
                    if(connectionAttempts == CONN_ATTEMPTS_MAX) {
                        LogDatabase.error(getString(R.string.mqtt_max_connection_attempts, CONN_ATTEMPTS_MAX), null);
                        mMqttScheduler.cancelReconnectMqtt();
                        connectionAttempts = 0;
                        stopSelf();
                        return;
                    }
                    if(!mIsTestConnect) {
                        mMqttScheduler.scheduleReconnectMqtt();
                    } else {
                        stopSelf();
                    }
                    connectionAttempts++;
                    showTestConnectionNotification(exception.getMessage());
                    Timber.e(exception, "Failed to connect to server. Attempt: %s", connectionAttempts);
                    LogDatabase.error(getString(R.string.mqtt_server_connection_error) + " " + connectionAttempts, exception.getMessage());
                }
            });
            return true;
        } catch (MqttException e) {
            showTestConnectionNotification(e.getMessage());
            Timber.e(e, "Error while connecting. Code: %s", e.getReasonCode());
            if(e.getReasonCode() != MqttException.REASON_CODE_CLIENT_CONNECTED && e.getReasonCode() != MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                LogDatabase.error(getString(R.string.mqtt_connection_error), e.getMessage());
            }
            if(!mIsTestConnect) {
                if(e.getReasonCode() != MqttException.REASON_CODE_CLIENT_CONNECTED) {
                    mMqttScheduler.scheduleReconnectMqtt();
                } else {
                    mMqttScheduler.cancelReconnectMqtt();
                }
            } else {
                if(e.getReasonCode() != MqttException.REASON_CODE_CLIENT_CONNECTED && e.getReasonCode() != MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                    stopSelf();
                }
            }
        }
        return false;
    }

    /**
     * Order matters here. The service stops first if there is nothing to publish, no stored
     * subscriptions and no dismiss topic. CONNECTED is set before subscribe() because subscribe()
     * does nothing unless isConnected() is true. The map is refilled from the database just before
     * subscribe() sends it.
     */
    private void onMqttConnected() {
        // Only failures in a row count towards the stop after CONN_ATTEMPTS_MAX.
        connectionAttempts = 0;
        showTestConnectionNotification("Connection successful");
        if(stopIfNoSubsAndPublish()) {
            return;
        }
        mMqttScheduler.cancelReconnectMqtt();
        // Starts periodic liveness checks with the keep-alive interval set in connect(), 30
        // seconds.
        mMqttScheduler.scheduleMqttCheckAlive(mMqttConnectOptions.getKeepAliveInterval());
        Timber.d("Connection successful");
        // Remember the last connected url and user
        String connId = mCustomMqttAsyncClient.getCurrentServerURI() + "/" + mMqttConnectOptions.getUserName();
        if(lastConnectId != null && !connId.equals(lastConnectId)) {
            lastConnectId = connId;
        }
        setCurrentState(CONNECTED);
        // publishMsg() sets PUBLISHING and then returns to CONNECTED, so subscribe() right after
        // still passes its isConnected() check.
        publishMsg();
        addIncomingAlarmSubscriptions();
        subscribe();
    }

    /**
     * Goes by the state string, not by Paho's own isConnected(), so during PUBLISHING or after
     * connectionLost this returns false.
     */
    public boolean isConnected() {
        return mCustomMqttAsyncClient != null && connectionState.equals(CONNECTED);
    }

    private boolean isConnecting() {
        return mCustomMqttAsyncClient != null && connectionState.equals(CONNECTING);
    }

    /**
     * Returns false outside CONNECTED; otherwise it asks the client's comms layer for an activity
     * check through pingServer().
     */
    public boolean sendKeepAlive() {
        Timber.d("Keepykeepy");
        if (isConnected() && mCustomMqttAsyncClient != null) {
            Timber.d("Client is not null and is connected");
            mCustomMqttAsyncClient.pingServer();
            return true;
        }
        return false;
    }

    /**
     * Adds a holder, possibly null, to the list that publishMsg() sends in order.
     */
    private void addToPublishQueue(MqttPublishHolder holder) {
        mPublishMsgQueueNew.add(holder);
    }

    private void addToPublishQueue(String topic, String msg) {
        publishMsgQueue.put(topic, msg);
    }


    /**
     * Each publish() call is asynchronous. An error on one message is logged and the loop goes on,
     * and the list is cleared afterwards, so a message that failed is not tried again. Example:
     * prefix "home/" plus topic "alarm/ring" gives "home/alarm/ring".
     */
    private void publishMsg () {
        if(mPublishMsgQueueNew.size() == 0) {
            return;
        }
        setCurrentState(MqttForegroundService.PUBLISHING);
        for(int i = 0; i < mPublishMsgQueueNew.size(); i++) {

            MqttPublishHolder publishHolder = mPublishMsgQueueNew.get(i);
            String topic = DataModel.getDataModel().getMqttTopicPrefix() + publishHolder.getTopic();
            String msg = publishHolder.getMessage();
            if(msg == null) {
                // A null message is sent as a single space, so the payload is never empty; this
                // matters because an empty retained payload clears a retained topic.
                msg = " ";
            }
            try {
                Timber.d("Publish topic: %s", topic);
                Timber.d("Retained: %s", publishHolder.getRetained());
                Timber.d("Publish QoS: %s", publishHolder.getQos());
                byte[] encodedPayload = msg.getBytes(StandardCharsets.UTF_8);
                MqttMessage message = new MqttMessage(encodedPayload);
                message.setId(159);
                // Only 1 means retained; any other stored value sends a non-retained message.
                // setQos() throws IllegalArgumentException for values outside 0 to 2, which the
                // catch below logs.
                message.setRetained(publishHolder.getRetained() == 1);
                message.setQos(publishHolder.getQos());
                Timber.d("Publish message: %s", message);
                mCustomMqttAsyncClient.publish(topic, message);
                LogDatabase.info(DataModel.getDataModel().getContext().getResources().getString(R.string.log_mqtt_published), "Topic: " + topic + " \nPayload: " + message + " \nQoS: " + publishHolder.getQos());
            } catch (MqttException | NullPointerException | IllegalArgumentException e) {
                LogDatabase.error(getString(R.string.mqtt_publish_error), e.getMessage());
                Timber.e(e, "MqttException: Problem publishing message ");
            }
        }
        setCurrentState(CONNECTED);
        mPublishMsgQueueNew.clear();
        // Can stop the service right after publishing, before the asynchronous deliveries
        // complete.
        stopIfNoSubsAndPublish();
    }

    /**
     * put() replaces any entry with the same key, so re-adding a topic under its id updates it
     * instead of adding a second copy.
     */
    private void addSubscription(int uid, String[] topicArr) {
        mCurrentSubscriptions.put(uid, topicArr);
    }

    private void addIncomingAlarmSubscriptions() {
        // The topic for alarms sent as JSON is subscribed as it is, without the prefix.
        addSubscription(ADD_ALARM_SUBSCRIPTION_ID, new String[]{DataModel.getDataModel().getPreferences().getAddAlarmTopic(), "0"});
        // With a null cursor, only the add-alarm entry added above is in the map.
        Cursor c = SubscriptionsDatabase.getAllSubscriptions();
        if (c == null) {
            return;
        }
        // The cursor is read from its current position without moveToFirst(), so it is expected to
        // arrive on the first row. Keying the map by row id means a repeated refresh overwrites
        // entries instead of duplicating them.
        for (int i = 0; i < c.getCount(); i++) {
            String topic = c.getString(SubscriptionsDatabase.TOPIC_INDEX); // Subscribe topic
            int qos = c.getInt(SubscriptionsDatabase.QOS_INDEX); // QoS
            // Topics that fail validation are left out of the map, so subscribe() never sends
            // them.
            if (SubscriptionModel.validateSubTopic(topic)) {
                Timber.i("Subscribing to topic: %s", topic);
                String[] topicArr = {topic, String.valueOf(qos)};
                addSubscription(c.getInt(SubscriptionsDatabase.COLUMN_ID_INDEX), topicArr);
            } else {
                Timber.d("Topic is not valid");
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Reads the cursor's current row without moveToFirst(), like addIncomingAlarmSubscriptions().
     * The key is the event id plus 100, for example 3 gives 103. subscribe() then resends every
     * map entry, not only this one.
     */
    private void addSubscribeAlarmDismiss() {
        Cursor c = MqttDefaultEventsDatabase.getDefaultType(MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT);
        if(c == null) {
            return;
        }
        // The stored topic gets the same prefix as published topics, and messageArrived compares
        // incoming topics against this full string.
        mDismissTopic = DataModel.getDataModel().getMqttTopicPrefix() + c.getString(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_TOPIC_INDEX); // Topic
        Timber.d("Dismiss topic: %s", mDismissTopic);
        mCurrentSubscriptions.put(getDismissIdConstant(c.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_ID_INDEX)), new String[]{mDismissTopic, String.valueOf(c.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_QOS_INDEX))});
        subscribe();
        c.close();
    }

    /**
     * The same key derivation as addSubscribeAlarmDismiss() finds the entry to remove. With no
     * entry, this only runs the stop check.
     */
    private void unsubscribeAlarmDismiss() {
        Cursor c = MqttDefaultEventsDatabase.getDefaultType(MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT);
        if(c == null) {
            return;
        }
        int uid = getDismissIdConstant(c.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_ID_INDEX));
        if (mCurrentSubscriptions == null || mCurrentSubscriptions.get(uid) == null || mCurrentSubscriptions.size() == 0) {
            stopIfNoSubsAndPublish();
            return;
        }
        String topic = mCurrentSubscriptions.get(uid)[0];
        // Cleared before unsubscribe(), so the stop check inside it no longer counts the dismiss
        // topic as a reason to stay alive.
        mDismissTopic = null;
        unsubscribe(getDismissIdConstant(c.getInt(MqttDefaultEventsDatabase.MQTT_DEFAULT_EVENT_ID_INDEX)), topic);
    }

    /**
     * Sends every entry each time, including ones already subscribed; under MQTT a repeated
     * subscription to the same filter replaces the old one. An exception ends the loop, so entries
     * after the failing one are not sent in that call.
     */
    private boolean subscribe() {
        if(!isConnected()) {
            return false;
        }
        try {
            for (Map.Entry<Integer, String[]> e : mCurrentSubscriptions.entrySet()) {
                Timber.d("Subscribing to: %s", e.getValue()[0]);
                mCustomMqttAsyncClient.subscribe(e.getValue()[0], Integer.parseInt(e.getValue()[1]));
            }
        } catch (Exception e) {
            Timber.e(e, "Error subscribing to topic");
            return false;
        }
        return true;
    }

    /**
     * Returns true when there is no client yet; false when either the database row or the current
     * mapping is missing. QoS comes from the stored model, and subscribe() then resends the whole
     * map, new topic included.
     */
    private boolean changeSubscription(int uid, String newTopic) {
        if(mCustomMqttAsyncClient == null) {
            return true;
        }
        boolean isSuccess = true;
        try {
            Timber.d("Change subscription, from topic %s to %s", mCurrentSubscriptions.get(uid) != null ? mCurrentSubscriptions.get(uid)[0] : null, newTopic);
            SubscriptionModel model = SubscriptionsDatabase.getSubscription(uid);
            String[] curMapping = mCurrentSubscriptions.get(uid);

            if(model == null || curMapping == null) {
                return false;
            }
            // Unsubscribe old topic
            mCustomMqttAsyncClient.unsubscribe(curMapping[0]);
            mCurrentSubscriptions.remove(uid);
            // Subscribe new topic
            String[] topicArr = {newTopic, String.valueOf(model.getQos())};
            addSubscription(uid, topicArr);
        } catch (MqttException e) {
            isSuccess = false;
            Timber.e(e, "Error changing subscription");
        }
        subscribe();
        return isSuccess;
    }

    /**
     * Returns true when there is no client. The map entry is removed only when the unsubscribe
     * call did not throw; either way the stop check runs afterwards.
     */
    private boolean unsubscribe(int uid, String topicName) {
        if(mCustomMqttAsyncClient == null) {
            return true;
        }
        boolean isSuccess = true;
        try {
            Timber.d("Unsubscribing topic: %s", topicName);
            mCustomMqttAsyncClient.unsubscribe(topicName);
            mCurrentSubscriptions.remove(uid);
        } catch (MqttException e) {
            isSuccess = false;
            Timber.e(e, "Problem unsubscribing topic");
        }
        stopIfNoSubsAndPublish();
        return isSuccess;
    }

    /**
     * A null cursor from getAllSubscriptions() is treated as "no subscriptions". With an empty
     * publish queue and no alarm waiting to be dismissed over MQTT as well, the service stops and
     * returns true so callers can bail out. Otherwise it keeps the service alive by refreshing
     * CONNECTED or starting a connect.
     */
    private boolean stopIfNoSubsAndPublish() {
        if (mPublishMsgQueueNew.size() == 0 && SubscriptionsDatabase.getAllSubscriptions() == null && mDismissTopic == null) {
            Timber.d("Stop service, no messages or subs");
            stopSelf();
            return true;
        }
        // When not connected, this calls connect(), which returns at once while connecting,
        // waiting for Wi-Fi or unconfigured.
        if(isConnected()) {
            setCurrentState(CONNECTED);
        } else {
            connect();
        }
        return false;
    }

    public static class NotificationRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The static table is shared by every instance and lives as long as the process. It survives a
     * new client, and close() leaves its entries in place, so with cleanSession false Paho can
     * find in-flight messages again after a reconnect in the same process.
     */
    private static final class CustomMqttClientPersistence implements MqttClientPersistence {
        private static Hashtable<String, MqttPersistable> data;
        CustomMqttClientPersistence() {}
        @Override
        public void open(String clientId, String serverURI) {
            if (data == null) {
                data = new Hashtable<>();
            }
        }
        @Override
        public void close() {}
        private Integer getSize() {return data.size();}
        @Override
        public void put(String key, MqttPersistable persistable){ data.put(key, persistable); }
        @Override
        public MqttPersistable get(String key) {return data.get(key);}
        @Override
        public void remove(String key) {data.remove(key);}
        @Override
        public Enumeration keys() {return data.keys();}
        @Override
        public void clear() {data.clear();}
        @Override
        public boolean containsKey(String key) {
            return data.containsKey(key);
        }
    }

    /**
     * Offsets the default-event id by 100. Example: id 5 gives key 105. The add and remove paths
     * both derive the key here, so they always agree.
     */
    public static int getDismissIdConstant(int uid) {
        return uid + 100;
    }

    /**
     * Automatic reconnect is never enabled on the connect options, so after a lost connection
     * recovery goes through MqttScheduler. The connected state is set by the connect listener, not
     * by connectComplete.
     */
    private final MqttCallbackExtended mMqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean b, String s) {
            Timber.d("Server connected. Reconnect: " + b + " Server: " + s);
        }
        @Override
        public void connectionLost(Throwable throwable) {
            Timber.e(throwable, "Connection is lost. Exception: ");
            Timber.e(throwable, "Connection is lost. Cause: ");
            Timber.e("Connection is lost. Message: %s", throwable.getMessage());
            Timber.e("Connection is lost. Local msg: %s", throwable.getLocalizedMessage());
            // A lost connection leaves the client object in place. A normal start schedules a
            // reconnect, while a test connection only shows DISCONNECTED.
            setCurrentState(DISCONNECTED);
            if(mCustomMqttAsyncClient == null) {
                connect();
                return;
            }
            if(!mIsTestConnect) {
                mMqttScheduler.scheduleReconnectMqtt();
            }

        }
        // Runs on a Paho callback thread. A one-shot subscription found by topic takes priority.
        // Otherwise the topic is compared with the prefixed dismiss topic and then with the
        // add-alarm topic, which has no prefix; both checks are separate, so a topic matching both
        // triggers both.
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            Timber.d("Message arrived with topic: " + topic + " and message: " + message);
            LogDatabase.info(getString(R.string.log_mqtt_message_arrived), "Topic: " + topic + ". \n Payload: " + message + "\n QoS: " + message.getQos() + "\n Retained: " + message.isRetained());
            SubscriptionModel model = SubscriptionsDatabase.getSubscription(topic);
            if(model != null) {
                Timber.d("Topic model: %s, Topic type: %s", model.getTopic(), model.getIncomeType());
            }
            // The arrival time is saved on the model before the alarm is started.
            if(model != null && model.getIncomeType() == SubscriptionModel.MQTT_INCOMING_TYPE_ONE_SHOT) { // If topic is a subscription for a one shot alarm
                Timber.d("Time to save: %s", DataModel.getDataModel().getTimeRightNow());
                model.setLastMsgMillis(DataModel.getDataModel().getTimeRightNow());
                model.update();
                Timber.d("Message is alarm one shot");
                AlarmUtils.startAlarm(model.getAlarm(), getApplicationContext());
            } else {
                if(topic.equals(mDismissTopic)) {
                    EventBus.getDefault().post(new Events.SendMessage("mqtt_dismiss_alarm_finished"));
                }
                if(topic.equals(DataModel.getDataModel().getPreferences().getAddAlarmTopic())) {
                    mIncomingMessageProcessor.processIncomingMessage(new String(message.getPayload(), StandardCharsets.UTF_8));
                    mIncomingMessageProcessor.saveAlarmAndActivate();
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Called when delivery of a published message has completed
            if(SubscriptionsDatabase.getAllSubscriptions() == null && mDismissTopic == null) {
                stopSelf();
            }
        }
    };

    /**
     * Subclassed only to reach MqttAsyncClient's protected comms field. checkForActivity() lets
     * Paho send a keep-alive ping when one is due.
     */
    public static final class CustomMqttAsyncClient extends MqttAsyncClient {
        CustomMqttAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
            super(serverURI, clientId, persistence);
        }

        void pingServer() {
            Timber.d("Ping server");
            if(comms != null) {
                comms.checkForActivity();
            }
        }
    }
}
