package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;

import timber.log.Timber;

/**
 * Static helpers over the alarms table. Each call opens the database through DataModel and closes
 * it before returning, and failures come back as a return value rather than an exception.
 */
public class AlarmDatabase{

    /**
     * Matches the -1 that SQLiteDatabase.insert returns on failure, so both failure paths look the
     * same to callers.
     */
    public static final int ALARMS_DATABASE_ERROR_CODE = -1;

    private static final String TAG = "AlarmDatabase";

    //Database table
    public static final String ALARMS_TABLE_NAME = "alarms";

    //Alarm columns
    private static final String ALARMS_COLUMN_ID = "_id";
    private static final String ALARMS_TIME = "time";
    private static final String ALARMS_ACTIVE = "active";
    private static final String ALARMS_REPEAT = "repeat";
    private static final String ALARMS_RINGTONE = "ringtone";
    private static final String ALARMS_SOUND_TITLE = "sound_title";
    private static final String ALARMS_SNOOZE_LENGTH = "snooze_length";
    private static final String ALARMS_AUTO_DISMISS = "auto_dismiss";
    private static final String ALARMS_TITLE = "title";
    static final String ALARMS_UNIQUE_ID = "unique_id";
    static final String ALARMS_VIBRATE = "vibrate";
    static final String ALARMS_SKIP_HOLIDAYS = "skip_holidays";
    static final String ALARMS_PUZZLE = "puzzle";
    static final String ALARMS_VOLUME = "volume";
    static final String ALARMS_SKIP_FADE = "skip_fade";

    /**
     * Rows inserted without a value for a column get the default given here. For example, a
     * migrated row gets vibrate 1, volume -1, and 0 or NULL for the other later columns.
     */
    public static final String DATABASE_CREATE_ALARMS = "CREATE TABLE " + ALARMS_TABLE_NAME +
            "("
            + ALARMS_COLUMN_ID + " INTEGER PRIMARY KEY, "
            + ALARMS_TIME + " LONG, "
            + ALARMS_ACTIVE + " INTEGER, "
            + ALARMS_REPEAT + " TEXT DEFAULT NULL, "
            + ALARMS_RINGTONE + " TEXT DEFAULT NULL, "
            + ALARMS_SOUND_TITLE + " TEXT DEFAULT NULL, "
            + ALARMS_SNOOZE_LENGTH + " INTEGER DEFAULT '0', "
            + ALARMS_AUTO_DISMISS + " INTEGER DEFAULT '0',"
            + ALARMS_TITLE + " TEXT DEFAULT NULL, "
            + ALARMS_UNIQUE_ID + " TEXT DEFAULT NULL, "
            + ALARMS_VIBRATE + " INTEGER DEFAULT '1', "
            + ALARMS_SKIP_HOLIDAYS + " INTEGER DEFAULT '0', "
            + ALARMS_PUZZLE + " INTEGER DEFAULT '0', "
            + ALARMS_VOLUME + " INTEGER DEFAULT '-1', "
            + ALARMS_SKIP_FADE + " INTEGER DEFAULT '0')";

    /**
     * Positions of the columns in DATABASE_CREATE_ALARMS. Every query here uses SELECT *, so these
     * must be changed together with the column order in that statement.
     */
    public static final int ID_INDEX = 0;
    public static final int TIME_INDEX = 1;
    public static final int ENABLED_INDEX = 2;
    public static final int REPEAT_INDEX = 3;
    public static final int RINGTONE_INDEX = 4;
    public static final int RINGTONE_TITLE_INDEX = 5;
    public static final int SNOOZE_LENGTH_INDEX = 6;
    public static final int AUTO_DISMISS_INDEX = 7;
    public static final int TITLE_INDEX = 8;
    public static final int UNIQUE_ID_INDEX = 9;
    public static final int VIBRATE_INDEX = 10;
    public static final int SKIP_HOLIDAYS_INDEX = 11;
    public static final int PUZZLE_INDEX = 12;
    public static final int VOLUME_INDEX = 13;
    public static final int SKIP_FADE_INDEX = 14;


