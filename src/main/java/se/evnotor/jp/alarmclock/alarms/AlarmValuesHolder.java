package se.evnotor.jp.alarmclock.alarms;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.IdsAndRequestCodes;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.ui.AlarmSettingsActivity;

import timber.log.Timber;

/**
 * One row of the alarms table in memory, read through the AlarmDatabase column indexes and saved
 * through AlarmDatabase. It also carries flags that only live in memory (test alarm, whether to
 * publish activated/deactivated, whether to toast) and, for undo-delete, the alarm's MQTT events.
 */
public class AlarmValuesHolder implements Parcelable {

    private static final String TAG = AlarmValuesHolder.class.getName();

    private int mAlarmId;
    private long mAlarmTime;
    private int mAlarmActive;
    private String mAlarmRepeat;
    private String mAlarmRingtone;
    private String mAlarmRingtoneTitle;
    private int mAlarmSnoozeLength;
    private int mAlarmAutoDismiss;
    private String mAlarmTitle;
    private String mUniqueId;
    private int mVibrateMode;
    private boolean mSkipHolidays;
    private int mAlarmPuzzle;
    private int mVolume;
    private boolean mSkipFade;

    private boolean mTestAlarm;
    private boolean mSendActivated;
    private boolean mSendDeactivated;
    private boolean mShowToast;
    private boolean mInitiated;
    private List<AlarmMqttEventHandler> mMqttEvents;

    /**
     * An empty, active alarm with the column defaults of the alarms table.
     */
    public AlarmValuesHolder() {
        deleteAllValues();
    }

    /**
     * Loads the row with this id. If there is none, the defaults stay but the id is kept. The MQTT
     * events are not loaded here, because AlarmMqttEventHandler(int) builds holders by id.
     */
    public AlarmValuesHolder(int alarmId) {
        this();
        setAllValues(alarmId);
    }

