/*
 * Holds integer request codes and notification ids as constants, plus a notification channel id
 * and a notification group name. Each feature starts from a base number and derives its other
 * codes by small offsets, and all the integers in this class are distinct.
 */
package se.evnotor.jp.alarmclock.data;

public class IdsAndRequestCodes {

    public static final int ALARM_ADD_REQUEST_CODE = 0;
    /**
     * For unique alarm requestCode.
     */
    public static final int BEFORE_ALARM_ADD = ALARM_ADD_REQUEST_CODE + 500;

    public static final int TIMER_OPEN_ACTIVITY_REQUEST_CODE = 1020;
    public static final int TIMER_START_PAUSE_REQUEST_CODE = TIMER_OPEN_ACTIVITY_REQUEST_CODE + 1;
    public static final int TIMER_ADD_TIME_REQUEST_CODE = TIMER_START_PAUSE_REQUEST_CODE + 1;
    /**
     * Offsets are taken from the start/pause code rather than chained, so reset is 1021 + 2 = 1023
     * and the next line gives 1024, making the timer block run from 1020 to 1024.
     */
    public static final int TIMER_RESET_REQUEST_CODE = TIMER_START_PAUSE_REQUEST_CODE + 2;
    public static final int TIMER_PENDING_INTENT_REQUEST_CODE = TIMER_START_PAUSE_REQUEST_CODE + 3;

    public static final int STOPWATCH_OPEN_ACTIVITY_REQUEST_CODE = 1040;
    public static final int STOPWATCH_SERVICE_NOTIFICATION_ID = STOPWATCH_OPEN_ACTIVITY_REQUEST_CODE + 1;

    public static final int STOP_MQTT_SERVICE_REQUEST_CODE = 5000;
    public static final int MQTT_NO_GPS_NOTIF_REQUESTCODE = STOP_MQTT_SERVICE_REQUEST_CODE + 1;

    public static final int HOLIDAY_NOTIFICATION_ID = 150;
    public static final String HOLIDAY_NOTIFICATION_CHANNEL_ID = "holiday_alarm_notification";
    public static final int HOLIDAY_NOTIFICATION_BROADCAST_ID = HOLIDAY_NOTIFICATION_ID + 1;

    public static final String INCOMING_MSG_NOTIF_GROUP = "se.evnotor.jp.alarmclock.INCOMING_GROUP";
    public static final int INCOMING_MSG_NOTIF_ID = 120;
    public static final int INCOMING_MSG_NOTIF_ERROR_REQUEST_CODE = INCOMING_MSG_NOTIF_ID + 1;

}
