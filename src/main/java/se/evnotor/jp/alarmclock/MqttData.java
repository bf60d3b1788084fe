/*
 * Reads the MQTT connection settings from the app's preferences into static fields shared by every
 * instance and static call. The constructor and each mqttEnabled call reload them.
 */
package se.evnotor.jp.alarmclock;

import se.evnotor.jp.alarmclock.data.DataModel;

public class MqttData {

    public MqttData() {
        getMqttInfo();
    }

    private static String MQTT_USERNAME;
    private static String MQTT_PASSWORD;
    private static String MQTT_HOST;
    private static String MQTT_PORT;

    /**
     * True only when host and port are both stored; username and password may be absent.
     */
    public static boolean mqttEnabled() {
        getMqttInfo();
        if (MQTT_HOST == null) {
            return false;
        } else if (MQTT_PORT == null) {
            return false;
        } else {
            return true;
        }
    }

    private static void getMqttInfo() {
        MQTT_USERNAME = DataModel.getDataModel().getPreferences().getString("MQTT_Username", null);
        MQTT_PASSWORD = DataModel.getDataModel().getPreferences().getString("MQTT_Password", null);
        MQTT_HOST = DataModel.getDataModel().getPreferences().getString("MQTT_Host", null);
        MQTT_PORT = DataModel.getDataModel().getPreferences().getString("MQTT_Port", null);
    }
}