    /**
     * Reads the cursor's current row. The cursor is neither moved nor closed.
     */
    public AlarmValuesHolder(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    protected AlarmValuesHolder(Parcel in) {
        mAlarmId = in.readInt();
        mAlarmTime = in.readLong();
        mAlarmActive = in.readInt();
        mAlarmRepeat = in.readString();
        mAlarmRingtone = in.readString();
        mAlarmRingtoneTitle = in.readString();
        mAlarmSnoozeLength = in.readInt();
        mAlarmAutoDismiss = in.readInt();
        mAlarmTitle = in.readString();
        mUniqueId = in.readString();
        mVibrateMode = in.readInt();
        mSkipHolidays = in.readByte() != 0;
        mAlarmPuzzle = in.readInt();
        mVolume = in.readInt();
        mSkipFade = in.readByte() != 0;
        mTestAlarm = in.readByte() != 0;
        mSendActivated = in.readByte() != 0;
        mSendDeactivated = in.readByte() != 0;
        mShowToast = in.readByte() != 0;
        mInitiated = in.readByte() != 0;
    }

    public static final Creator<AlarmValuesHolder> CREATOR = new Creator<AlarmValuesHolder>() {
        @Override
        public AlarmValuesHolder createFromParcel(Parcel in) {
            return new AlarmValuesHolder(in);
        }

        @Override
        public AlarmValuesHolder[] newArray(int size) {
            return new AlarmValuesHolder[size];
        }
    };

    /**
     * The read order in AlarmValuesHolder(Parcel) must mirror this. The MQTT events are not
     * parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAlarmId);
        dest.writeLong(mAlarmTime);
        dest.writeInt(mAlarmActive);
        dest.writeString(mAlarmRepeat);
        dest.writeString(mAlarmRingtone);
        dest.writeString(mAlarmRingtoneTitle);
        dest.writeInt(mAlarmSnoozeLength);
        dest.writeInt(mAlarmAutoDismiss);
        dest.writeString(mAlarmTitle);
        dest.writeString(mUniqueId);
        dest.writeInt(mVibrateMode);
        dest.writeByte((byte) (mSkipHolidays ? 1 : 0));
        dest.writeInt(mAlarmPuzzle);
        dest.writeInt(mVolume);
        dest.writeByte((byte) (mSkipFade ? 1 : 0));
        dest.writeByte((byte) (mTestAlarm ? 1 : 0));
        dest.writeByte((byte) (mSendActivated ? 1 : 0));
        dest.writeByte((byte) (mSendDeactivated ? 1 : 0));
        dest.writeByte((byte) (mShowToast ? 1 : 0));
        dest.writeByte((byte) (mInitiated ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readCursor(Cursor cursor) {
        mAlarmId = cursor.getInt(AlarmDatabase.ID_INDEX);
        mAlarmTime = cursor.getLong(AlarmDatabase.TIME_INDEX);
        mAlarmActive = cursor.getInt(AlarmDatabase.ENABLED_INDEX);
        mAlarmRepeat = cursor.getString(AlarmDatabase.REPEAT_INDEX);
        mAlarmRingtone = cursor.getString(AlarmDatabase.RINGTONE_INDEX);
        mAlarmRingtoneTitle = cursor.getString(AlarmDatabase.RINGTONE_TITLE_INDEX);
        mAlarmSnoozeLength = cursor.getInt(AlarmDatabase.SNOOZE_LENGTH_INDEX);
        mAlarmAutoDismiss = cursor.getInt(AlarmDatabase.AUTO_DISMISS_INDEX);
        mAlarmTitle = cursor.getString(AlarmDatabase.TITLE_INDEX);
        mUniqueId = cursor.getString(AlarmDatabase.UNIQUE_ID_INDEX);
        mVibrateMode = cursor.getInt(AlarmDatabase.VIBRATE_INDEX);
        mSkipHolidays = cursor.getInt(AlarmDatabase.SKIP_HOLIDAYS_INDEX) == 1;
        mAlarmPuzzle = cursor.getInt(AlarmDatabase.PUZZLE_INDEX);
        mVolume = cursor.getInt(AlarmDatabase.VOLUME_INDEX);
        // skip_fade is written from a Boolean, which SQLite stores as 1 or 0.
        mSkipFade = cursor.getInt(AlarmDatabase.SKIP_FADE_INDEX) == 1;
        mInitiated = true;
    }

    /**
     * Loads every column of the row with this id into this holder. Without such a row only the id
     * changes.
     */
    public void setAllValues(int alarmId) {
        mAlarmId = alarmId;
        Cursor cursor = AlarmDatabase.getAlarm(alarmId);
        if (cursor == null) {
            Timber.tag(TAG).d("No alarm with id %s", alarmId);
            return;
        }
        readCursor(cursor);
        cursor.close();
    }

    /**
     * Resets a reused holder to the state of a new one, id 0 included, so that an insert gets a new
     * id.
     */
    public void deleteAllValues() {
        mAlarmId = 0;
        mAlarmTime = 0L;
        mAlarmActive = 1;
        mAlarmRepeat = null;
        mAlarmRingtone = null;
        mAlarmRingtoneTitle = null;
        mAlarmSnoozeLength = 0;
        mAlarmAutoDismiss = 0;
        mAlarmTitle = null;
        mUniqueId = null;
        mVibrateMode = 1;
        mSkipHolidays = false;
        mAlarmPuzzle = 0;
        mVolume = -1;
        mSkipFade = false;
        mTestAlarm = false;
        mSendActivated = true;
        mSendDeactivated = true;
        mShowToast = true;
        mInitiated = false;
        mMqttEvents = null;
    }

    /**
     * Fills a new alarm with the defaults chosen in the alarm settings.
     */
    public void setAllDefault() {
        DataModel dataModel = DataModel.getDataModel();
        mAlarmActive = 1;
        mAlarmRepeat = null;
        mAlarmRingtone = dataModel.getDefaultRingtone();
        mAlarmRingtoneTitle = dataModel.getDefaultRingtoneTitle();
        mAlarmSnoozeLength = dataModel.getSnoozeLength();
        mAlarmAutoDismiss = 0;
        mVibrateMode = AlarmSettingsActivity.getDefaultVibration();
        mAlarmPuzzle = AlarmPuzzles.getDefaultPuzzle();
        mVolume = -1;
        mInitiated = true;
    }

    /**
     * Keeps a copy of this alarm's MQTT events, so that they can be inserted again after an undone
     * delete.
     */
    public void importAllMqttEvents() {
        mMqttEvents = new ArrayList<>();
        Cursor cursor = AlarmsMqttSettingsDatabase.getMqttSettingsForAlarm(mAlarmId);
        if (cursor == null) {
            return;
        }
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            mMqttEvents.add(new AlarmMqttEventHandler(cursor.getInt(AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_ID_INDEX)));
        }
        cursor.close();
    }