    /**
     * Add a new alarm to the database
     * @param alarm Contains the values to be inserted into the database.
     * @return The id of the new alarm in the database. ALARMS_DATABASE_ERROR_CODE if the insert failed.
     */
    public static int insertAlarm(AlarmValuesHolder alarm){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        // An id of 0 means the alarm has no id yet. Leaving _id out lets the INTEGER PRIMARY KEY
        // column assign the next rowid.
        if(alarm.getAlarmId() != 0){
            values.put(ALARMS_COLUMN_ID, alarm.getAlarmId());
        }

        values.put(ALARMS_TIME, alarm.getAlarmTime());
        values.put(ALARMS_ACTIVE, alarm.getAlarmActive());
        values.put(ALARMS_REPEAT, alarm.getAlarmRepeat());
        values.put(ALARMS_RINGTONE, alarm.getAlarmRingtone());
        values.put(ALARMS_SOUND_TITLE, alarm.getAlarmRingtoneTitle());
        values.put(ALARMS_SNOOZE_LENGTH, alarm.getAlarmSnoozeLength());
        values.put(ALARMS_AUTO_DISMISS, alarm.getAlarmAutoDismiss());
        values.put(ALARMS_TITLE, alarm.getAlarmTitle());
        values.put(ALARMS_UNIQUE_ID, alarm.getUniqueId());
        values.put(ALARMS_VIBRATE, alarm.getVibrateMode());
        // Stored as 1 or 0, because reads compare the column against integers.
        values.put(ALARMS_SKIP_HOLIDAYS, alarm.isSkipHolidays() ? 1 : 0);
        values.put(ALARMS_PUZZLE, alarm.getAlarmPuzzle());
        values.put(ALARMS_VOLUME, alarm.getVolume());
        values.put(ALARMS_SKIP_FADE, alarm.isSkipFade());
        int alarmID;

        try{
            // insert returns the new rowid, or -1 if the insert fails without throwing. The cast
            // to int assumes ids stay within int range.
            alarmID = (int)db.insert(ALARMS_TABLE_NAME, null, values);

            db.close();
            return alarmID;
        }
        catch(SQLException e){
            Log.e(TAG, "Problem inserting alarm into database.", e);
            db.close();
            return ALARMS_DATABASE_ERROR_CODE;
        }
    }

    /**
     * Inserts an alarm migrated from the older table layout
     * @param ID Alarm ID
     * @param time Alarm time
     * @param enabled Alarm status
     * @param default_repeat Default repeat mode
     * @param the_ringtone Ringtone URI
     * @param ringtone_title Ringtone title
     * @param snooze_length Length of snooze
     * @param auto_dismiss Auto dismiss time
     * @param alarm_title Alarm title
     * @return The id of the inserted alarm. ALARMS_DATABASE_ERROR_CODE if the insert failed.
     */
    public static int migrateAlarm(int ID,
                                   long time,
                                   int enabled,
                                   String default_repeat,
                                   String the_ringtone,
                                   String ringtone_title,
                                   int snooze_length,
                                   int auto_dismiss,
                                   String alarm_title){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        // The old id is always written, so the migrated row keeps the id it had before. A clash
        // with an existing row makes insert return -1.
        values.put(ALARMS_COLUMN_ID, ID);
        values.put(ALARMS_TIME, time);
        values.put(ALARMS_ACTIVE, enabled);
        values.put(ALARMS_REPEAT, default_repeat);
        values.put(ALARMS_RINGTONE, the_ringtone);
        values.put(ALARMS_SOUND_TITLE, ringtone_title);
        values.put(ALARMS_SNOOZE_LENGTH, snooze_length);
        values.put(ALARMS_AUTO_DISMISS, auto_dismiss);
        values.put(ALARMS_TITLE, alarm_title);
        int alarmID;

        try{
            alarmID = (int)db.insert(ALARMS_TABLE_NAME, null, values);

            db.close();
            return alarmID;
        }
        catch(SQLException e){
            Log.e(TAG, "Problem inserting alarm into database.", e);
            db.close();
            return ALARMS_DATABASE_ERROR_CODE;
        }
    }

    /**
     * Update an alarm
     * @param alarm Contains the values to be stored.
     * @return true if the update was successful. False otherwise.
     */
    public static boolean updateAlarm(AlarmValuesHolder alarm){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        // unique_id is not part of this update. It is only written by insertAlarm and keeps its
        // value for the life of the row.
        values.put(ALARMS_TIME, alarm.getAlarmTime());
        values.put(ALARMS_ACTIVE, alarm.getAlarmActive());
        values.put(ALARMS_REPEAT, alarm.getAlarmRepeat());
        values.put(ALARMS_RINGTONE, alarm.getAlarmRingtone());
        values.put(ALARMS_SOUND_TITLE, alarm.getAlarmRingtoneTitle());
        values.put(ALARMS_SNOOZE_LENGTH, alarm.getAlarmSnoozeLength());
        values.put(ALARMS_AUTO_DISMISS, alarm.getAlarmAutoDismiss());
        values.put(ALARMS_TITLE, alarm.getAlarmTitle());
        values.put(ALARMS_VIBRATE, alarm.getVibrateMode());
        values.put(ALARMS_SKIP_HOLIDAYS, alarm.isSkipHolidays() ? 1 : 0);
        values.put(ALARMS_PUZZLE, alarm.getAlarmPuzzle());
        values.put(ALARMS_VOLUME, alarm.getVolume());
        values.put(ALARMS_SKIP_FADE, alarm.isSkipFade());

        try{
            // Returns true whenever no SQLException is thrown, even if no row has this id and
            // nothing changed.
            db.update(ALARMS_TABLE_NAME, values, ALARMS_COLUMN_ID + "=" + alarm.getAlarmId(), null);

            db.close();
            return true;
        }
        catch(SQLException e){
            Log.e(TAG, "Problem updating alarm in database", e);
            db.close();
            return false;
        }
    }

