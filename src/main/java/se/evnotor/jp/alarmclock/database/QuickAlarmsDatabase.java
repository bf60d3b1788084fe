package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.QuickAlarmsSettings;

public class QuickAlarmsDatabase {

    private static final String TAG = QuickAlarmsDatabase.class.getCanonicalName();

    /**
     * Equals the -1 that SQLiteDatabase.insert returns on failure, so callers of insertQuickAlarm
     * see -1 whether insert failed quietly or threw.
     */
    public static final int QUICK_ALARMS_DATABASE_ERROR_CODE = -1;

    public static final String QUICK_ALARMS_TABLE_NAME = "quick_alarms";

    private static final String QUICK_ALARMS_COLUMN_ID = "_id";
    private static final String QUICK_ALARMS_TIME = "time";
    private static final String QUICK_ALARMS_NAME = "name";
    public static final String QUICK_ALARMS_TYPE = "type";

    public static final String DATABASE_CREATE_QUICK_ALARMS = "CREATE TABLE " +
            QUICK_ALARMS_TABLE_NAME + "(" + QUICK_ALARMS_COLUMN_ID +
            " INTEGER PRIMARY KEY, " +
            QUICK_ALARMS_TIME + " LONG, " +
            QUICK_ALARMS_NAME + " TEXT, " +
            QUICK_ALARMS_TYPE + " INTEGER DEFAULT 0)";

    /**
     * These indexes match the column order of the CREATE statement for SELECT * cursors.
     */
    public static final int ID_INDEX = 0;
    public static final int TIME_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int TYPE_INDEX = 3;

    /**
     * Method for insert a new quick alarm name, time and in advanced modes its type.
     *
     * @param time of the quickalarm.
     * @param name of the quickalarm.
     * @param type advanced mode type of the quickalarm.
     * @return The new rows _id from the database, or -1 if it failed.
     */
    public static int insertQuickAlarm(long time, String name, int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();
        int id;

        cv.put(QUICK_ALARMS_TIME, time);
        cv.put(QUICK_ALARMS_NAME, name);
        cv.put(QUICK_ALARMS_TYPE, type);

        try {
            // The row id is narrowed from long to int. Ids above Integer.MAX_VALUE would wrap.
            id = (int)db.insert(QUICK_ALARMS_TABLE_NAME, null, cv);
        } catch(SQLException sqle) {
            Log.e(TAG, "Problem insert quick alarm into DB", sqle);
            db.close();
            return QUICK_ALARMS_DATABASE_ERROR_CODE;
        }
        db.close();

        return id;
    }

