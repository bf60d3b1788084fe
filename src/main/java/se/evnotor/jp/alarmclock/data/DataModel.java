package se.evnotor.jp.alarmclock.data;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.connection.Connectivity;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.Database;
import se.evnotor.jp.alarmclock.receivers.NotificationReceiver;
import se.evnotor.jp.alarmclock.spotify.SpotifyModel;

/**
 * Singleton data model class used to access common objects.
 */
public final class DataModel {

    private static final String CHANNEL_ID = "Notif_ID";
    /**
     * Created eagerly, but context and preferences stay null until init runs. Getters used before
     * init throw NullPointerException.
     */
    private static final DataModel sDataModel = new DataModel();
    private static final String TAG = "DataModel";

    public static DataModel getDataModel() {
        return sDataModel;
    }

    private Context mContext;
    SharedPreferences mPrefs;

    private SpotifyModel mSpotifyModel;

    private Preferences mPreferences;

    private DataModel() {
    }

    /**
     * Contexts are compared by identity. A new context replaces the preferences and the
     * Preferences wrapper. The same context with different prefs keeps the old ones.
     */
    public void init(Context context, SharedPreferences prefs) {


        // Don't need to do anything if old context matches new context.
        if (mContext != context) {
            this.mPrefs = prefs;
            this.mContext = context;
            mPreferences = new Preferences(context, prefs);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Get time right now.
     * @return milliseconds.
     */
    public long getTimeRightNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Get the time right now in seconds.
     * @return seconds.
     */
    public long getTimeInSeconds()
    {
        // Integer division truncates, so 12345 ms gives 12 s.
        return (Calendar.getInstance().getTimeInMillis()/1000);
    }

    /**
     * Set default alarm ringtone in preferences.
     *
     * @param alarmRingtone is the ringtone
     */
    public void setDefaultRingtone(String alarmRingtone) {
        SettingsDAO.setDefaultAlarmRingtone(alarmRingtone, mPrefs);
    }

    /**
     *
     * @return default alarm ringtone.
     */
    public String getDefaultRingtone() {
        return SettingsDAO.getDefaultAlarmRingtone(mPrefs);
    }

    /**
     * Get title for default alarm ringtone.
     * @return title.
     */
    public String getDefaultRingtoneTitle() {
        // A null stored value falls back to the system alarm ringtone.
        String defaultRingtone = SettingsDAO.getDefaultAlarmRingtone(mPrefs);
        Uri defaultRingtoneUri;

        // If no ringtone uri saved in preferences.
        if (defaultRingtone == null) {
            // Get system default ringtone.
            defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            defaultRingtoneUri = Uri.parse(defaultRingtone);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, defaultRingtoneUri);

        return ringtone.getTitle(mContext);
    }

    /**
     * Get system default alarm ringtone
     * @return uri
     */
    public Uri getSystemDefaultRingtoneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }

    /**
     * Get title of system default alarm ringtone
     * @return title.
     */
    public String getSystemDefaultRingtoneTitle() {
        Uri systemDefaultRingtoneUri = getSystemDefaultRingtoneUri();
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, systemDefaultRingtoneUri);
        return ringtone.getTitle(mContext);
    }

    /**
     * Set which default theme the user want to use.
     * @param theme as int.
     */
    public void setDefaultTheme(int theme) {
        mPreferences.setInt("se.evnotor.jp.alarmclock.PREFS_DEFAULT_APP_THEME", theme);
    }

    /**
     *
     * @return default theme as int.
     */
    public int getDefaultTheme() {
        // Falls back to the theme declared for the application when none is stored.
        return mPreferences.getInt("se.evnotor.jp.alarmclock.PREFS_DEFAULT_APP_THEME", mContext.getApplicationInfo().theme);
    }

    public int getSettingsTheme() {
        // Any theme other than Theme_AppTheme_Main, including unknown values, gets the light
        // settings theme.
        if (getDefaultTheme() == R.style.Theme_AppTheme_Main) {
            return R.style.Theme_AppTheme_Settings;
        }
        return R.style.Theme_AppTheme_Settings_Light;
    }

    /**
     * See if theme is set to light
     * @return true if light.
     */
    public boolean isLightMode() {
        if (getDefaultTheme() == R.style.Theme_AppTheme_Main_Light) {
            return true;
        }
        return false;
    }