    /**
     * Writes only the time column of the row with the holder's id. The other fields in the holder
     * are ignored.
     */
    public static boolean updateAlarmTime(AlarmValuesHolder alarm){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ALARMS_TIME, alarm.getAlarmTime());

        try{
            db.update(ALARMS_TABLE_NAME, values, ALARMS_COLUMN_ID + "=" + alarm.getAlarmId(), null);

            db.close();
            return true;
        }catch(SQLException e) {
            Timber.tag(TAG).e(e, "Database error updateAlarmTime.");
            db.close();
            return false;
        }
    }

    /**
     * Update only alarm time.
     *
     * @param alarmID The alarm ID that should be updated.
     * @param alarmTime The new alarm time.
     * @return Success code.
     */
    public static boolean updateAlarmTime(int alarmID, long alarmTime){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ALARMS_TIME, alarmTime);

        try{
            db.update(ALARMS_TABLE_NAME, values, ALARMS_COLUMN_ID + "=" + alarmID, null);

            db.close();
            return true;
        }
        catch(SQLException e){
            Log.e(TAG, "Database error updateAlarmTime.", e);
            db.close();
            return false;
        }
    }

    /**
     * Any int is stored as given, but getNextActiveAlarm only picks rows whose value is exactly 1.
     */
    public static boolean updateAlarmActive(int alarmID, int alarmActive){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        Log.d(TAG, "Updating alarm with ID: " + alarmID);
        values.put(ALARMS_ACTIVE, alarmActive);

        try{
            db.update(ALARMS_TABLE_NAME, values, ALARMS_COLUMN_ID + "=" + alarmID, null);

            db.close();
            return true;
        }
        catch(SQLException e){
            Log.e(TAG, "Database error when activating alarm in DB.", e);
            db.close();
            return false;
        }
    }

    /**
     * Search the database for all alarms and returns a cursor if successful.
     *
     * @return All alarms in the database. null if there aren't any
     * alarms or if the search was unsuccessful.
     */
    public static Cursor getAllAlarms(){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        Cursor cursor;

        try{
            cursor = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME, null);
            // An empty table yields null, not an empty cursor. On success the cursor is left open
            // on its first row and the caller must close it.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                db.close();
                return cursor;
            }
            else{
                db.close();
                return null;
            }
        }
        catch(SQLException e){
            Log.e(TAG, "Problem fetching all alarms", e);
            db.close();
            return null;
        }
    }

    /**
     * Search the database for an alarm with the specified id.
     *
     * @param alarm_id The id of the alarm we want to retrieve.
     * @return The alarm with the specified id. null if there is no alarm
     * for the id or if the search was unsuccessful.
     */
    public static Cursor getAlarm(int alarm_id){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        Cursor cursor;
        String arg[] = {Integer.toString(alarm_id)};

        try{
            cursor = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE " + ALARMS_COLUMN_ID + "= ?", arg);
            // No row for the id gives null. A found row comes back as an open cursor on that row,
            // which the caller must close.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                db.close();
                return cursor;
            }
            else{
                db.close();
                return null;
            }
        }
        catch(SQLException e){
            Log.e(TAG, "Problem fetching alarm with ID: " + alarm_id, e);
            db.close();
            return null;
        }
    }

    /**
     * Checks database for uniquely identifiable ID
     * @param uniqueID The string which we want to match
     * @return Returns true if the given uniqueID is unique, i.e. no such
     * unique ID exists in the database
     */
    public static boolean isAlarmOnlyUniqueId(String uniqueID){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        Cursor cursor;
        String arg[] = {uniqueID};

        try{
            // Any row with this unique_id, including the alarm that owns it, makes the result
            // false.
            cursor = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE " + ALARMS_UNIQUE_ID + " = ?", arg);
            if(cursor.getCount() > 0){
                cursor.close();
                db.close();
                return false;
            }
            else{
                db.close();
                return true;
            }
        }
        catch(SQLException e){
            Log.e(TAG, "Problem fetching alarm with unique ID: " + uniqueID, e);
            db.close();
            // A query error is reported as unique, so an error can let a duplicate unique_id
            // through.
            return true;
        }
    }

    /**
     * Gets an unique alarm which corresponds to the uniqueID
     *
     * @param uniqueID Alarm unique ID
     * @return An alarm which corresponds uniqueID
     */
    public static AlarmValuesHolder getAlarmFromUniqueId(String uniqueID) {
        // The empty string is handled like null, so rows whose unique_id is empty are never
        // returned here.
        if(uniqueID == null || uniqueID.equals("")){
            return null;
        }

        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        Cursor cursor;
        String[] arg = {uniqueID};

        try{
            cursor = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE " + ALARMS_UNIQUE_ID + " = ?", arg);
            // If several rows share the unique_id, the first one SQLite returns is used. The query
            // has no ORDER BY, so which row that is is not fixed.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                db.close();
                AlarmValuesHolder alarm = new AlarmValuesHolder(cursor);
                cursor.close();
                return alarm;
            }
            else{
                cursor.close();
                db.close();
                return null;
            }
        }
        catch(SQLException e){
            Log.e(TAG, "Problem fetching alarm with unique ID: " + uniqueID, e);
            db.close();
            return null;
        }
    }

    /**
     * Searches the database for an alarm with the specified id and
     * deletes that alarm.
     *
     * @param alarm_id The id of the alarm we want to delete.
     */
    public static boolean deleteAlarm(int alarm_id){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getWritableDatabase();
        String arg[] = {Integer.toString(alarm_id)};

        try{
            // Returns true even when no row matched the id.
            db.delete(ALARMS_TABLE_NAME, ALARMS_COLUMN_ID + " = ? ", arg);
            db.close();
            return true;
        }
        catch(SQLException e){
            Log.e(TAG, "Problem deleting alarm from database", e);
            db.close();
            return false;
        }
    }

    /**
     * Retrieves the alarm row for a certain alarm if it has a ringtone.
     *
     * @param alarm_id The id of the alarm we want the ringtone from.
     * @return A cursor on the alarm row. null if there was
     * no ringtone or something went wrong.
     */
    public static Cursor getAlarmRingtone(int alarm_id){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        Cursor cursor;
        String arg[] = {Integer.toString(alarm_id)};

        try{
            cursor = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE " + ALARMS_COLUMN_ID + " = ?", arg);
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                String temp = cursor.getString(RINGTONE_INDEX);
                // A row with a NULL ringtone counts as having no ringtone, so null is returned
                // even though the alarm exists.
                if(temp == null){
                    db.close();
                    return null;
                }
                else{
                    db.close();
                    return cursor;
                }
            }
            else
                return null;
        }
        catch(SQLException e){
            Log.e(TAG, "Problem fetching ringtone", e);
            db.close();
            return null;
        }

    }

    /**
     * Retrieves the number of rows in the AlarmDatabase.
     */
    public static int numberOfRows(){
        int numRows;
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        numRows = (int)DatabaseUtils.queryNumEntries(db, ALARMS_TABLE_NAME);
        db.close();
        return numRows;
    }

    /**
     * Retrieves snooze length for a given alarm.
     *
     * @param alarmId Alarm id
     * @return Snooze length
     */
    public static int getAlarmSnoozeLength(int alarmId) {
        Cursor alarm = getAlarm(alarmId);
        int length;

        // The global default is used only when the row is missing. A stored 0, the column default,
        // is returned as 0.
        if(alarm == null){
            // Fall back to the default snooze length
            return DataModel.getDataModel().getSnoozeLength();
        }

        alarm.moveToFirst();
        length = alarm.getInt(SNOOZE_LENGTH_INDEX);

        return length;
    }

    /**
     * Query the database for the next active alarm.
     * @return The next active alarm to ring. null if there aren't any/something went wrong.
     */
    public static AlarmValuesHolder getNextActiveAlarm(){
        DataModel md = DataModel.getDataModel();
        SQLiteDatabase db = md.getDatabase().getReadableDatabase();
        // Stays null if rawQuery throws, so the error path also ends in the null return below.
        Cursor cursor = null;
        // The argument is bound as text. The active column's INTEGER affinity converts it, so it
        // matches rows that store 1.
        String arg[] = {"1"};

        try{
            // Picks the row with the smallest stored time among the active rows. Ties between
            // equal times come back in no fixed order.
            cursor = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE " + ALARMS_ACTIVE + "= ? ORDER BY " + ALARMS_TIME + " ASC LIMIT 1", arg);

            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
            }
            else{
                cursor = null;
            }
        }catch(SQLException e){
            Log.e(TAG, "Error fetching next alarm.", e);
        }finally {
            // Closing here covers both the success and the error path. The holder below is built
            // from the cursor after this close.
            db.close();
        }

        if(cursor == null) {
            return null;
        }else{
            return new AlarmValuesHolder(cursor);
        }

    }
}
