/*
 * Keeps running alarm statistics in a single-row "stats" table. insertFirstRow or insertForMigrate
 * writes that row only when getStats finds the table empty. updateStats reads the row, folds one
 * alarm ring into its totals and writes the result back. resetStats clears the table and seeds a
 * fresh zero row. Reads go through a Database helper built on this instance's context, while
 * writes go through the database helper shared by DataModel.
 */
package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;

public class StatisticDatabaseNew {
    private static final String TAG = "StatisticDatabaseNew";

    /**
     * Context used only by getStats to build its Database helper; on Android N and later it is
     * replaced by the device-protected storage context.
     */
    private Context mContext;

    public StatisticDatabaseNew(Context context) {
        mContext = context;
        // Device-protected storage can be read before the user first unlocks the device after
        // boot, so the stats stay reachable then; older versions lack it and keep the plain
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mContext = context.createDeviceProtectedStorageContext();
        }
    }

    /**
     * Fetches data about all stats.
     *
     * @return Data about all stats, null if database is empty
     */
    public Cursor getStats() {
        //Open connection to read only
        SQLiteDatabase db = new Database(mContext).getReadableDatabase();
        try {
            //Get every column from db
            Cursor mCursor = db.rawQuery("SELECT * FROM " + STATS_TABLE_NAME, null);
            // An empty table yields null rather than an empty cursor, and insertFirstRow and
            // insertForMigrate use that null as their "no row yet" test.
            if (mCursor.getCount() > 0) {
                //Move to first row
                mCursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            db.close();
            return mCursor;
        } catch (SQLException e) {
            Log.e(TAG, "Couldnt fetch stats data");
            db.close();
            return null;
        }
    }


    /**
     * Updates stats
     *
     * @param timesSnoozedToAdd times snoozed
     * @param timeSnoozeToAdd time snoozed
     * @param timeRang time the alarm rang
     */
    public boolean updateStats(int timesSnoozedToAdd, int timeSnoozeToAdd, long timeRang) {

        // getStats hands back the cursor already moved to its first row, so the reads below need
        // no move. It returns null on an empty table, so the stats row must be seeded before the
        // first update.
        Cursor cursor = getStats();

        // Each new total is the stored value plus this ring's amount; the ring count grows by one
        // on every call, even when nothing was snoozed.
        int times_snoozedPre = cursor.getInt(COLUMN_TIMES_SNOOZED) + timesSnoozedToAdd;
        int total_time_snoozePre = cursor.getInt(COLUMN_TOTAL_TIME_SNOOZE) + timeSnoozeToAdd;
        int total_ring_times = cursor.getInt(COLUMN_TOTAL_RING_TIMES) + 1;
        long total_alarm_time = cursor.getLong(COLUMN_TOTAL_ALARM_TIME) + timeRang;
        // Integer division truncates: a stored total of 90 over 3 rings plus a new ring of 31
        // gives 121 / 4 = 30.
        long avg_ring_time = (total_alarm_time / total_ring_times);
        // Worked example: a stored shortest of 0 counts as unset, so a first ring of 40 sets both
        // shortest and longest to 40; a later ring of 25 lowers shortest to 25 and leaves longest
        // at 40.
        long longest_ring_time;
        long shortest_ring_time;

        // If the ring time is 0, keep the previous shortest and longest ring times.
        if (timeRang == 0) {
            shortest_ring_time = cursor.getLong(COLUMN_SHORTEST_RING_TIME);
            longest_ring_time = cursor.getLong(COLUMN_LONGEST_RING_TIME);
        } else {
            // If shortest is not set (0) or candidate is shorter replace, else keep prev.
            shortest_ring_time = cursor.getLong(COLUMN_SHORTEST_RING_TIME) == 0 || cursor.getLong(COLUMN_SHORTEST_RING_TIME) > timeRang ? timeRang : cursor.getLong(COLUMN_SHORTEST_RING_TIME);
            // If candidate is longer replace, else keep prev.
            longest_ring_time = cursor.getLong(COLUMN_LONGEST_RING_TIME) < timeRang ? timeRang : cursor.getLong(COLUMN_LONGEST_RING_TIME);
        }
        // Every value needed has been copied out by this point, so the cursor can be closed before
        // the write.
        cursor.close();

        // Writes use DataModel's shared helper, not the Database helper built in getStats.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(STATS_TIMES_SNOOZED, times_snoozedPre);
        cv.put(STATS_TOTAL_TIME_SNOOZE, total_time_snoozePre);
        cv.put(STATS_AVERAGE_RING_TIME, avg_ring_time);
        cv.put(STATS_LONGEST_RING_TIME, longest_ring_time);
        cv.put(STATS_SHORTEST_RING_TIME, shortest_ring_time);
        cv.put(STATS_TOTAL_RING_TIMES, total_ring_times);
        cv.put(STATS_TOTAL_ALARM_TIME, total_alarm_time);

        try {
            // A null where clause updates every row in the table; the seeding methods each insert
            // one row, and only into an empty table.
            db.update(STATS_TABLE_NAME, cv, null, null);
            db.close();
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Couldnt update stats");
            db.close();
            return false;
        }
    }

    // Names of all cols
    public static final String STATS_COLUMN_ID = "_id";
    public static final String STATS_TIMES_SNOOZED = "times_snoozed";
    public static final String STATS_TOTAL_TIME_SNOOZE = "total_time_snooze";
    public static final String STATS_AVERAGE_RING_TIME = "avg_ring_time";
    public static final String STATS_LONGEST_RING_TIME = "longest_ring_time";
    public static final String STATS_SHORTEST_RING_TIME = "shortest_ring_time";
    public static final String STATS_TOTAL_RING_TIMES = "total_ring_times";
    public static final String STATS_TOTAL_ALARM_TIME = "total_alarm_time";
    public static final String STATS_TABLE_NAME = "stats";

    /**
     * The order of columns here fixes the positions in the COLUMN_ index constants below, because
     * getStats selects with *.
     */
    public final static String DATABASE_CREATE_STATS = "CREATE TABLE " +
            STATS_TABLE_NAME + "(" + STATS_COLUMN_ID + " INTEGER PRIMARY KEY"
            + "," + STATS_TIMES_SNOOZED + " INTEGER"
            + ", " + STATS_TOTAL_TIME_SNOOZE + " INTEGER"
            + ", " + STATS_AVERAGE_RING_TIME + " LONG"
            + ", " + STATS_LONGEST_RING_TIME + " LONG"
            + ", " + STATS_SHORTEST_RING_TIME + " LONG"
            + ", " + STATS_TOTAL_RING_TIMES + " INTEGER"
            + ", " + STATS_TOTAL_ALARM_TIME + " LONG"
            + ")";

    // Indexes of cols
    public static final int COLUMN_ID_INDEX = 0;
    /**
     * Positions in a SELECT * row follow the CREATE order above, from _id at 0 to total_alarm_time
     * at 7; reordering DATABASE_CREATE_STATS requires changing these too.
     */
    public static final int COLUMN_TIMES_SNOOZED = 1;
    public static final int COLUMN_TOTAL_TIME_SNOOZE = 2;
    public static final int COLUMN_AVERAGE_RING_TIME = 3;
    public static final int COLUMN_LONGEST_RING_TIME = 4;
    public static final int COLUMN_SHORTEST_RING_TIME = 5;
    public static final int COLUMN_TOTAL_RING_TIMES = 6;
    public static final int COLUMN_TOTAL_ALARM_TIME = 7;


    /**
     * Inserts the first row in the stats db
     */
    public void insertFirstRow() {
        // Returns early when a row already exists, so repeated calls never add a second row.
        if (getStats() != null) {
            return;
        }
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Insert the first row with all values 0

        cv.put(STATS_TIMES_SNOOZED, 0);
        cv.put(STATS_TOTAL_TIME_SNOOZE, 0);
        cv.put(STATS_AVERAGE_RING_TIME, 0);
        cv.put(STATS_LONGEST_RING_TIME, 0);
        cv.put(STATS_SHORTEST_RING_TIME, 0);
        cv.put(STATS_TOTAL_RING_TIMES, 0);
        cv.put(STATS_TOTAL_ALARM_TIME, 0);

        try {
            db.insert(STATS_TABLE_NAME, null, cv);
        } catch (SQLException e) {
            Log.e(TAG, "Couldnt insert first stats");
        }
        db.close();
    }

    /**
     * Insert prev stats when migrating
     */
    public void insertForMigrate(int timesSnoozedPre, int totalTimeSnoozePre, int average_ring_time,
                                 int longestRingTimePre, int shortest_ring_time, int totalRingTimesPre, int total_alarm_time_Pre) {
        // Same guard as insertFirstRow: migrated values are written only into an empty table,
        // never over existing stats.
        if (getStats() != null) {
            return;
        }
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(STATS_TIMES_SNOOZED, timesSnoozedPre);
        cv.put(STATS_TOTAL_TIME_SNOOZE, totalTimeSnoozePre);
        cv.put(STATS_AVERAGE_RING_TIME, average_ring_time);
        cv.put(STATS_LONGEST_RING_TIME, longestRingTimePre);
        cv.put(STATS_SHORTEST_RING_TIME, shortest_ring_time);
        cv.put(STATS_TOTAL_RING_TIMES, totalRingTimesPre);
        cv.put(STATS_TOTAL_ALARM_TIME, total_alarm_time_Pre);

        try {
            db.insert(STATS_TABLE_NAME, null, cv);
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't migrate stats", e);
        }

        db.close();
    }

    /**
     * Deletes every stats row and then reseeds a zero row. If the delete fails, it logs, closes
     * and returns without reseeding or showing the toast.
     */
    public void resetStats() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        try {
            db.delete(STATS_TABLE_NAME, null, null);
            LogDatabase.info(DataModel.getDataModel().getContext().getString(R.string.stats_reset), null);
        } catch (SQLException e) {
            LogDatabase.error(DataModel.getDataModel().getContext().getString(R.string.stats_reset_error), null);
            db.close();
            return;
        }
        db.close();

        // The emptiness check in insertFirstRow passes here because the delete has just cleared
        // the table.
        insertFirstRow();
        Toast.makeText(DataModel.getDataModel().getContext(), DataModel.getDataModel().getContext().getString(R.string.all_stats_is_reset), Toast.LENGTH_SHORT).show();
    }
}
