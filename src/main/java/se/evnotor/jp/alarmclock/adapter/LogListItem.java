package se.evnotor.jp.alarmclock.adapter;

import android.database.Cursor;

import se.evnotor.jp.alarmclock.database.LogDatabase;

/**
 * One row of the log table, as shown by LogEventAdapter. Read from a cursor's current row through
 * the LogDatabase *_INDEX constants.
 */
public class LogListItem {

    private int mId;
    private String mTitle;
    private String mDescription;
    private long mDate;
    /** One of the LogDatabase.LOG_LEVEL_* codes. Read directly by LogEventAdapter. */
    int mLevel;

    /**
     * Reads the cursor's current row. The cursor is neither moved nor closed.
     * @param cursor Cursor over the log table (SELECT *)
     */
    public LogListItem(Cursor cursor) {
        mId = cursor.getInt(LogDatabase.COLUMN_ID_INDEX);
        mTitle = cursor.getString(LogDatabase.TITLE_INDEX);
        mDescription = cursor.getString(LogDatabase.DESCRIPTION_INDEX);
        mDate = cursor.getLong(LogDatabase.DATETIME_INDEX);
        mLevel = cursor.getInt(LogDatabase.LEVEL_INDEX);
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** @return time of the entry in epoch milliseconds */
    public long getDate() {
        return mDate;
    }

    public int getLevel() {
        return mLevel;
    }
}
