package se.evnotor.jp.alarmclock.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;

/**
 * Subscription model (the data model view)
 */

public class SubscriptionModel {

    /**
     * Stays -1 until a database row id is assigned, by the cursor constructor or by save().
     */
    private int id = -1;
    private String uniqueID;
    private String title;
    private String topic;
    private int qos = 2;
    private boolean enabled;
    private long lastMsgMillis;
    private String lastMsgArrived;
    private boolean showNotif = true;
    private int incomeType; // MQTT_INCOMING_TYPE_*
    private int mAlarmId = -1;

    public static final int MQTT_INCOMING_TYPE_IS_JSON = 0;
    public static final int MQTT_INCOMING_TYPE_NOT_JSON = 1;
    public static final int MQTT_INCOMING_TYPE_ONE_SHOT = 2;

    public SubscriptionModel(){

    }

    /**
     * Columns are read by fixed index, so the query's column order must match: 0 id, 1 uniqueID, 2
     * title, 3 enabled, 4 topic, 5 last message time, 6 incoming type, 7 qos, 8 showNotif, 9 last
     * arrived, 10 alarm id. A null cursor leaves the defaults (id -1, qos 2, notifications on).
     */
    public SubscriptionModel(Cursor data){
        if(data == null) { return; }

        id = data.getInt(SubscriptionsDatabase.COLUMN_ID_INDEX);
        uniqueID = data.getString(SubscriptionsDatabase.UNIQUE_NAME_INDEX);
        title = data.getString(SubscriptionsDatabase.TITLE_INDEX);
        topic = data.getString(SubscriptionsDatabase.TOPIC_INDEX);
        qos = data.getInt(SubscriptionsDatabase.QOS_INDEX);
        enabled = data.getInt(SubscriptionsDatabase.ENABLED_INDEX) == 1;
        lastMsgMillis = data.getInt(SubscriptionsDatabase.LAST_MSG_TIME_INDEX);
        incomeType = data.getInt(SubscriptionsDatabase.TYPE_INDEX);
        showNotif = data.getInt(SubscriptionsDatabase.NOTIFICATION_INDEX) == 1;
        lastMsgArrived = data.getString(SubscriptionsDatabase.LAST_MSG_ARRIVED_INDEX);
        mAlarmId = data.getInt(SubscriptionsDatabase.ALARM_ID_INDEX);
    }

    /**
     * mAlarmId is not set here and stays -1. lastMsgMillis is assigned as-is, so it must already
     * be in the stored 10-second units.
     */
    public SubscriptionModel(int id, String uniqueID, String title, String topic, int qos, int isEnabledInt, long lastMsgMillis, int incomeType, int showNotif, String lastMsgArrived){
        this.id = id;
        this.uniqueID = uniqueID;
        this.title = title;
        this.topic = topic;
        this.qos = qos;
        this.enabled = isEnabledInt == 1;
        this.lastMsgMillis = lastMsgMillis;
        this.incomeType = incomeType;
        this.showNotif = showNotif == 1;
        this.lastMsgArrived = lastMsgArrived;
    }

