package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Keeps a single FAQ row. Unlike the MQTT helper, these are instance methods.
 */
public class FAQDatabase {
    public static final String TAG = "FAQDatabase";

    public static final String FAQ_TABLE_NAME = "faq";
    public static final String FAQ_COLUMN_ID = "_id";
    public static final String FAQ_TEXT = "text";
    public static final String FAQ_UPDATED = "updated";

    //Columns for faq database.
    public static String DATABASE_CREATE_FAQ = "CREATE TABLE " + FAQ_TABLE_NAME +
            "(" + FAQ_COLUMN_ID + " INTEGER PRIMARY KEY," +
            FAQ_TEXT + " TEXT, " +
            FAQ_UPDATED + " LONG)";

    /**
     * These indexes follow the column order in DATABASE_CREATE_FAQ, for SELECT * cursors.
     */
    public static final int COLUMN_ID_INDEX = 0;
    public static final int TEXT_INDEX = 1;
    public static final int UPDATED_INDEX = 2;

    /**
     * Inserts a new FAQ to the table. Automatically adds current time/date as when FAQ was created.
     * Does NOT insert if a FAQ already is in the table. Instead calls updateFaq(...).
     *
     * @param text  Contains the text to insert in database.
     * @return      True if insert success, false if error or FAQ already in database.
     */
    public boolean insertFAQ(String text) {
        // When a FAQ already exists, the text replaces it and false is returned even if that
        // update succeeded. Callers therefore cannot tell a replaced FAQ from an error by the
        // return value.
        Cursor faq = getFaq();
        if(faq != null) {
            faq.close();
            //Already have a FAQ, update instead
            updateFaq(text);
            return false;
        }

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();
        Log.d(TAG, "Adding to log DB");

        values.put(FAQ_TEXT, text);
        // The timestamp comes from DataModel at insert time, and updateFaq sets it again.
        values.put(FAQ_UPDATED, DataModel.getDataModel().getTimeRightNow());

        try {
            db.insert(FAQ_TABLE_NAME, null, values);
            db.close();
            return true;
        } catch(SQLException e) {
            Log.e(TAG, "Database error: " + e.getMessage());
            db.close();
            return false;
        }
    }

    /**
     * Should only ever have one FAQ in table, hence update the table without a selection.
     *
     * @param text  Contains information to update in database.
     * @return      True if success, false if error.
     */
    public boolean updateFaq(String text) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();
        Log.d(TAG, "Adding to log DB");

        values.put(FAQ_TEXT, text);
        values.put(FAQ_UPDATED, DataModel.getDataModel().getTimeRightNow());

        try {
            // A null where clause updates every row. This matches "the FAQ" only while the table
            // holds at most one row, which insertFAQ keeps by updating instead of inserting.
            db.update(FAQ_TABLE_NAME, values, null, null);
            db.close();
            return true;
        } catch(SQLException e) {
            Log.e(TAG, "Database error: " + e.getMessage());
            db.close();
            return false;
        }
    }

    /**
     * Get a cursor to FAQ table. It will always only be one FAQ.
     *
     * @return  The cursor which contains the FAQ values, or null if empty table
     *          or error occurs.
     */
    public Cursor getFaq() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        String query = "SELECT * FROM " + FAQ_TABLE_NAME;

        try {
            // There is no ORDER BY; with one row, the first row is the FAQ.
            Cursor cursor = db.rawQuery(query, null);

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.close();
                return cursor;
            } else {
                db.close();
                return null;
            }
        } catch(SQLException e) {
            Log.e(TAG, "Database error when getting all logs: " + e.getMessage());
            db.close();
            return null;
        }
    }
}