    /**
     * Set default alarm length in preferences.
     * @param length in minutes
     */
    public void setAlarmLength(int length) {
        SettingsDAO.setAlarmDuration(length, mPrefs);
    }

    /**
     * Get default alarm length.
     * @return alarm duration in minutes.
     */
    public int getAlarmDuration() {
        return AlarmPrefs.getAlarmDuration(mPrefs);
    }

    /**
     * Set default duration of the snooze in minutes.
     * @param length is the duration in minutes.
     */
    public void setSnoozeLength(int length) {
        SettingsDAO.setSnoozeDuration(length, mPrefs);
    }

    /**
     * Get default snooze length in minutes.
     * @return snooze length in minutes.
     */
    public int getSnoozeLength() {
        return SettingsDAO.getSnoozeDuration(mPrefs);
    }

    /**
     * Set the time in seconds it takes for the alarm volume to reach maximum.
     * @param ascendingVolume is the duration in seconds.
     */
    public void setAscendingVolume(int ascendingVolume) {
        SettingsDAO.setAscendingVolume(ascendingVolume, mPrefs);
    }

    /**
     * Get the duration in seconds for the alarm has reached full scale.
     * @return duration in seconds.
     */
    public int getAscendingVolume() {
        return SettingsDAO.getAscendingVolume(mPrefs);
    }

    /**
     * Get the default topic for event "Alarm is started".
     * @return topic as String
     */
    public String getDefaultStartTopic() {
        return SettingsDAO.getDefaultStartTopic(mPrefs);
    }

    /**
     * Get the default message for event "Alarm is started".
     * @return message as String.
     */
    public String getDefaultStartMsg() {
        return SettingsDAO.getDefaultStartMsg(mPrefs);
    }

    /**
     * Get default topic for event "Alarm is stopped".
     * @return topic as String.
     */
    public String getDefaultMqttTopic() {
        return SettingsDAO.getDefaultMqttTopic(mPrefs);
    }

    /**
     * Get default message for event "Alarm is stopped".
     * @return message as String.
     */
    public String getDefaultMqttMsg() {
        return SettingsDAO.getDefaultMqttMsg(mPrefs);
    }

    /**
     * Get default topic for event "Alarm is snoozed".
     * @return topic as String.
     */
    public String getDefaultMqttSnoozeTopic() {
        return SettingsDAO.getDefaultMqttSnoozeTopic(mPrefs);
    }

    /**
     * Get default message for event "Alarm is snoozed".
     * @return message as String.
     */
    public String getDefaultMqttSnoozeMsg() {
        return SettingsDAO.getDefaultMqttSnoozeMsg(mPrefs);
    }

    /**
     * A fixed value, not read from preferences.
     */
    public String getDefaultMqttSnoozeCount() {
        return "1";
    }

    /**
     * Get default topic for event "Timer is stopped".
     * @return topic as String.
     */
    public String getDefaultTimerMqttTopic() {
        return SettingsDAO.getDefaultTimerMqttTopic(mPrefs);
    }

    /**
     * Get default message for event "Timer is stopped".
     * @return message as String.
     */
    public String getDefaultTimerMqttMsg() {
        return SettingsDAO.getDefaultTimerMqttMsg(mPrefs);
    }

    /**
     * Get default minutes for event "Alarm is about to go off".
     * @return minutes as String.
     */
    public String getDefaultMqttBeforeMinutes() {
        return SettingsDAO.getDefaultMqttBeforeMinutes(mPrefs);
    }

    /**
     * Get default topic for event "Alarm is about to go off".
     * @return topic as String.
     */
    public String getDefaultMqttBeforeTopic() {
        return SettingsDAO.getDefaultMqttBeforeTopic(mPrefs);
    }

    /**
     * Get default message for event "Alarm is about to go off".
     * @return massage as String.
     */
    public String getDefaultMqttBeforeMsg() {
        return SettingsDAO.getDefaultMqttBeforeMsg(mPrefs);
    }

    /**
     * Get default topic for event "Alarm is activated".
     * @return topic as String.
     */
    public String getDefaultMqttAlarmActivatedTopic() {
        return SettingsDAO.getDefaultMqttAlarmActivatedTopic(mPrefs);
    }

