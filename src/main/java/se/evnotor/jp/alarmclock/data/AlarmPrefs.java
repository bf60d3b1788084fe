package se.evnotor.jp.alarmclock.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class handles alarms preferences, not to be confused with alarm data which is handled at other places.
 */
public class AlarmPrefs {
    Context mContext;
    SharedPreferences mPrefs;

    public AlarmPrefs(Context mContext, SharedPreferences mPrefs) {
        this.mContext = mContext;
        this.mPrefs = mPrefs;
    }

    /**
     * @param mPrefs is the applications preferences
     * @return alarm duration in minutes
     */
    public static int getAlarmDuration(SharedPreferences mPrefs) {
        // Reads only the preferences passed in. The instance fields are unused here, so no
        // AlarmPrefs object is needed.
        return SettingsDAO.getAlarmDuration(mPrefs);
    }
}