    /**
     * Returns a separate object loaded from the database; this instance is not changed.
     */
    public SubscriptionModel setValues(String id){
        return SubscriptionsDatabase.getSubscription(id);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only null, "" or a single space fall back to the topic; other blank titles are returned as
     * they are.
     */
    public String getTitleOrTopic(){
        return title == null || (title.equals(" ") || title.equals("")) ?
                topic : title;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The value is stored in units of 10 000 ms. For example, setting 1,700,000,012,345 stores
     * 170,000,001 and reads back 1,700,000,010,000, so up to 9,999 ms is lost. The stored number
     * stays within int range, which the cursor constructor's getInt read relies on.
     */
    public long getLastMsgMillis() {
        return lastMsgMillis * 10000;
    }

    public void setLastMsgMillis(long lastMsgMillis) {
        this.lastMsgMillis = lastMsgMillis / 10000;
    }

    public boolean isShowNotif() {
        return showNotif;
    }

    public void setShowNotif(boolean showNotif) {
        this.showNotif = showNotif;
    }

    public int getIncomeType() {
        return incomeType;
    }

    public void setIncomeType(int incomeType) {
        this.incomeType = incomeType;
    }

    public String getLastMsgArrived() {
        return lastMsgArrived;
    }

    public void setLastMsgArrived(String lastMsgArrived) {
        this.lastMsgArrived = lastMsgArrived;
    }

    /**
     * Get alarm id as (positive) integer or -1 if it has none set
     * @return int Alarm id
     */
    public int getAlarmId(){
        return mAlarmId;
    }

    /**
     * Set the id of the alarm connected to this subscription.
     */
    public SubscriptionModel setAlarmId(int id){
        mAlarmId = id;

        return this;
    }

    /**
     * Get the alarm that is connected to this subscription as a new object
     * @return AlarmValuesHolder object
     */
    public AlarmValuesHolder getAlarm(){
        return new AlarmValuesHolder(getAlarmId());
    }

    /**
     * Validates a string to see if it starts with / or is empty, it's used to check if subscriptions are valid
     * @param subTopic String to validate
     * @return boolean True if string is a valid topic name, false if not
     */
    public static boolean validateSubTopic(String subTopic){
        // Only an empty string or one starting with "/" is rejected; anything else passes.
        if(subTopic.equals("")){ return false; }
        else {
            String firstChar = subTopic.substring(0, 1);
            return !firstChar.equals("/");
        }
    }

    /**
     * Delete self
     * @return true, if success
     */
    public boolean deleteSelf() {
        boolean success = SubscriptionsDatabase.deleteSubscription(getId());
        // The MQTT service is told to unsubscribe only after the row was actually deleted.
        if(success) {
            Intent startIntent = new Intent()
                    .putExtra("mqtt_service_intent_extra_unsub_topic", getTopic())
                    .putExtra("mqtt_service_intent_extra_id", getId());
            MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_UNSUBSCRIBE", startIntent);
        }
        return success;
    }

    /**
     * Save subscription that is already set
     */
    public SubscriptionModel save(){
        // The id returned by the database replaces the current one, so a new subscription gets its
        // row id here.
        setId(SubscriptionsDatabase.saveSubscription(this));
        MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS");
        return this;
    }

    /**
     * With no old topic, the MQTT service is never notified of a topic change.
     */
    public SubscriptionModel update(){
       return update(null);
    }

    /**
     * Try to update the subscription, We need to pass in the old topic here for the MQTT service that will change the topic
     * @param oldTopic String old topic
     */
    public SubscriptionModel update(String oldTopic){
        if(SubscriptionsDatabase.updateSubscription(this)){
            // The new topic is sent under the publish-topic extra key.
            if(oldTopic != null && !oldTopic.equals(getTopic())){
                Intent startIntent = new Intent()
                        .putExtra("mqtt_service_intent_extra_publish_topic", getTopic())
                        .putExtra("mqtt_service_intent_extra_id", getId());
                MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_CHANGE_SUBSCRIPTION", startIntent);
            }
        }
        return this;
    }

    /**
     * Create an information dialog about the mqtt service unless the subscribe_information preference is set,
     * which confirming the dialog does
     * @param context Context to create the dialog in
     */
    public static void createMqttServiceInfoDialog(Context context){
        boolean infoSeen = DataModel.getDataModel().getPreferences().getBoolean("subscribe_information", false);
        // A missing preference counts as false, so the dialog is shown until confirmed.
        if(infoSeen){ return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mqtt_service_info_title);
        TextView textView = new TextView(context);
        textView.setPadding(30, 15, 30, 15);
        textView.setText(R.string.mqtt_service_information);

        builder.setView(textView);
        builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
            DataModel.getDataModel().editPreferences().putBoolean("subscribe_information", true).apply();
        });
        builder.show();
    }
}