    /**
     * Get default message for event "Alarm is activated".
     * @return message as String.
     */
    public String getDefaultMqttAlarmActivatedMsg() {
        return SettingsDAO.getDefaultMqttAlarmActivatedMsg(mPrefs);
    }

    /**
     * Get default topic for event "Alarm is deactivated".
     * @return topic as String.
     */
    public String getDefaultMqttAlarmDeactivatedTopic() {
        return SettingsDAO.getDefaultMqttAlarmDeactivatedTopic(mPrefs);
    }

    /**
     * Get default message for event "Alarm is deactivated".
     * @return message as String.
     */
    public String getDefaultMqttAlarmDeactivatedMsg() {
        return SettingsDAO.getDefaultMqttAlarmDectivatedMsg(mPrefs);
    }

    /**
     * Get default topic for event "Minutes after alarm has gone off".
     * @return topic as String.
     */
    public String getDefaultMqttAfterAlarmTopic() {
        return SettingsDAO.getDefaultMqttAfterAlarmTopic(mPrefs);
    }

    /**
     * Get default message for event "Minutes after alarm has gone off".
     * @return message as String.
     */
    public String getDefaultMqttAfterAlarmMsg() {
        return SettingsDAO.getDefaultMqttAfterAlarmMsg(mPrefs);
    }

    /**
     * Get default minutes for event "Minutes after alarm has gone off".
     * @return minutes as String.
     */
    public String getDefaultMqttAfterAlarmMinutes() {
        return SettingsDAO.getDefaultMqttAfterAlarmMinutes(mPrefs);
    }

    /**
     * Get default topic for event "Minutes after snooze has gone off".
     * @return topic as String.
     */
    public String getDefaultMqttAfterSnoozeTopic() {
        return SettingsDAO.getDefaultMqttAfterSnoozeTopic(mPrefs);
    }

    /**
     * A fixed value, not read from preferences.
     */
    public String getDefaultMqttSnoozeCountTopic() { return "snooze_count"; }

    /**
     * Get default message for event "Minutes after snooze has gone off".
     * @return message as String.
     */
    public String getDefaultMqttAfterSnoozeMsg() {
        return SettingsDAO.getDefaultMqttAfterSnoozeMsg(mPrefs);
    }

    /**
     * A fixed value, not read from preferences.
     */
    public String getDefaultMqttSnoozeCountMsg() { return "snooze_count"; }

    /**
     * Get default minutes for event "Minutes after snooze has gone off".
     * @return minutes as String.
     */
    public String getDefaultMqttAfterSnoozeMinutes() {
        return SettingsDAO.getDefaultMqttAfterSnoozeMinutes(mPrefs);
    }

    /**
     * Get the default user defined prefix in all topics.
     * @return prefix.
     */
    public String getMqttTopicPrefix() {
        // Returns an empty string when no prefix is stored.
        return mPreferences.getString("topic_prefix", "");
    }

    /**
     * Set the default prefix that will be in front of all MQTT topics.
     * @param topicPrefix as String.
     */
    public void setMqttTopicPrefix(String topicPrefix) {
        mPreferences.setString("topic_prefix", topicPrefix);
    }

    /**
     * Sets default MQTT events and scenario.
     * @param alarmEvents is a json array object.
     */
    public void setDefaultAlarmEvents(String alarmEvents) {
        SettingsDAO.setDefaultAlarmEvents(alarmEvents, mPrefs);
    }

    /**
     * Defaults MQTT events and scenario that should be used in every alarm.
     * @return json object as string.
     */
    public String getDefaultAlarmEvents() {
        return SettingsDAO.getDefaultAlarmEvents(mPrefs);
    }

    public void setDefaultAddAlarmTopic(String addAlarmTopic) {
        SettingsDAO.setDefaultAddAlarmTopic(addAlarmTopic, mPrefs);
    }

    public String getDefaultAddAlarmTopic() {
        return SettingsDAO.getDefaultAddAlarmTopic(mPrefs);
    }

    /**
     * Get shared preferences.
     * @return preferences.
     */
    public Preferences getPreferences() {
        return mPreferences;
    }

    /**
     * Returns a new editor each call. Changes take effect only after the caller applies or commits
     * them.
     */
    public SharedPreferences.Editor editPreferences() {
        return mPrefs.edit();
    }

