package se.evnotor.jp.alarmclock.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Thin wrapper over one SharedPreferences file. The handle is static, so every construction
 * replaces it for all instances.
 */
public class Preferences {

    Context mContext;

    public static final String PREFS_FILENAME = "se.evnotor.jp.alarmclock.SHARED_PREFS_FILE";
    public static final String DEFAULT_APP_THEME = "se.evnotor.jp.alarmclock.PREFS_DEFAULT_APP_THEME";
    public static final String PREFS_PRIVATE_MIGRATED_TAG = "PREFS_MIGRATED_TO_PRIVATE";
    public static SharedPreferences sSharedPreferences;

    private static final String MQTT_ADD_ALARM_SUBSCRIBE_TOPIC = "mqtt_add_alarm_subscribe_topic"; // The topic to subscribe for adding alarm

    private static final String MQTT_ADD_ALARM_SUBSCRIBE_TOPIC_DEFAULT = "mqtt_add_alarm_subscribe_topic_default";

    private static final String TAG = "Preferences";

    public Preferences(Context context){
        this.mContext = context;
        // On API 24 and later the file lives in device-protected storage, which is readable before
        // the user first unlocks the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.mContext = context.createDeviceProtectedStorageContext();
        }
        sSharedPreferences = this.mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Installs the given SharedPreferences as the shared static handle instead of opening
     * PREFS_FILENAME. The context is kept but is not used to open a file.
     */
    public Preferences(Context context, SharedPreferences sharedPreferences){
        this.mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.mContext = context.createDeviceProtectedStorageContext();
        }
        Preferences.sSharedPreferences = sharedPreferences;
    }

    /**
     * Get an instance of Preferences.
     * @param context
     * @return
     */
    public static Preferences getInstance(Context context){
        // Returns a new object on each call, which also reopens the file and resets the static
        // handle.
        return new Preferences(context);
    }

    /**
     * Gets a boolean value from preferences.
     * @param key
     * @param defaultValue
     * @return The value of the key in the preferences file. If key doesn't exist, defaultValue will be returned.
     */
    public boolean getBoolean(String key, boolean defaultValue){
        return sSharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Gets an int value from preferences.
     * @param key
     * @param defaultValue
     * @return The value of the key in the preferences file. If key doesn't exist, defaultValue will be returned.
     */
    public int getInt(String key, int defaultValue){
        return sSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Gets a long value from preferences.
     * @param key
     * @param defaultValue
     * @return The value of the key in the preferences file. If key doesn't exist, defaultValue will be returned.
     */
    public long getLong(String key, long defaultValue){
        return sSharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Gets a string value from preferences.
     * @param key
     * @param defaultValue
     * @return The value of the key in the preferences file. If key doesn't exist, defaultValue will be returned.
     */
    public String getString(String key, String defaultValue){
        return sSharedPreferences.getString(key, defaultValue);
    }

    /**
     * Returns a string array from preferences.
     * @param key
     * @param defaultValue
     * @return The value of the key in the preferences file. If key doesn't exist, defaultValue will be returned.
     */
    public String[] getStringArray(String key, String defaultValue){
        // setStringArray stores values with a trailing comma, and split drops trailing empty
        // strings, so "a,b," gives ["a","b"]. A stored empty string gives [""], and an element
        // that contains a comma comes back as two elements.
        String joined = sSharedPreferences.getString(key, defaultValue);
        if (joined == null)
            return null;
        else
            return joined.split(",");
    }

    /**
     * Returns a JSONArray from preferences.
     * @param key
     * @param defaultValue
     * @return The JSONArray.
     */
    public JSONArray getJsonArray(String key, JSONArray defaultValue){
        // Reads with a null default so that a missing key and an unparsable value both fall back
        // to defaultValue.
        String res = sSharedPreferences.getString(key, null);
        if (res == null)
            return defaultValue;
        try {
            return new JSONArray(res);
        } catch (JSONException e) {
            Timber.e(e, "Couldn't convert preferences string to JSONArray");
            return defaultValue;
        }
    }

    /**
     * Put a boolean value in Preferences. Uses apply() instead of commit()
     * @param key
     * @param value
     */
    public void setBoolean(String key, boolean value){
        sSharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Put an integer value in Preferences. Uses apply() instead of commit()
     * @param key
     * @param value
     */
    public void setInt(String key, int value){
        sSharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Put a String value in Preferences. Uses apply() instead of commit()
     * @param key
     * @param value
     */
    public void setString(String key, String value){
        sSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Put a String array in Preferences. Uses apply() instead of commit()
     * @param key
     * @param value
     */
    public void setStringArray(String key, String[] value){
        StringBuilder sb = new StringBuilder();
        // Every element is followed by a comma, so {"a","b"} is saved as "a,b,". An empty array is
        // saved as "", and a null element is written as "null".
        for (int i=0; i<value.length; i++){
            sb.append(value[i]);
            sb.append(",");
        }
        sSharedPreferences.edit().putString(key, sb.toString()).apply();
    }

    /**
     * Put a JSONArray in Preferences. Uses apply() instead of commit()
     * @param key
     * @param value
     */
    public void setJsonArray(String key, JSONArray value){
        // A null array leaves any stored value in place rather than removing it.
        if (value == null)
            return;
        sSharedPreferences.edit().putString(key, value.toString()).apply();
    }

    /**
     * Put a long value in Preferences with key. Uses apply() instead of commit()
     * @param key
     * @param value
     */
    public void setLong(String key, long value){
        sSharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * Remove an object by specifying its key. Uses apply() instead of commit()
     * @param key
     */
    public void remove(String key){
        sSharedPreferences.edit().remove(key).apply();
    }

    /**
     * Get the MQTT client id.
     * @return
     */
    public String getMqttClientId(){
        // The MQTT connection getters return an empty string, not null, when unset. The port is
        // kept as a string.
        return getString("MQTT_Client_id", "");
    }

    /**
     * Get MQTT host address.
     * @return
     */
    public String getMqttHost(){
        return getString("MQTT_Host", "");
    }

    /**
     * Get MQTT port.
     * @return
     */
    public String getMqttPort(){
        return getString("MQTT_Port", "");
    }

    /**
     * Get MQTT username.
     * @return
     */
    public String getMqttUser(){
        return getString("MQTT_Username", "");
    }

    /**
     * Get MQTT password.
     * @return
     */
    public String getMqttPass(){
        return getString("MQTT_Password", "");
    }

    /**
     * Is TLS used.
     * @return
     */
    public boolean isTls(){
        return getBoolean("MQTT_TLS", false);
    }

    /**
     * Set MQTT TLS.
     * @param tls
     */
    public void setTls(boolean tls){
        setBoolean("MQTT_TLS", tls);
    }

    /**
     * Is Mqtt in WiFi mode.
     * @return
     */
    public boolean isWiFiMode(){
        return getBoolean("MQTT_WIFI_MODE", false);
    }

    /**
     * Set MQTT WiFi mode.
     * @param useWifi
     */
    public void setWiFiMode(boolean useWifi){
        setBoolean("MQTT_WIFI_MODE", useWifi);
    }

    /**
     * Get TLS CA certificate.
     * @return The CA certificate.
     */
    public String getTlsCACrt(){
        return getString("CA_CRT", "");
    }

    /**
     * Set TLS CA certificate.
     * @param caCrt CA certificate.
     */
    public void setTlsCaCert(String caCrt){
        setString("CA_CRT", caCrt);
    }

    /**
     * Get the name of the MQTT CA certificate.
     * @return
     */
    public String getTlsCaCertName(){
        // Unlike getTlsCACrt, this getter and getTlsClientCrt return null when unset, so callers
        // must handle null.
        return getString("CA_CRT_NAME", null);
    }

    /**
     * Set the name of the MQTT CA certificate.
     * @param crtName
     */
    public void setTlsCaCertName(String crtName){
        setString("CA_CRT_NAME", crtName);
    }

    /**
     * Get TLS client certificate.
     * @return Client certificate.
     */
    public String getTlsClientCrt(){
        return getString("CLIENT_CRT", null);
    }

    /**
     * Get the Home Assistant server address, e.g. "http://homeassistant.local:8123".
     * @return
     */
    public String getHomeAssistantUrl(){
        return getString("HASS_Url", "http://homeassistant.local:8123");
    }

    /**
     * Set the Home Assistant server address.
     * @param url
     */
    public void setHomeAssistantUrl(String url){
        setString("HASS_Url", url);
    }

    /**
     * Get the Home Assistant long-lived access token.
     * @return
     */
    public String getHomeAssistantToken(){
        return getString("HASS_Token", "");
    }

    /**
     * Set the Home Assistant long-lived access token.
     * @param token
     */
    public void setHomeAssistantToken(String token){
        setString("HASS_Token", token);
    }

    /**
     * Get the base address of the holidays API. It ends with "/".
     * @return
     */
    public String getHolidaysApiUrl(){
        return getString("HOLIDAYS_Api_Url", "https://kayaposoft.com/enrico/json/v2.0/");
    }

    /**
     * Set the base address of the holidays API.
     * @param url
     */
    public void setHolidaysApiUrl(String url){
        setString("HOLIDAYS_Api_Url", url);
    }

    /**
     * Get the add alarm topic.
     *
     * @return
     */
    public String getAddAlarmTopic(){
        // The default comes from DataModel and is evaluated on every call, even when the key is
        // set.
        return getString(MQTT_ADD_ALARM_SUBSCRIBE_TOPIC, DataModel.getDataModel().getDefaultAddAlarmTopic());
    }
}
