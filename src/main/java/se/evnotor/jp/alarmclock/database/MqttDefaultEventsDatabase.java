/*
 * Keeps one row of MQTT default settings (topic, payload, minutes, QoS, retained flag and event
 * value) per MQTT type in an SQLite table, with the type column kept unique. Every method is
 * static and gets its database from DataModel's helper; most of them run one insert, update,
 * delete or query and then close that database. The readers return a Cursor already moved to its
 * first row, or null when nothing matches or the query fails, so callers check for null before
 * reading columns by the index constants. insertAllDefaults rebuilds the table from
 * MqttSettingsHandler's type map by clearing it first. The write methods report results in
 * different ways: the add and insert methods return true on failure, deleteAllDefaults returns
 * true on success, and the rest return nothing.
 */
package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;

public class MqttDefaultEventsDatabase {

    private static final String TAG = MqttDefaultEventsDatabase.class.getCanonicalName();

    private static final String MQTT_DEFAULT_EVENT_COLUMN_ID = "_id";
    private static final String MQTT_DEFAULT_EVENT_TYPE = "type";
    private static final String MQTT_DEFAULT_EVENT_TOPIC = "topic";
    private static final String MQTT_DEFAULT_EVENT_PAYLOAD = "payload";
    private static final String MQTT_DEFAULT_EVENT_MINUTES = "minutes";
    private static final String MQTT_DEFAULT_EVENT_QOS = "qos";
    private static final String MQTT_DEFAULT_EVENT_RETAINED = "retained";
    /**
     * Public, unlike the other column names, so code outside this class can refer to the event
     * column by name.
     */
    public static final String MQTT_DEFAULT_EVENT_EVENT = "event";

    public static final String MQTT_DEFAULT_EVENT_TABLE_NAME = "mqtt_default_topics";

    /**
     * The type column is UNIQUE, so the table can hold at most one default row for each MQTT type.
     * Inserting a type that is already stored does not add a second row.
     */
    static final String DATABASE_CREATE_MQTT_DEFAULT_EVENT = "CREATE TABLE " +
            MQTT_DEFAULT_EVENT_TABLE_NAME + "("
            + MQTT_DEFAULT_EVENT_COLUMN_ID + " INTEGER PRIMARY KEY, "
            + MQTT_DEFAULT_EVENT_TYPE + " INTEGER UNIQUE, "
            + MQTT_DEFAULT_EVENT_TOPIC + " TEXT, "
            + MQTT_DEFAULT_EVENT_PAYLOAD + " TEXT DEFAULT NULL, "
            + MQTT_DEFAULT_EVENT_MINUTES + " LONG, "
            + MQTT_DEFAULT_EVENT_QOS + " INTEGER, "
            + MQTT_DEFAULT_EVENT_RETAINED + " INTEGER, "
            + MQTT_DEFAULT_EVENT_EVENT + " INTEGER)";

    /**
     * These positions follow the column order in the CREATE statement above: _id is 0, type is 1,
     * and so on up to event at 7. They only hold for SELECT * queries, and they must be changed
     * together with the CREATE statement.
     */
    public static final int MQTT_DEFAULT_EVENT_ID_INDEX = 0;
    public static final int MQTT_DEFAULT_EVENT_TYPE_INDEX = 1;
    public static final int MQTT_DEFAULT_EVENT_TOPIC_INDEX = 2;
    public static final int MQTT_DEFAULT_EVENT_PAYLOAD_INDEX = 3;
    public static final int MQTT_DEFAULT_EVENT_MINUTES_INDEX = 4;
    public static final int MQTT_DEFAULT_EVENT_QOS_INDEX = 5;
    public static final int MQTT_DEFAULT_EVENT_RETAINED_INDEX = 6;
    public static final int MQTT_DEFAULT_EVENT_EVENT_INDEX = 7;