    /**
     * Method to see that there is internet connection.
     * @return true if there is an internet connection.
     */
    public boolean checkForNetwork() {
        // Shows a toast as a side effect, so it must be called on a thread with a Looper.
        if (!Connectivity.isNetworkAvailable(mContext)) {

            // If there is no internet connection, show a message to the user.
            Toast.makeText(this.mContext, mContext.getString(R.string.no_network), Toast.LENGTH_LONG).show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Get database.
     * @return database.
     */
    public SQLiteOpenHelper getDatabase() {
        // From API 24 the database lives in device-protected storage, so it can be read before the
        // user unlocks after boot. Each call creates a new helper.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new Database(
                    mContext.createDeviceProtectedStorageContext()
            );
        }
        else {
            return new Database(
                    mContext
            );
        }
    }

    /**
     * Setup notification channel.
     * @param ring is the ringtone.
     */
    public NotificationChannel createNotificationChannel(Uri ring) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getResources().getString(R.string.channel_name);
            String description = mContext.getResources().getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // All three channel methods register the same ID. Android keeps the importance and
            // sound of an existing channel, so a later call with other settings does not change
            // them.
            NotificationChannel channel = new NotificationChannel(getNotificationChannelId(), name, importance);
            channel.setDescription(description);
            channel.setSound(ring, null);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            return channel;
        }
        // Returns null below API 26, so callers must handle a null channel.
        return null;
    }

    /**
     * Setup notification channel with low priority that makes no sound.
     */
    public void createLowNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getResources().getString(R.string.channel_name);
            String description = mContext.getResources().getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(getNotificationChannelId(), name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Setup notification channel with high priority
     * @param ring is the ringtone
     */
    public NotificationChannel createHighNotificationChannel(Uri ring) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getResources().getString(R.string.channel_name);
            String description = mContext.getResources().getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(getNotificationChannelId(), name, importance);
            channel.setDescription(description);
            channel.setSound(ring, null);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            return channel;
        }
        return null;
    }

    public String getNotificationChannelId() { return CHANNEL_ID; }

    /**
     * Always false, whatever the channel id.
     */
    public boolean isNotificationChannelEnabled(String channelId) { return false; }

    /**
     * Shared by the scheduled-notification intent and the dismiss intent. Their actions differ, so
     * they stay separate PendingIntents. For example, alarm 7 gives 700. Ids above 21474836
     * overflow int.
     */
    public int notificationRequestCode(int alarmId) { return alarmId * 100; }

    /**
     * Register intent to open NotificationReceiver on time.
     * @param alarmValuesHolder is the information about alarm.
     */
    private PendingIntent createAlarmNotificationPendingIntent(AlarmValuesHolder alarmValuesHolder) {
        Intent notification = new Intent(mContext, NotificationReceiver.class);
        notification.putExtra("alarm_id", alarmValuesHolder.getAlarmId());
        notification.putExtra("time", alarmValuesHolder.getAlarmTime());
        notification.setAction("alarm_notification");
        // A PendingIntent matches on request code, action and component, not extras.
        // FLAG_UPDATE_CURRENT therefore replaces the extras of an existing one, and rebuilding the
        // same intent lets it be cancelled. FLAG_IMMUTABLE is required on API 31 and later.
        return PendingIntent.getBroadcast(mContext, notificationRequestCode(alarmValuesHolder.getAlarmId()), notification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Register for information notification 30 minutes before the alarm is about to go off.
     * @param alarmValuesHolder is information about the alarm.
     */
    public void broadcastAlarmNotification(AlarmValuesHolder alarmValuesHolder)
    {
        // The notification is scheduled 30 minutes ahead. For example, an alarm at now + 45 min
        // fires the broadcast at now + 15 min. Within 30 minutes it is shown at once.
        Log.d(TAG, "Register for alarmnotification with id " + alarmValuesHolder.getAlarmId());

        // Remove old notification first if there is one for some reason.
        removeAlarmNotification(alarmValuesHolder);

        // Get time stamps for different times.
        long halfHour = 1000 * 60 * 30; // Half hour in milliseconds.
        long alarmTime = alarmValuesHolder.getAlarmTime(); // The time the alarm will go off.
        long timeRightNow = getTimeRightNow();
        // A difference of exactly 30 minutes, or a past alarm time, goes to the immediate branch
        // because the test is strict.
        long timeDifference = alarmTime - timeRightNow;

        Log.d(TAG, "Halvtimme: " + halfHour + ". Skillnad: " + timeDifference + ". Larmtid: " + alarmTime + ". Tid nu: " + getTimeRightNow());

        // If time till the alarm is bigger then half an hour.
        if(halfHour < timeDifference) {
            // Remove pending notification first if there is one for some reason.
            removePendingAlarmNotification(alarmValuesHolder);

            Log.d(TAG, "Notification will be created 30-minutes before time");

            // Set up alarm manager.
            PendingIntent pendingIntent = createAlarmNotificationPendingIntent(alarmValuesHolder);

            // Calculate the time of when to send the notification.
            long timeWhenAlarm30MinBefore = alarmValuesHolder.getAlarmTime() - halfHour;
            Log.d(TAG, "Time to send notification: " + timeWhenAlarm30MinBefore);

            // Send notification to notification receiver on specific date.
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // RTC does not wake the device, so a sleeping device gets the broadcast when it
                // next wakes.
                alarmManager.setExact(AlarmManager.RTC, timeWhenAlarm30MinBefore, pendingIntent);
            }
        }
        // If alarm will go off in less than half an hour.
        else
        {
            Log.d(TAG,"Notification will be created now. ID: " + alarmValuesHolder.getAlarmId());
            showAlarmNotification(alarmValuesHolder.getAlarmId(), alarmTime);
        }
    }

    public void showAlarmNotification(int alarmId, long alarmTime) {
        // The channel must exist before notify on API 26 and later. A null sound is passed here.
        createNotificationChannel(null);

        Log.d(TAG, "Show alarm notification with id " + alarmId);

        // Get alarm for notification.
        Cursor alarmCursor = AlarmDatabase.getAlarm(alarmId);

        // Check that cursor is not null and that alarm was found.
        if (alarmCursor != null && alarmCursor.getCount() != 0) {
            Log.d(TAG, "Cursor is not null");
            alarmCursor.moveToFirst();

            // Setup pending intent that will open receiver to cancel alarm.
            Intent intent = new Intent(mContext, NotificationReceiver.class);
            intent.putExtra("alarm_id", alarmId);
            intent.setAction("alarm_dismiss");
            // FLAG_ONE_SHOT lets the dismiss action fire only once. Its action differs from the
            // scheduled intent's, so it does not replace that intent despite the same request
            // code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notificationRequestCode(alarmId), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Default notification to keep user updated about the status.
            String timeAndDate = DateFormat.longToHHmm(alarmTime);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(mContext, getNotificationChannelId())
                            .setSmallIcon(R.drawable.ic_snooze)
                            .setContentTitle(mContext.getResources().getString(R.string.upcoming_alarm))
                            .setContentText(timeAndDate)
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .addAction(R.drawable.ic_alarm_cancel, mContext.getResources().getString(R.string.alarm_abort), pendingIntent)
                            ;

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

            // The alarm id is used as notification id.
            notificationManager.notify(alarmId, builder.build());

            // Close cursor.
            alarmCursor.close();
        } else if (alarmCursor != null) {
            alarmCursor.close();
        }
    }

    /**
     * Remove notification user was notified about upcoming alarm.
     * @param alarmValuesHolder is the information about alarm.
     */
    public void removeAlarmNotification(AlarmValuesHolder alarmValuesHolder) {
        Log.d(TAG, "Remove alarm notification with id: " + alarmValuesHolder.getAlarmId());

        // The alarm id is used as notification id.
        NotificationManagerCompat.from(mContext).cancel(alarmValuesHolder.getAlarmId());
    }

    /**
     * Method to remove pending notification intent.
     * @param alarmValuesHolder is the information about alarm.
     */
    public void removePendingAlarmNotification(AlarmValuesHolder alarmValuesHolder) {
        // Rebuilds an equal PendingIntent so that both the intent and any alarm holding it are
        // cancelled.
        Log.d(TAG, "Remove pending alarm notification with id " + alarmValuesHolder.getAlarmId());

        // Create pending notification intent.
        PendingIntent pendingIntent = createAlarmNotificationPendingIntent(alarmValuesHolder);

        // Get system alarm service.
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Cancel pending intent.
        pendingIntent.cancel();
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }


    /**
     * Get the size for banner that should be free from ads.
     * @return pixels for the height without the ad.
     */
    public int getSmartBannerHeight() {

        // Height is taken in dp, and the banner height is then converted back to px, rounded to
        // the nearest. For example, 2340 px at density 3 is 780 dp, which exceeds 720, so 90 dp
        // becomes 270 px.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        float screenHeight = dm.heightPixels / dm.density;
        float bannerHeight = 50;

        if (screenHeight > 720) {
            // Smart Banner
            bannerHeight = 90;
        } else if (screenHeight > 400) {
            // Smart Banner
            bannerHeight = 50;
        } else {
            // Banner
            bannerHeight = 32;
        }

        return  (int) (bannerHeight * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean isDarkMode() {
        int nightModeFlags =
                mContext.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // Only an explicit night-mode-yes counts, so an undefined mode returns false.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES )
            return true;

        return false;
    }

    /**
     * Polls every 500 ms on a background thread until WiFi is the active network, with no time
     * limit. Any exception ends the thread silently.
     */
    public void mqttServiceWaitForWifi() {
        new Thread() {

            @Override
            public void run() {
                boolean connected = false;
                try {
                    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);

                    while(!connected) {
                        if(isWifiConnected()) {
                            connected = true;
                        } else {
                            sleep(500);
                        }
                    }

                }
                catch(Exception e) {
                }
            }


        }.start();
    }

    public boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // True only when the active default network is WiFi, not merely when WiFi is connected.
        if(activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Check if an IP address belongs to a local network range.
     * @param ip is the IP address to check.
     * @return true if the IP is a LAN IP.
     */
    public boolean isLanIP(String ip) {

        List<String> firstNumForLanIP = new ArrayList<>();
        Log.d(TAG, "IP To check: " + ip);
        firstNumForLanIP.add("192");
        firstNumForLanIP.add("10");
        firstNumForLanIP.add("172");
        firstNumForLanIP.add("100");

        String[] tokenizedIP = ip.split("\\.");
        Log.d(TAG, "IP Length: " + tokenizedIP.length);
        if (tokenizedIP.length == 4) {
            Log.d(TAG, "Is IP length");
            if (firstNumForLanIP.contains(tokenizedIP[0])) {
                if ((tokenizedIP[0].equals("192")) && (tokenizedIP[1].equals("168"))){
                    return true;
                }

                int middleNum = Integer.parseInt(tokenizedIP[1]);
                if (tokenizedIP[0].equals("10") && middleNum >= 0 && middleNum <= 255){
                    return true;
                }
                else if (tokenizedIP[0].equals("172") && middleNum >= 16 && middleNum <= 31) {
                    return true;
                }
                else if (tokenizedIP[0].equals("100") && middleNum >= 64 && middleNum <= 127) {
                    return true;
                }
                Log.d(TAG, "Second num is wrong");
            } else {
                Log.d(TAG, "Wrong first num");
            }
        }

        return false;
    }

    public void setAdsRemoved(boolean adsRemoved) {
        SettingsDAO.setAdsRemoved(adsRemoved, mPrefs);
    }

    public boolean getAdsRemoved() {
        return SettingsDAO.getAdsRemoved(mPrefs);
    }

    public boolean isLocationEnabled() {
        // A missing setting returns false. Otherwise any mode other than off counts as enabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Location setting not found", e);
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public TextView gpsNotEnabledTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setText(context.getString(R.string.gps_not_enabled));
        return textView;
    }

    public String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager == null) {
            Log.d(TAG, "WifiManager is null");
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        // The SSID is returned only once the supplicant state is COMPLETED, with surrounding
        // quotes removed, so "Home" becomes Home. Otherwise it returns null.
        if(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            ssid = wifiInfo.getSSID().replace("\"", "");
        }
        Log.d(TAG, "SSID: " + ssid);
        return ssid;
    }

    /**
     * True only for values in int range with an optional sign. "-5" passes, while "1.5",
     * "3000000000" and null fail.
     */
    public boolean isNumeric(String input) {
        try {
            // Throws if the string is not an integer.
            Integer.parseInt(input);

            return true;
        }
        catch(NumberFormatException nfe) {
            return false;
        }
    }
}
