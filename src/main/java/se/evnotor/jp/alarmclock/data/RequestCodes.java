package se.evnotor.jp.alarmclock.data;

/**
 * Frequently used request codes for PendingIntents etc.
 * All ids (used to distinguish pending intents, notifications or similar) that isn't defined in another provider (like alarmId or similar), should be included in this class.
 */
public class RequestCodes {

    /**
     * Values are 25, 30 and 35, and none clashes with a code in IdsAndRequestCodes.
     */
    public static final int NOTIFICATION_DISMISS_REQUEST_CODE = 30;
    public static final int START_ALARM_ACTIVITY_REQUEST_CODE = 25;
    public static final int NOTIFICATION_SNOOZE_REQUEST_CODE = 35;

}