    /**
     * Method for adding new Mqtt default event to database
     * @param handler MqttEventHandler object
     * @return true if adding the data failed
     */
    public static boolean addDefault(AlarmMqttEventHandler handler) {
        // The returned flag is inverted compared with deleteAllDefaults. false here means the
        // insert went through without an SQLException.
        SQLiteDatabase database = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();
        boolean error = false;

        try {
            cv.put(MQTT_DEFAULT_EVENT_TYPE, handler.getMqttType());
            cv.put(MQTT_DEFAULT_EVENT_TOPIC, handler.getTopic());
            cv.put(MQTT_DEFAULT_EVENT_PAYLOAD, handler.getPayload());
            cv.put(MQTT_DEFAULT_EVENT_MINUTES, handler.getMinutes());
            // A new default always starts with QoS 0, retained 0 and event 0. Only updateDefault
            // writes other values into QoS and event.
            cv.put(MQTT_DEFAULT_EVENT_QOS, 0);
            cv.put(MQTT_DEFAULT_EVENT_RETAINED, 0);
            cv.put(MQTT_DEFAULT_EVENT_EVENT, 0);

            database.insert(MQTT_DEFAULT_EVENT_TABLE_NAME, null, cv);

            cv.clear();
        } catch (SQLException sqle) {
            Log.e(TAG, "Error while adding new default value");
            error = true;
        } finally {
            database.close();
        }

        return error;
    }

    /**
     * Method for adding multiple defaults
     * @param defaults ArrayList with MqttEventHandler objects
     * @return true if adding the defaults failed
     */
    public static boolean addMultipleDefault(ArrayList<AlarmMqttEventHandler> defaults) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        boolean error = false;

        // The loop is not wrapped in a transaction. If one insert throws, the loop stops and the
        // rows inserted before it remain, while later handlers in the list are skipped.
        try {
            for(int i = 0; i < defaults.size(); i++) {
                ContentValues cv = new ContentValues();

                cv.put(MQTT_DEFAULT_EVENT_TYPE, defaults.get(i).getMqttType());
                cv.put(MQTT_DEFAULT_EVENT_TOPIC, defaults.get(i).getTopic());
                cv.put(MQTT_DEFAULT_EVENT_PAYLOAD, defaults.get(i).getPayload());
                cv.put(MQTT_DEFAULT_EVENT_MINUTES, defaults.get(i).getMinutes());
                cv.put(MQTT_DEFAULT_EVENT_QOS, 0);
                cv.put(MQTT_DEFAULT_EVENT_RETAINED, 0);
                cv.put(MQTT_DEFAULT_EVENT_EVENT, 0);

                db.insert(MQTT_DEFAULT_EVENT_TABLE_NAME, null, cv);

                cv.clear();
            }
        } catch (SQLException sqle) {
            error = true;
            Log.e(TAG, "Error while adding multiple defaults", sqle);
        } finally {
            db.close();
            // This message is logged from finally, so it also appears after an exception.
            Log.d(TAG, "All is inserted");
        }

