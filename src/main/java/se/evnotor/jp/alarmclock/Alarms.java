/*
 * Fixed positions 0 through 18 for reading alarm fields by index from a cursor laid out by the
 * PROJECTION column list; each value must equal its column's place there.
 */
package se.evnotor.jp.alarmclock;

public class Alarms {

    /*
     * {@code PROJECTION} indices
     */
    public static final int ID_INDEX = 0;
    /**
     * The numbers run without gaps, so inserting a column into the projection shifts every later
     * constant.
     */
    public static final int TIME_INDEX = 1;
    public static final int REQUEST_CODE_INDEX = 2;
    public static final int ENABLED_INDEX = 3;
    public static final int REPEAT_INDEX = 4;
    public static final int RINGTONE_INDEX = 5;
    public static final int SOUND_FROM_INDEX = 6;
    public static final int RINGTONE_TITLE = 7;
    public static final int ALARMING_INDEX = 8;
    public static final int SNOOZE_LENGTH_INDEX = 9;
    public static final int ALARM_ONE_SHOT_INDEX = 10;
    public static final int AUTO_DISMISS_INDEX = 11;
    public static final int DISMISS_TOPIC = 12;
    public static final int DISMISS_MSG = 13;
    public static final int SNOOZE_TOPIC = 14;
    public static final int SNOOZE_MSG = 15;
    public static final int TITLE = 16;
    public static final int START_TOPIC = 17;
    public static final int START_MSG = 18;

}
