package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Database cass for saving all MQTT messages to.
 *
 */

public class MessagesArrived {

    /**
     * One row per arrived MQTT message. Each method opens the shared database and closes it before
     * returning.
     */
    public static final String TAG = MessagesArrived.class.getCanonicalName();

    public static final String MESSAGES_TABLE_NAME = "messages_arrived";

    public static final String MESSAGES_COLUMN_ID = "_id";
    public static final String MESSAGES_IDENTIFIER = "identifier";
    public static final String MESSAGES_TOPIC = "topic";
    public static final String MESSAGES_PAYLOAD = "payload";
    public static final String MESSAGES_RETAINED = "retained";
    public static final String MESSAGES_TIME_ARRIVED = "time";

    /**
     * Every column except _id is NOT NULL, so addMessage needs a non-null identifier, topic and
     * payload. A null means the row is not stored.
     */
    public static final String DATABASE_CREATE_MESSAGES_ARRIVED = "CREATE TABLE "
            + MESSAGES_TABLE_NAME
            + "(" + MESSAGES_COLUMN_ID + " INTEGER PRIMARY KEY, "
            + MESSAGES_IDENTIFIER + " TEXT NOT NULL, "
            + MESSAGES_TOPIC + " TEXT NOT NULL, "
            + MESSAGES_PAYLOAD + " TEXT NOT NULL, "
            + MESSAGES_TIME_ARRIVED + " INTEGER NOT NULL, "
            + MESSAGES_RETAINED + " INTEGER NOT NULL)";
    public static final int COLUMN_ID_INDEX = 0;
    public static final int TOPIC_INDEX = 2;
    public static final int PAYLOAD_INDEX = 3;
    public static final int TIME_ARRIVED_INDEX = 4;
    public static final int RETAINED_INDEX = 5;
    public static final int IDENTIFIER_INDEX = 1;

    /**
     * Method for adding a new message to database.
     * @param identifier Server id of new message
     * @param topic Topic of new message
     * @param payload Payload of new message
     * @param isRetained If new message have retained flag set to true
     * @return If insert ccceded
     */
    public static boolean addMessage(String identifier, String topic, String payload, boolean isRetained) {

        SQLiteDatabase database = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();

        Log.i(TAG, "Adding message to db");

        cv.put(MESSAGES_IDENTIFIER, identifier);
        cv.put(MESSAGES_TOPIC, topic);
        cv.put(MESSAGES_PAYLOAD, payload);
        // The boolean is stored in the INTEGER column as 1 or 0.
        cv.put(MESSAGES_RETAINED, isRetained);
        // Arrival time is the local clock in epoch milliseconds at insert, not a value carried by
        // the message.
        cv.put(MESSAGES_TIME_ARRIVED, System.currentTimeMillis());

        try {
            database.insert(MESSAGES_TABLE_NAME, null, cv);
        } catch (SQLException sqle) {
            Log.e(TAG, "Database error", sqle);
            database.close();
            return false;
        }

        database.close();

        return true;
    }

    /**
     * Method for checking if message already exist in database
     * @param identifier from MQTT topic
     * @return True if message is unique
     */
    public static boolean isUnique(String identifier) {

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        Cursor cursor;

        // The identifier is bound as a parameter, so any text in it is matched literally.
        String query = "SELECT " + "_id FROM " +
                MESSAGES_TABLE_NAME + " WHERE " +
                MESSAGES_IDENTIFIER + " = ?";

        String[] args = {identifier};

        // Any match means a duplicate. A lookup error is logged and falls through, so the message
        // is then treated as unique.
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                cursor.close();
                db.close();
                return false;
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e(TAG, "Error while looking up if message is unique", sqle);
        }

        db.close();
        return true;
    }
}