    /**
     * Method for inserting multiple quickalarms.
     *
     * @param times time in milliseconds of quick alarm.
     * @param names name of quickalarm.
     * @param types advanced mode type of quickalarm.
     */
    public static void insertMultiple(List times, List names, List types) {
        // The three lists are index-aligned. names and types need at least times.size() entries,
        // or get throws IndexOutOfBoundsException, which is not caught here.
        SQLiteDatabase db;
        try {
            db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        } catch(SQLiteDatabaseLockedException sqldl) {
            Log.e(TAG, "Database is locked", sqldl);
            return;
        }

        // The whole batch is one transaction. endTransaction without setTransactionSuccessful
        // rolls back every row inserted so far, so a thrown exception stores none of the list.
        db.beginTransaction();
        for(int i = 0; i < times.size(); i++) {

            try {
                ContentValues cv = new ContentValues();

                // Values go in as text. The LONG (NUMERIC) and INTEGER column affinities convert
                // numeric text such as "600000" back to integers.
                cv.put(QUICK_ALARMS_TIME, times.get(i).toString());
                cv.put(QUICK_ALARMS_NAME, names.get(i).toString());
                cv.put(QUICK_ALARMS_TYPE, types.get(i).toString());

                db.insert(QUICK_ALARMS_TABLE_NAME, null, cv);
            } catch (SQLException sqle) {
                Log.e(TAG, "Insert multiple quickalarms failed", sqle);
                db.endTransaction();
                db.close();
                return;
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Method for getting all Quickalarms from database.
     *
     * @return Cursor with all quickalarms, otherwise null.
     */
    public static Cursor getAllQuickAlarms() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        Cursor c;

        String q = "SELECT * FROM " + QUICK_ALARMS_TABLE_NAME;

        try {
            c = db.rawQuery(q, null);

            // An empty table gives null. Otherwise the cursor starts on its first row and the
            // caller must close it.
            if(c.getCount() > 0) {
                c.moveToFirst();
            } else {
                db.close();
                return null;
            }
        } catch (SQLException sqle) {
            Log.e(TAG, "Problem fetching all quickalarms", sqle);
            db.close();
            return null;
        }
        db.close();

        return c;
    }

    /**
     * Method for getting a single, id unique, quickalarm.
     *
     * @param id of the quickalarm
     * @return Cursor with quickalarm, otherwise null.
     */
    public static Cursor getQuickAlarm(int id) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        Cursor c;

        String q = "SELECT * FROM " + QUICK_ALARMS_TABLE_NAME +
                " WHERE " + QUICK_ALARMS_COLUMN_ID + "= ?";

        try {
            c = db.rawQuery(q, new String[]{String.valueOf(id)});

            if(c.getCount() > 0) {
                c.moveToFirst();
            } else {
                db.close();
                return null;
            }
        } catch (SQLException sqle) {
            Log.e(TAG, "Problem fetching all quickalarms", sqle);
            db.close();
            return null;
        }
        db.close();

        return c;
    }

    /**
     * Method for updating quickalarm.
     *
     * @param id Quickalarm id
     * @param time of quickalarm
     * @param name of quickalarm
     * @param type mode of quick alarm.
     * @return If update is successful
     */
    public static boolean updateQuickAlarm(int id, long time, String name, int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(QUICK_ALARMS_TIME, time);
        cv.put(QUICK_ALARMS_NAME, name);
        cv.put(QUICK_ALARMS_TYPE, type);

        try {
            // An id with no row updates zero rows and still returns true. false only means an
            // SQLException was caught.
            db.update(QUICK_ALARMS_TABLE_NAME, cv, QUICK_ALARMS_COLUMN_ID + "=" + id, null);
        } catch (SQLException sqle) {
            Log.e(TAG, "Problem updating quick alarm with name: " + name, sqle);
            db.close();
            return false;
        }
        db.close();

        return true;
    }

    /**
     * Setup some default quickalarms.
     * To populate the database after it have been created.
     */
    public static void firstSetup() {
        Context c = DataModel.getDataModel().getContext();
        List times = new ArrayList();
        List names = new ArrayList();
        List types = new ArrayList();

        // Times are in milliseconds. For example, 10 * 60000 = 600000 (10 minutes) and 8 * 60 *
        // 60000 = 28800000 (8 hours), all within int range.
        times.add(10 * 60000);
        times.add(30 * 60000);
        times.add(60 * 60000);
        times.add(4 * 60 * 60000);
        times.add(8 * 60 * 60000);
        // Names are added in the same order as times, so index i pairs a duration with its label,
        // and types follows the same order.
        names.add(c.getString(R.string.nav_10_minutes_nap));
        names.add(c.getString(R.string.nav_30_minutes_nap));
        names.add(c.getString(R.string.nav_1_hour_nap));
        names.add(c.getString(R.string.nav_4_hour_nap));
        names.add(c.getString(R.string.nav_8_hours_sleep));
        types.add(QuickAlarmsSettings.QUICK_ALARM_TYPE_TIMER);
        types.add(QuickAlarmsSettings.QUICK_ALARM_TYPE_ALARM);
        types.add(QuickAlarmsSettings.QUICK_ALARM_TYPE_ALARM);
        types.add(QuickAlarmsSettings.QUICK_ALARM_TYPE_ALARM);
        types.add(QuickAlarmsSettings.QUICK_ALARM_TYPE_ALARM);

        // All five rows are written through one insertMultiple transaction.
        insertMultiple(times, names, types);
    }
}