        return error;
    }

    /**
     * Method for inserting all Mqtt default types into database
     * @return true if inserting the data failed
     */
    public static boolean insertAllDefaults() {
        // Clearing the table first avoids collisions with the UNIQUE type column. Otherwise each
        // type that is already stored would block its own re-insertion. The two steps use separate
        // database handles, so a failure in the inserts still leaves the table empty.
        deleteAllDefaults();
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        boolean error = false;

        try {
            // Each key in MQTT_ALARM_TYPES_MAP becomes one row. Its topic, payload and minutes
            // come from the matching getMqttTypeDefault lookups, and the map's String values are
            // not used here.
            for (Map.Entry<Integer, String> entry : MqttSettingsHandler.MQTT_ALARM_TYPES_MAP.entrySet()) {
                ContentValues cv = new ContentValues();
                int type = entry.getKey();
                cv.put(MQTT_DEFAULT_EVENT_TYPE, type);
                cv.put(MQTT_DEFAULT_EVENT_TOPIC, MqttSettingsHandler.getMqttTypeDefaultTopicValue(type));
                cv.put(MQTT_DEFAULT_EVENT_PAYLOAD, MqttSettingsHandler.getMqttTypeDefaultMessageValue(type));
                cv.put(MQTT_DEFAULT_EVENT_MINUTES, MqttSettingsHandler.getMqttTypeDefaultMinutesValue(type));
                cv.put(MQTT_DEFAULT_EVENT_QOS, 0);
                cv.put(MQTT_DEFAULT_EVENT_RETAINED, 0);
                cv.put(MQTT_DEFAULT_EVENT_EVENT, 0);

                db.insert(MQTT_DEFAULT_EVENT_TABLE_NAME, null, cv);

                cv.clear();
            }
        } catch (SQLException sqle) {
            error = true;
            Log.e(TAG, "Error while inserting all defaults", sqle);
        } finally {
            db.close();
            Log.d(TAG, "Inserted");
        }

        return error;
    }

    /**
     * Method for deleting all defaults from the database.
     * @return if it succeeded to delete data
     */
    public static boolean deleteAllDefaults() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        try {
            // A null where-clause deletes every row in the table.
            db.delete(MQTT_DEFAULT_EVENT_TABLE_NAME, null, null);
        } catch (SQLException sqle) {
            Log.e(TAG, "Error deleting all defaults", sqle);
            db.close();

            return false;
        }

        db.close();

        return true;
    }

    /**
     * Method for updating default saved in database.
     * @param event MqttEventHandler object with the new object
     */
    public static void updateDefault(AlarmMqttEventHandler event) {
        // The row is chosen by event.getEventId() matched against _id, not by type. Retained is
        // reset to 0, while QoS and the event value come from the handler.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(MQTT_DEFAULT_EVENT_TYPE, event.getMqttType());
        cv.put(MQTT_DEFAULT_EVENT_TOPIC, event.getTopic());
        cv.put(MQTT_DEFAULT_EVENT_PAYLOAD, event.getPayload());
        cv.put(MQTT_DEFAULT_EVENT_MINUTES, event.getMinutes());
        cv.put(MQTT_DEFAULT_EVENT_QOS, event.getQos());
        cv.put(MQTT_DEFAULT_EVENT_RETAINED, 0);
        cv.put(MQTT_DEFAULT_EVENT_EVENT, event.getMqttEventValueType());

        try {
            // The id is put straight into the where-clause text rather than passed as a bound
            // argument. An id that matches no row updates nothing and raises no error.
            db.update(MQTT_DEFAULT_EVENT_TABLE_NAME, cv, MQTT_DEFAULT_EVENT_COLUMN_ID + " = " + event.getEventId(), null);
        } catch (SQLException sqle) {
            Log.e(TAG, "Error updating MqttDefaultEvent", sqle);
        }

    }

    /**
     * Method for getting defaults on a certain mqtt type
     * @param type Mqtt type id.
     * @return Cursor with the result
     */
    public static Cursor getDefaultType(int type) {
        // Because type is UNIQUE, the cursor holds at most one row. When the cursor has rows it is
        // returned positioned on that row, and null is returned when no row matches or the query
        // throws.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        Cursor c;
        String q =  "SELECT * FROM " + MQTT_DEFAULT_EVENT_TABLE_NAME + " WHERE " + MQTT_DEFAULT_EVENT_TYPE + " = ?";
        String[] selectionArgsType = {Integer.toString(type)};

        try {
            c = db.rawQuery(q, selectionArgsType);

            if (c.getCount() > 0) {
                c.moveToFirst();
                db.close();
            } else {
                c.close();
                return null;
            }
        } catch(SQLException sqle) {
            // Only the cause of the exception is logged, which can be null.
            Log.e(TAG, "Error fetching all default MQTT TOPICS", sqle.getCause());
            return null;
        } finally {
            db.close();
        }

        return c;
    }

    /**
     * Method for getting all default values by event id.
     * @param event Event id
     * @return Cursor with the result
     */
    public static Cursor getDefault(int event) {
        // The parameter is matched against the _id column, so it looks up a single default by its
        // row id, not by the event column.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        Cursor c;
        String q =  "SELECT * FROM " + MQTT_DEFAULT_EVENT_TABLE_NAME + " WHERE " + MQTT_DEFAULT_EVENT_COLUMN_ID + " = ?";
        String[] selectionArgsEvent = {Integer.toString(event)};

        try {
            c = db.rawQuery(q, selectionArgsEvent);

            if (c.getCount() > 0) {
                c.moveToFirst();
                db.close();
            } else {
                return null;
            }
        } catch(SQLException sqle) {
            Log.e(TAG, "Error fetching all default MQTT TOPICS", sqle.getCause());
            return null;
        } finally {
            db.close();
        }

        return c;
    }

    /**
     * Method for getting all defaults in database
     * @return Cursor with all default values
     */
    public static Cursor getAllDefaults() {
        // With an empty table, the method logs nothing and returns null rather than an empty
        // cursor.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        Cursor c;

        String query = "SELECT * FROM " + MQTT_DEFAULT_EVENT_TABLE_NAME;

        try {
            c = db.rawQuery(query, null);

            if(c.getCount() > 0) {
                c.moveToFirst();

                // getCount() runs the query in full, so the logged size is the total number of
                // stored defaults.
                Log.d(TAG, "Cursor size: " + c.getCount());
                db.close();
                return c;
            }
        } catch (SQLException sqle) {
            Log.e(TAG, "Error fetching all default MQTT TOPICS", sqle.getCause());
        }
        db.close();

        return null;
    }

    /**
     * Method for deleting the timer related default values from database.
     */
    public static void deleteTimerDefaults() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        // The literal type here is the same column as MQTT_DEFAULT_EVENT_TYPE. Each of the four
        // placeholders is bound in order to one of the timer type ids below, and a row matching
        // any of them is deleted.
        String q = "type = ? OR type = ? OR type = ? OR type = ? ";

        String[] selectionArgs = {Integer.toString(MqttSettingsHandler.TIMER_MQTT_FINISHED),
                Integer.toString(MqttSettingsHandler.TIMER_MQTT_STARTED),
                Integer.toString(MqttSettingsHandler.TIMER_MQTT_PAUSED),
                Integer.toString(MqttSettingsHandler.TIMER_MQTT_RESET)};

        try {
            db.delete(MQTT_DEFAULT_EVENT_TABLE_NAME, q, selectionArgs);
            db.close();
        } catch (SQLException sqle) {
            Log.e(TAG, "Problem deleting default MQTT from database", sqle);
            db.close();
        }
    }

    /**
     * Method deleting all defaults for a certain type
     * @param type Mqtt type id
     */
    public static void deleteAllByType(int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        // Since type is UNIQUE, this removes at most one row.
        String q = "type = ? ";

        String[] selectionArgs = {Integer.toString(type)};

        try {
            db.delete(MQTT_DEFAULT_EVENT_TABLE_NAME, q, selectionArgs);
            db.close();
        } catch (SQLException sqle) {
            Log.e(TAG, "Problem deleting default MQTT from database", sqle);
            db.close();
        }
    }

    /**
     * Method for updating a defaults mqtt type
     * @param oldType Mqtt type id to replace
     * @param newType New Mqtt type id
     */
    public static void updateDefaultType(int oldType, int newType) {
        // Only the type column changes, so topic, payload and the other settings move with the row
        // to the new type. Because type is UNIQUE, newType must not already belong to another row,
        // or the constraint rejects the update.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(MQTT_DEFAULT_EVENT_TYPE, newType);

        try {
            // The oldType value is concatenated into the where-clause. If no row has that type,
            // nothing changes and no exception is raised.
            db.update(MQTT_DEFAULT_EVENT_TABLE_NAME, cv, MQTT_DEFAULT_EVENT_TYPE + " = " + oldType, null);
            db.close();
        } catch (SQLException sqle) {
            Log.e(TAG, "Problem deleting default MQTT from database", sqle);
            db.close();
        }
    }
}
