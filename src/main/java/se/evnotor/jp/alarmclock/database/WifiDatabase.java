package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Static helpers for the table of saved Wi-Fi SSIDs. The schema allows duplicate SSIDs;
 * insertWifiSsid keeps them out by checking first.
 */
public class WifiDatabase {

    public static final String TAG = WifiDatabase.class.getName();

    /**
     * This mutable static holds the message from the last failed insert and is not cleared when an
     * insert succeeds. Read it only right after a -1 return.
     */
    public static String WIFI_DB_ERROR;
    public static final int WIFI_DB_ERROR_CODE = -1;

    public final static String WIFI_DB_TABLE_NAME = "wifi_ssids";
    // Column names
    public final static String WIFI_DB_COLUMN_ID = "_id"; //Unique & auto incrementing
    public final static String WIFI_DB_SSID = "ssid";
    public final static String DATABASE_CREATE_WIFI_SSIDS = "CREATE TABLE " +
            WIFI_DB_TABLE_NAME + "(" + WIFI_DB_COLUMN_ID + " INTEGER PRIMARY KEY"
            + ", " + WIFI_DB_SSID + " TEXT"
            + ")";
    // Index of cols
    public final static int ID_INDEX = 0;
    public final static int SSID_INDEX = 1;

    /**
     * Adds wifi SSID to database. Use WifiDatabase.WIFI_DB_ERROR for error message and WifiDatabase.WIFI_DB_ERROR_CODE for code.
     *
     * @param ssid Name of wifi SSID
     * @return id of the new row, -1 if already in db or on error
     */
    public static int insertWifiSsid(String ssid) {
        //Check if SSID already in database
        if (isSsidSaved(ssid)) {
            // Resolved from the string resources through DataModel's context at the time of the
            // call.
            WIFI_DB_ERROR = DataModel.getDataModel().getContext().getString(R.string.ssid_already_saved);
            return WIFI_DB_ERROR_CODE;
        }

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(WIFI_DB_SSID, ssid);

        //Check if any errors occur with DB
        try {
            // insert returns the new rowid, or -1 on failure. That -1 equals WIFI_DB_ERROR_CODE
            // but leaves WIFI_DB_ERROR unchanged.
            int id = (int) db.insert(WIFI_DB_TABLE_NAME, null, cv);
            db.close();
            return id;
        } catch (SQLException e) {
            Log.e(TAG, "Problem inserting WiFi SSID", e);
            db.close();
            // When the database throws, the code is -1 and the message is null, so callers must
            // accept a null message.
            WIFI_DB_ERROR = null;
            return WIFI_DB_ERROR_CODE;
        }
    }

    /**
     * Fetches selected SSID from db.
     *
     * @param inputSsid The SSID to search for
     * @return Found cursor, null if no result
     */
    public static Cursor getSsid(String inputSsid) {

        // A null SSID counts as not found, which also makes isSsidSaved(null) return false.
        if (inputSsid == null) {
            return null;
        }

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        try {
            //Get every column from db
            Cursor mCursor = db.rawQuery("SELECT * FROM "
                    + WIFI_DB_TABLE_NAME + " WHERE " + WIFI_DB_SSID + "= ?", new String[]{inputSsid});

            //Move to first row
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            //Close db and return cursor at selected row
            db.close();
            return mCursor;
        } catch (SQLException e) {
            db.close();
            Log.e(TAG, "Problem fetching WiFi SSID", e);
            return null;
        }
    }

    /**
     * Checks if Wifi SSID is saved
     *
     * @param ssid Name of wifi SSID to check
     * @return true if found in db, else false
     */
    public static boolean isSsidSaved(String ssid) {
        Cursor mCursor = getSsid(ssid);
        // getSsid never returns an empty cursor, so in practice the null check alone decides the
        // result.
        return !(mCursor == null || mCursor.getCount() <= 0);
    }

    /**
     * Check if wifi DB is empty
     *
     * @return true if empty
     */
    public static boolean isDatabaseEmpty() {
        // Runs a full SELECT only to find out whether any row exists.
        return getAllSsid() == null;
    }

    /**
     * Fetches all Wifi SSID from db.
     *
     * @return Cursor for accessing data, null if empty
     */
    public static Cursor getAllSsid() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        try {
            //Get every column from db
            Cursor mCursor = db.rawQuery("SELECT * FROM "
                    + WIFI_DB_TABLE_NAME, null);

            //Move to first row
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            //Close db and return cursor at first row
            db.close();
            return mCursor;
        } catch (SQLException e) {
            db.close();
            Log.e(TAG, "Problem fetching all WiFi SSID", e);
            return null;
        }
    }

    /**
     * Deletes selected Wifi SSID from DB if found
     *
     * @param ssidName SSID name to search for in DB
     * @return true if delete was a success, false if error.
     */
    public static boolean deleteSsid(String ssidName) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        String[] selectionArgs = {ssidName};
        try {
            // Deleting an SSID that is not saved removes nothing and still returns true. Every row
            // with that exact SSID is removed.
            db.delete(WIFI_DB_TABLE_NAME, WIFI_DB_SSID + " = ? ",
                    selectionArgs);
            db.close();
        } catch (SQLException e) {
            Log.e(TAG, "Problem deleting WiFi SSID from database", e);
            db.close();
            return false;
        }
        return true;
    }

}
