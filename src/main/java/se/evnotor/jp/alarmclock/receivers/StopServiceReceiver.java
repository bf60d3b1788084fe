/*
 * Stops the MQTT service through MqttSettingsHandler for every broadcast it receives, without
 * looking at the intent's action or extras.
 */
package se.evnotor.jp.alarmclock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;

public class StopServiceReceiver extends BroadcastReceiver {

    private static final String TAG = StopServiceReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Receiving to stop service");
        MqttSettingsHandler.stopMqttService();
    }
}
