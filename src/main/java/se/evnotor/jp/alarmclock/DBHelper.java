/*
 * Keeps the app's alarms in a single SQLite table, creating it on first open and adding columns on
 * upgrade, and offers insert, update, query and delete calls keyed by the row _id or by the
 * alarm's request code. Each method gets the database from SQLiteOpenHelper itself, so callers
 * only need to construct the helper with a Context. Queries return open Cursors whose columns
 * follow the CREATE statement's order, and the ringtone, snooze and auto-dismiss readers rely on
 * that order by position. Write methods catch SQLException and report it as false, or as -1 from
 * insertAlarm.
 */
package se.evnotor.jp.alarmclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    String TAG = "SQLite DB";

    private static final String DATABASE_NAME = "SQLite_alarms.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open. Each new version needs a matching block there and the same column in
     * DATABASE_CREATE_ALARMS, because fresh installs go through onCreate and skip onUpgrade.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String ALARMS_TABLE_NAME = "alarms";
    private static final String ALARMS_COLUMN_ID = "_id";
    private static final String ALARMS_TIME = "time";
    private static final String ALARMS_REQUEST_CODE = "request_code";
    private static final String ALARMS_ACTIVE = "active";
    private static final String ALARMS_REPEAT = "repeat";
    private static final String ALARMS_RINGTONE = "ringtone";
    private static final String ALARMS_SOUND_FROM = "sound_from";
    private static final String ALARMS_SOUND_TITLE = "sound_title";
    private static final String ALARMS_ALARMING = "alarming";
    private static final String ALARMS_SNOOZE_LENGTH = "snooze_length";
    private static final String ALARMS_ONE_SHOT = "one_shot";
    private static final String ALARMS_AUTO_DISMISS = "auto_dismiss";
    private static final String ALARMS_DISMISS_TOPIC = "dismiss_topic";
    private static final String ALARMS_DISMISS_MSG = "dismiss_msg";
    private static final String ALARMS_SNOOZE_TOPIC = "snooze_topic";
    private static final String ALARMS_SNOOZE_MSG = "snooze_msg";
    private static final String ALARMS_TITLE = "title";
    private static final String ALARMS_START_TOPIC = "start_topic";
    private static final String ALARMS_START_MSG = "start_msg";


    /**
     * These ALTER statements are used only by onUpgrade, and each appends one column at the end of
     * the table. snooze_length gets a NULL default here but '0' in the CREATE statement, so its
     * default depends on how the table was made.
     */
    private static final String DATABASE_ALTER_ALARM_1 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_SNOOZE_LENGTH + " INTEGER DEFAULT NULL;";
    private static final String DATABASE_ALTER_ALARM_2 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_ONE_SHOT + " INTEGER DEFAULT '0';";
    private static final String DATABASE_ALTER_ALARM_3 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_AUTO_DISMISS + " INTEGER DEFAULT '0';";
    private static final String DATABASE_ALTER_ALARM_4 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_DISMISS_TOPIC + " TEXT DEFAULT null;";
    private static final String DATABASE_ALTER_ALARM_5 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_DISMISS_MSG + " TEXT DEFAULT null;";
    private static final String DATABASE_ALTER_ALARM_6 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_SNOOZE_TOPIC + " TEXT DEFAULT null;";
    private static final String DATABASE_ALTER_ALARM_7 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_SNOOZE_MSG + " TEXT DEFAULT null;";
    private static final String DATABASE_ALTER_ALARM_8 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_TITLE + " TEXT DEFAULT null;";
    private static final String DATABASE_ALTER_ALARM_9 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_START_TOPIC + " TEXT DEFAULT null;";
    private static final String DATABASE_ALTER_ALARM_10 = "ALTER TABLE " + ALARMS_TABLE_NAME + " ADD COLUMN " + ALARMS_START_MSG + " TEXT DEFAULT null;";

    // Database creation sql statement
    public static final String DATABASE_CREATE_ALARMS = "CREATE TABLE " + ALARMS_TABLE_NAME+"("
            + ALARMS_COLUMN_ID + " INTEGER PRIMARY KEY, "
            + ALARMS_TIME + " LONG, "
            + ALARMS_REQUEST_CODE + " INTEGER, "
            + ALARMS_ACTIVE + " INTEGER, "
            + ALARMS_REPEAT + " TEXT DEFAULT NULL, "
            + ALARMS_RINGTONE + " TEXT DEFAULT NULL, "
            + ALARMS_SOUND_FROM + " TEXT DEFAULT 'local', "
            + ALARMS_SOUND_TITLE + " TEXT DEFAULT NULL, "
            + ALARMS_ALARMING + " INTEGER DEFAULT '0', "
            + ALARMS_SNOOZE_LENGTH + " INTEGER DEFAULT '0', "
            + ALARMS_ONE_SHOT + " INTEGER DEFAULT '0', "
            + ALARMS_AUTO_DISMISS + " INTEGER DEFAULT '0',"
            + ALARMS_DISMISS_TOPIC + " TEXT DEFAULT NULL,"
            + ALARMS_DISMISS_MSG + " TEXT DEFAULT NULL,"
            + ALARMS_SNOOZE_TOPIC + " TEXT DEFAULT NULL, "
            + ALARMS_SNOOZE_MSG + " TEXT DEFAULT NULL, "
            + ALARMS_TITLE + " TEXT DEFAULT NULL,"
            + ALARMS_START_TOPIC + " TEXT DEFAULT NULL,"
            + ALARMS_START_MSG + " TEXT DEFAULT NULL)";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet. It builds the full current schema,
        // so onUpgrade never runs on such a database.
        database.execSQL(DATABASE_CREATE_ALARMS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are separate ifs, not else-ifs, so an old database runs every later step in
        // order. For example, oldVersion 5 skips the first two blocks, then adds the four topic
        // and message columns, then title, then the start topic and message, ending at version 8.
        if(oldVersion < 4) {
            db.execSQL(DATABASE_ALTER_ALARM_1);
            db.execSQL(DATABASE_ALTER_ALARM_2);
        }
        if(oldVersion < 5){
            db.execSQL(DATABASE_ALTER_ALARM_3);
        }
        if(oldVersion < 6){
            db.execSQL(DATABASE_ALTER_ALARM_4);
            db.execSQL(DATABASE_ALTER_ALARM_5);
            db.execSQL(DATABASE_ALTER_ALARM_6);
            db.execSQL(DATABASE_ALTER_ALARM_7);
        }
        if(oldVersion < 7){
            db.execSQL(DATABASE_ALTER_ALARM_8);
        }
        if(oldVersion < 8){
            db.execSQL(DATABASE_ALTER_ALARM_9);
            db.execSQL(DATABASE_ALTER_ALARM_10);
        }

    }


    /**
     * Stores a new alarm marked active (1) and returns the new _id from insert, narrowed to int,
     * or -1 on failure. The title parameter goes to sound_title while alarmTitle goes to title.
     * one_shot, alarming and sound_from are not set, so their column defaults apply.
     */
    public int insertAlarm(Long time, int requestCode, String repeatDays, String ringtone, String title, int snoozeLength, int autoDismiss, String dismissTopic, String dismissMsg, String snoozeTopic, String snoozeMsg, String alarmTitle, String startTopic, String startMsg) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        Log.d(TAG, "Repeat days inserted into DB: " + repeatDays);

        contentValues.put(ALARMS_TIME, time);
        contentValues.put(ALARMS_REQUEST_CODE, requestCode);
        contentValues.put(ALARMS_ACTIVE, 1);
        contentValues.put(ALARMS_REPEAT, repeatDays);
        contentValues.put(ALARMS_RINGTONE, ringtone);
        contentValues.put(ALARMS_SOUND_TITLE, title);
        contentValues.put(ALARMS_SNOOZE_LENGTH, snoozeLength);
        contentValues.put(ALARMS_AUTO_DISMISS, autoDismiss);
        contentValues.put(ALARMS_DISMISS_TOPIC, dismissTopic);
        contentValues.put(ALARMS_DISMISS_MSG, dismissMsg);
        contentValues.put(ALARMS_SNOOZE_TOPIC, snoozeTopic);
        contentValues.put(ALARMS_SNOOZE_MSG, snoozeMsg);
        contentValues.put(ALARMS_TITLE, alarmTitle);
        contentValues.put(ALARMS_START_TOPIC, startTopic);
        contentValues.put(ALARMS_START_MSG, startMsg);
        try{
            Log.d(TAG, "Yes, inserted");
            // SQLiteDatabase.insert reports most failures by returning -1 itself rather than
            // throwing, so -1 can come from either path.
            return (int) db.insert(ALARMS_TABLE_NAME, null, contentValues);
        } catch (SQLException e){
            e.printStackTrace();
            Log.e(TAG, "Database error: " + e.getMessage());
            return -1;
        }

    }

    /**
     * Overwrites every editable column of the row with this _id and leaves request_code, one_shot,
     * alarming and sound_from unchanged. The affected-row count from update is dropped, so true
     * means no SQLException was thrown, not that a row matched.
     */
    public boolean updateAlarm(int id, long time, int active, String repeat, String ringtone, String title, int snoozeLength, int autoDismiss, String dismissTopic, String dismissMsg, String snoozeTopic, String snoozeMsg, String alarmTitle, String startTopic, String startMsg){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        Log.d(TAG, "Updating alarm with ID: " + id);

        contentValues.put(ALARMS_TIME, time);
        contentValues.put(ALARMS_ACTIVE, active);
        contentValues.put(ALARMS_REPEAT, repeat);
        contentValues.put(ALARMS_RINGTONE, ringtone);
        contentValues.put(ALARMS_SOUND_TITLE, title);
        contentValues.put(ALARMS_SNOOZE_LENGTH, snoozeLength);
        contentValues.put(ALARMS_AUTO_DISMISS, autoDismiss);
        contentValues.put(ALARMS_DISMISS_TOPIC, dismissTopic);
        contentValues.put(ALARMS_DISMISS_MSG, dismissMsg);
        contentValues.put(ALARMS_SNOOZE_TOPIC, snoozeTopic);
        contentValues.put(ALARMS_SNOOZE_MSG, snoozeMsg);
        contentValues.put(ALARMS_TITLE, alarmTitle);
        contentValues.put(ALARMS_START_TOPIC, startTopic);
        contentValues.put(ALARMS_START_MSG, startMsg);

        try {
            db.update(ALARMS_TABLE_NAME, contentValues, "_id="+id, null);
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            Log.w(TAG, "Database error updateAlarm: "+e.getMessage());
            return false;

        }
    }

    /**
     * Changes only the stored time column, and true again means only that no exception was thrown.
     */
    public boolean updateAlarmTime(int id, long time){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(ALARMS_TIME, time);

        try {
            db.update(ALARMS_TABLE_NAME, contentValues, "_id=" + id, null);
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            Log.w(TAG, "Database error updateAlarmTime: "+e.getMessage());
            return false;

        }
    }
    
    /**
     * Sets active to 1 for this _id, the same write that updateAlarm(id, 1) and
     * updateAlarmActive(id, 1) make with the flag passed in.
     */
    public boolean activateAlarm(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(ALARMS_ACTIVE, 1);

        try {
            db.update(ALARMS_TABLE_NAME, contentValues, "_id="+id, null);
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            Log.w(TAG, "Database error updateAlarm: "+e.getMessage());
            return false;

        }

    }

    /**
     * This overload writes only the active flag. Unlike updateAlarmActive, it builds the WHERE
     * clause by string concatenation instead of a bound argument.
     */
    public boolean updateAlarm(int id, int isActive) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        Log.d(TAG, "Updating alarm with ID: " + id);

        contentValues.put(ALARMS_ACTIVE, isActive);

        try {
            db.update(ALARMS_TABLE_NAME, contentValues, "_id="+id, null);
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            Log.w(TAG, "Database error updateAlarm: "+e.getMessage());
            return false;
        }
    }

    /**
     * Returns an open Cursor over all rows and columns, and the caller must close it.
     */
    public Cursor getAllAlarms() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME, null);
    }

    /**
     * Looks up by request_code rather than _id, passing it as a bound string argument. The schema
     * puts no uniqueness constraint on request_code, so the Cursor may hold zero, one or several
     * rows.
     */
    public Cursor getSpecificAlarm(int requestCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE "
                + ALARMS_REQUEST_CODE + " = ?";
        return db.rawQuery(query, new String[]{Integer.toString(requestCode)});
    }

    /**
     * Returns a Cursor with at most one row, because _id is the INTEGER PRIMARY KEY.
     */
    public Cursor getAlarm(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE "
                + ALARMS_COLUMN_ID + " = ?";
        return db.rawQuery(query, new String[]{Integer.toString(id)});
    }

    /**
     * id is boxed, so a null id throws NullPointerException in Integer.toString before the delete
     * runs. Deleting an id that does not exist still returns true.
     */
    public boolean deleteAlarm(Integer id){
        SQLiteDatabase db = DBHelper.this.getWritableDatabase();
        try {
            db.delete(ALARMS_TABLE_NAME ,ALARMS_COLUMN_ID+" = ? ",new String[]{Integer.toString(id)});
            return true;
        } catch(SQLException e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Writes any int as the active flag. getWritableDatabase is inside the try, so an SQLException
     * while opening the database also yields false.
     */
    public boolean updateAlarmActive(int id, int active) {
        try {
            SQLiteDatabase db = DBHelper.this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ALARMS_ACTIVE, active);
            db.update(ALARMS_TABLE_NAME, contentValues, ALARMS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When the row for this _id has a non-null ringtone, returns the Cursor already positioned on
     * that row, and the caller reads from it and must close it. Index 5 is ringtone in the CREATE
     * order (_id, time, request_code, active, repeat, ringtone). A missing row and a null ringtone
     * both return null.
     */
    public Cursor getAlarmRingtone(int id){
        try {
            SQLiteDatabase db = DBHelper.this.getReadableDatabase();
            Cursor query = db.rawQuery("SELECT * FROM " + ALARMS_TABLE_NAME + " WHERE "
                    + ALARMS_COLUMN_ID + " = ?", new String[]{Integer.toString(id)});
            if (query.getCount()>0) {
                query.moveToFirst();
                String ringTone = query.getString(5);
                Log.d(TAG, "Ringtone: "+ringTone);
                if (ringTone == null ) {
                    return null;
                } else {
                    return query;
                }
            }
            else {
                return null;
            }
        } catch(SQLException e){
            e.printStackTrace();
            Log.e(TAG, "Error fetching ringtone: "+e);
            return null;
        }
    }

    /**
     * Replaces only the ringtone column. Passing null clears it, which then makes getAlarmRingtone
     * return null for this id.
     */
    public boolean updateAlarmRingtone(int id, String ringtone){
        try{
            SQLiteDatabase db = DBHelper.this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ALARMS_RINGTONE, ringtone);
            db.update(ALARMS_TABLE_NAME, contentValues, ALARMS_COLUMN_ID +" = ? ", new String[]{Integer.toString(id)});
            return true;
        } catch (SQLException e){
            e.printStackTrace();
            Log.e(TAG, "Error when updating ringtone: " + e);
            return false;
        }
    }
    /**
     * queryNumEntries returns the row count as a long, which is narrowed to int here.
     */
    public int numberOfRows(){
        SQLiteDatabase db = DBHelper.this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, ALARMS_TABLE_NAME);
    }

    /**
     * Reads index 9, which is snooze_length in the CREATE order. A NULL value, the default on
     * upgraded tables, reads as 0. For an unknown id, moveToFirst returns false and getInt throws
     * on the empty Cursor.
     */
    public int getAlarmSnooze(int id){
        Cursor cur;
        cur = getAlarm(id);
        cur.moveToFirst();
        int snooze = cur.getInt(9);
        cur.close();
        return snooze;
    }

    /**
     * Reads index 11, which is auto_dismiss in the CREATE order. Only the value 1 counts as true,
     * so 0, NULL or any other number gives false.
     */
    public boolean isAlarmAutoDismiss(int id){
        Cursor cur;
        cur = getAlarm(id);
        cur.moveToFirst();
        int ad = cur.getInt(11);
        if (ad == 1) {
            return true;
        } else {
            return false;
        }
    }
}