    public List<AlarmMqttEventHandler> getMqttEvent() {
        return mMqttEvents;
    }

    public int getAlarmId() {
        return mAlarmId;
    }

    public void setAlarmId(int alarmId) {
        mAlarmId = alarmId;
    }

    public long getAlarmTime() {
        return mAlarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        mAlarmTime = alarmTime;
    }

    public int getAlarmActive() {
        return mAlarmActive;
    }

    public void setAlarmActive(int alarmActive) {
        mAlarmActive = alarmActive;
    }

    /**
     * Monday-first days 1..7 joined with commas, e.g. "1,3,5". null means a one-off alarm.
     */
    public String getAlarmRepeat() {
        return mAlarmRepeat;
    }

    public void setAlarmRepeat(String alarmRepeat) {
        mAlarmRepeat = alarmRepeat;
    }

    public String getAlarmRingtone() {
        return mAlarmRingtone;
    }

    public void setAlarmRingtone(String alarmRingtone) {
        mAlarmRingtone = alarmRingtone;
    }

    public String getAlarmRingtoneTitle() {
        return mAlarmRingtoneTitle;
    }

    public void setAlarmRingtoneTitle(String alarmRingtoneTitle) {
        mAlarmRingtoneTitle = alarmRingtoneTitle;
    }

    public int getAlarmSnoozeLength() {
        return mAlarmSnoozeLength;
    }

    public void setAlarmSnoozeLength(int alarmSnoozeLength) {
        mAlarmSnoozeLength = alarmSnoozeLength;
    }

    /**
     * 1 means "only publish": the alarm publishes its dismiss event instead of ringing.
     */
    public int getAlarmAutoDismiss() {
        return mAlarmAutoDismiss;
    }

    public void setAlarmAutoDismiss(int alarmAutoDismiss) {
        mAlarmAutoDismiss = alarmAutoDismiss;
    }

    public String getAlarmTitle() {
        return mAlarmTitle;
    }

    public void setAlarmTitle(String alarmTitle) {
        mAlarmTitle = alarmTitle;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public int getVibrateMode() {
        return mVibrateMode;
    }

    public void setVibrateMode(int vibrateMode) {
        mVibrateMode = vibrateMode;
    }

    public boolean isSkipHolidays() {
        return mSkipHolidays;
    }

    public void setSkipHolidays(boolean skipHolidays) {
        mSkipHolidays = skipHolidays;
    }

    public int getAlarmPuzzle() {
        return mAlarmPuzzle;
    }

    public void setAlarmPuzzle(int alarmPuzzle) {
        mAlarmPuzzle = alarmPuzzle;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public boolean isSkipFade() {
        return mSkipFade;
    }

    public void setSkipFade(boolean skipFade) {
        mSkipFade = skipFade;
    }

    public boolean isTestAlarm() {
        return mTestAlarm;
    }

    public void setTestAlarm(boolean testAlarm) {
        mTestAlarm = testAlarm;
    }

    public boolean getSendActivated() {
        return mSendActivated;
    }

    public void setSendActivated(boolean sendActivated) {
        mSendActivated = sendActivated;
    }

    public boolean getSendDeactivated() {
        return mSendDeactivated;
    }

    public void setSendDeactivated(boolean sendDeactivated) {
        mSendDeactivated = sendDeactivated;
    }

    public boolean isShowToast() {
        return mShowToast;
    }

    public void setShowToast(boolean showToast) {
        mShowToast = showToast;
    }

    /**
     * True once the values came from a stored row or from the default settings.
     */
    public boolean isInitiated() {
        return mInitiated;
    }

    /**
     * There is no stored request code, so it is derived from the id. AlarmHandler and
     * AlarmUtils.createAlarmPendingIntent must both use this value.
     */
    public int getAlarmRequestCode() {
        return IdsAndRequestCodes.ALARM_ADD_REQUEST_CODE + mAlarmId;
    }
}
