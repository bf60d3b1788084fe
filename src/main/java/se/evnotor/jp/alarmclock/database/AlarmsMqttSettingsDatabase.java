package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.data.DataModel;

import timber.log.Timber;

/**
 * Static helpers for the mqtt_alarm table. Each method gets the database from DataModel and closes
 * it before it returns.
 */
public class AlarmsMqttSettingsDatabase {
    private static final String TAG = "AlarmMqttSettings";

    public static final String ALARMS_MQTT_SETTINGS_TABLE_NAME = "mqtt_alarm";
    private static final String ALARMS_MQTT_SETTINGS_COLUMN_ID = "_id"; //Primary key
    private static final String ALARMS_MQTT_SETTINGS_ALARM_ID = "alarm_id"; //Primary key for alarm
    private static final String ALARMS_MQTT_SETTINGS_TYPE = "type";
    private static final String ALARMS_MQTT_SETTINGS_TOPIC = "topic";
    private static final String ALARMS_MQTT_SETTINGS_MESSAGE = "message";
    private static final String ALARMS_MQTT_SETTINGS_TIME_BEFORE = "time_before";
    private static final String ALARMS_MQTT_SETTINGS_QOS = "qos";
    /**
     * The column is stored as "restrained". Tables already on disk were created with this name, so
     * changing the string would stop matching them.
     */
    private static final String ALARMS_MQTT_SETTINGS_RETAINED = "restrained";

    public static final String ALARMS_MQTT_SETTINGS_EVENT = "event";

    /**
     * These indexes follow the column order in DATABASE_CREATE_ALARM_MQTT, so they are valid for
     * SELECT * cursors. Reordering the CREATE statement breaks every reader that uses them.
     */
    public static final int ALARMS_MQTT_SETTINGS_ID_INDEX = 0;
    public static final int ALARMS_MQTT_SETTINGS_ALARM_ID_INDEX = 1;
    public static final int ALARMS_MQTT_SETTINGS_TYPE_INDEX = 2;
    public static final int ALARMS_MQTT_SETTINGS_TOPIC_INDEX = 3;
    public static final int ALARMS_MQTT_SETTINGS_MESSAGE_INDEX = 4;
    public static final int ALARMS_MQTT_SETTINGS_TIME_BEFORE_INDEX = 5;
    public static final int ALARMS_MQTT_SETTINGS_QOS_INDEX = 6;
    public static final int ALARMS_MQTT_SETTINGS_RETAINED_INDEX = 7;

    /**
     * The event column is last both in a fresh table and in one upgraded by ALTER TABLE in
     * Database.onUpgrade, because ADD COLUMN appends at the end. So index 8 holds for both.
     */
    public static final int ALARMS_MQTT_SETTINGS_EVENT_INDEX = 8;

    //Columns for Alarms MQTT Settings database
    static final String DATABASE_CREATE_ALARM_MQTT = "CREATE TABLE " + ALARMS_MQTT_SETTINGS_TABLE_NAME +
            "(" + ALARMS_MQTT_SETTINGS_COLUMN_ID + " INTEGER PRIMARY KEY, " +
            ALARMS_MQTT_SETTINGS_ALARM_ID + " INTEGER, " +
            ALARMS_MQTT_SETTINGS_TYPE + " INTEGER, " +
            ALARMS_MQTT_SETTINGS_TOPIC + " TEXT, " +
            ALARMS_MQTT_SETTINGS_MESSAGE + " TEXT DEFAULT NULL, " +
            ALARMS_MQTT_SETTINGS_TIME_BEFORE + " LONG, " +
            ALARMS_MQTT_SETTINGS_QOS + " INTEGER, " +
            ALARMS_MQTT_SETTINGS_RETAINED + " INTEGER, " +
            ALARMS_MQTT_SETTINGS_EVENT + " INTEGER)";


    /**
     * Inserts a received MQTT Alarm Event to the database.
     * @param event The MQTT Event to insert into the database.
     */
    public static void insertMqttSetting(AlarmMqttEventHandler event) {

        //Check if event is already in database. In that case do an update instead
        Cursor existing = getMqttEvent(event.getEventId());
        if(existing != null) {
            existing.close();
            // An event whose id is already stored is rewritten in place. A second insert with the
            // same _id would clash with the primary key.
            updateMqttEvent(event);
            return;
        }

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        //If event id is given use it. If 0 that is not a valid ID anyway.
        if(event.getEventId() != 0) {
            // Leaving _id out lets SQLite assign the next rowid for the INTEGER PRIMARY KEY
            // column, so an id of 0 means "no id yet".
            values.put(ALARMS_MQTT_SETTINGS_COLUMN_ID, event.getEventId());
        }
        values.put(ALARMS_MQTT_SETTINGS_ALARM_ID, event.getAlarmId());
        values.put(ALARMS_MQTT_SETTINGS_TYPE, event.getMqttType());
        values.put(ALARMS_MQTT_SETTINGS_TOPIC, event.getTopic());
        values.put(ALARMS_MQTT_SETTINGS_MESSAGE, event.getPayload());
        values.put(ALARMS_MQTT_SETTINGS_TIME_BEFORE, event.getMinutes());
        values.put(ALARMS_MQTT_SETTINGS_QOS, event.getQos());
        values.put(ALARMS_MQTT_SETTINGS_RETAINED, event.getRetained());
        values.put(ALARMS_MQTT_SETTINGS_EVENT, event.getMqttEventValueType());


        try {
            db.insert(ALARMS_MQTT_SETTINGS_TABLE_NAME, null, values);
            Log.d(TAG, "MQTT Settings insert with alarm ID: " + event.getAlarmId() + " and type: " + event.getMqttType());

        } catch(SQLException e) {
            Log.e(TAG, "Problem inserting into MqttSettings database.", e);
        }

        // Reached whether the insert succeeded or threw, since the catch does not return.
        db.close();
    }

    /**
     * Inserts all MQTT Alarm Events in the received list to the database.
     * @param events List containing all the Alarm Events.
     */
    public static void insertMqttSettings(List<AlarmMqttEventHandler> events) {
        // A null or empty list is a no-op.
        if(events == null || events.size() == 0) {
            return;
        }

        // Each element goes through the single-event insert, so events that already have a stored
        // id are updated rather than duplicated.
        for(int i = 0; i < events.size(); i++) {
            insertMqttSetting(events.get(i));
            Timber.d("Message: %s", events.get(i).getMessage());
        }
    }

    /**
     * <p>Inserts a new entry for the MQTT Alarm Settings table.</p>
     *
     * @param alarmId           ID of the alarm this MQTT Setting belongs to.
     * @param type              MQTT Action type. See {@link AlarmMqttEventHandler} for all
     *                          available types.
     * @param topic             Topic to publish to.
     * @param message           Message to send to topic.
     * @param minutes           Minutes before alarm time the publish should be made.
     * @param qos               QoS, 0, 1 or 2.
     * @param restrained        Should the message be kept on MQTT server?
     */
    public static void insertMqttSetting(int alarmId, int type, String topic, String message, String minutes,
                                         int qos, int restrained) {
        // Always adds a new row with a generated _id, without checking for an existing one. The
        // event column is not set here, so it is stored as NULL.
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ALARMS_MQTT_SETTINGS_ALARM_ID, alarmId);
        values.put(ALARMS_MQTT_SETTINGS_TYPE, type);
        values.put(ALARMS_MQTT_SETTINGS_TOPIC, topic);
        values.put(ALARMS_MQTT_SETTINGS_MESSAGE, message);
        // minutes arrives as text. time_before is declared LONG, which gives NUMERIC affinity, so
        // a numeric string such as "15" is stored as the integer 15.
        values.put(ALARMS_MQTT_SETTINGS_TIME_BEFORE, minutes);
        values.put(ALARMS_MQTT_SETTINGS_QOS, qos);
        values.put(ALARMS_MQTT_SETTINGS_RETAINED, restrained);

        try {
            db.insert(ALARMS_MQTT_SETTINGS_TABLE_NAME, null, values);
            Log.d(TAG, "MQTT Settings insert with alarm ID: " + alarmId + " and type: " + type);

        } catch(SQLException e) {
            Log.e(TAG, "Problem inserting into MqttSettings database.", e);
        }

        db.close();
    }

    /**
     * Updates the given Alarm MQTT event in the database.
     * @param event The new event to add to the database.
     */
    public static void updateMqttEvent(AlarmMqttEventHandler event) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        //Do NOT update ID of event!
        values.put(ALARMS_MQTT_SETTINGS_ALARM_ID, event.getAlarmId());
        values.put(ALARMS_MQTT_SETTINGS_TYPE, event.getMqttType());
        values.put(ALARMS_MQTT_SETTINGS_TOPIC, event.getTopic());
        values.put(ALARMS_MQTT_SETTINGS_MESSAGE, event.getPayload());
        values.put(ALARMS_MQTT_SETTINGS_TIME_BEFORE, event.getMinutes());
        values.put(ALARMS_MQTT_SETTINGS_QOS, event.getQos());
        values.put(ALARMS_MQTT_SETTINGS_RETAINED, event.getRetained());
        values.put(ALARMS_MQTT_SETTINGS_EVENT, event.getMqttEventValueType());

        Log.d(TAG, "Minutes: " + event.getMinutes());

        try {
            // Matches on _id only. If no row has that id, nothing changes and no error is raised.
            // The id is an int, so the concatenated WHERE clause contains only digits and a sign.
            db.update(ALARMS_MQTT_SETTINGS_TABLE_NAME, values,
                    ALARMS_MQTT_SETTINGS_COLUMN_ID + " = " + event.getEventId(), null);
            Log.d(TAG, "MQTT Settings update with alarm ID: " + event.getAlarmId() + " and type: " + event.getMqttType());

        } catch(SQLException e) {
            Log.e(TAG, "Problem update MqttEvent database.", e);
        }

        db.close();
    }

    /**
     * <p>Delete all MQTT Alarm Settings for a specific Alarm ID.</p>
     *
     * @param alarmId   The Alarm ID, all MQTT Settings with this ID will be deleted.
     */
    public static void deleteMqttSettings(int alarmId) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        String[] selectionArgs = {Integer.toString(alarmId)};

        try {
            // Removes every event of the alarm. If the alarm has none, nothing happens.
            db.delete(ALARMS_MQTT_SETTINGS_TABLE_NAME, ALARMS_MQTT_SETTINGS_ALARM_ID + " = ? ", selectionArgs);
            db.close();
        } catch(SQLException e) {
            Log.e(TAG, "Problem deleting alarmMqttSettings from database", e);
            db.close();
        }
    }

    //Delete a specific event
    public static void deleteEvent(int eventId) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        String[] selectionArgs = {Integer.toString(eventId)};

        try {
            // _id is the primary key, so at most one row is removed.
            db.delete(ALARMS_MQTT_SETTINGS_TABLE_NAME, ALARMS_MQTT_SETTINGS_COLUMN_ID + " = ? ", selectionArgs);
            db.close();
        } catch(SQLException e) {
            Log.e(TAG, "Problem deleting event from database", e);
            db.close();
        }
    }

    /**
     * <p>Get a cursor to the MQTT Settings for an alarm.</p><br/>
     *
     * <p>Remember to close returned cursor.</p>
     * @param alarmId ID of the alarm to get MQTT Event/settings for.
     * @return Cursor with MQTT Events, if none found null is returned.
     */
    public static Cursor getMqttSettingsForAlarm(int alarmId) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String alarmIdStr = Integer.toString(alarmId);

        String rawQuery = "SELECT * FROM " + ALARMS_MQTT_SETTINGS_TABLE_NAME
                + " WHERE " + ALARMS_MQTT_SETTINGS_ALARM_ID + " = ?";

        try {
            // The alarm id is bound as a string argument. SQLite compares it with the INTEGER
            // column after applying the column's affinity.
            Cursor cursor = db.rawQuery(rawQuery, new String[] { alarmIdStr });

            // An empty result gives null, not an empty cursor, so callers must test for null
            // before reading. A returned cursor is already on its first row and must be closed by
            // the caller.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.close();
                return cursor;
            }
            db.close();
            return null;
        } catch (SQLException e) {
            Log.e(TAG, "Problem fetching Alarm MQTT Settings from database for specific alarm ID.", e);
            db.close();
            return null;
        }
    }

    /**
     * Get a cursor to a specific MQTT Event.
     * @param eventId   ID of MQTT Event to get.
     * @return  Cursor with the MQTT Event. Don't forget to close cursor when done with it.
     */
    public static Cursor getMqttEvent(int eventId) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String eventIdStr = Integer.toString(eventId);

        String rawQuery = "SELECT * FROM " + ALARMS_MQTT_SETTINGS_TABLE_NAME
                + " WHERE " + ALARMS_MQTT_SETTINGS_COLUMN_ID + " = ? ";

        try {
            Cursor cursor = db.rawQuery(rawQuery, new String[] {eventIdStr} );

            // _id is the primary key, so this cursor holds at most one row.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.close();
                return cursor;
            }
            cursor.close();
            db.close();
            return null;

        } catch (SQLException e) {
            Log.e(TAG, "Problem fetching MQTT Event", e);
            db.close();
            return null;
        }
    }

    /**
     * <p>Get a cursor to the MQTT Settings for a specific Alarm and MQTT type.</p>
     *
     * @param alarmId   ID of the alarm to get MQTT Event/settings for.
     * @param type      The type of the MQTT Event to get.
     * @return Cursor with MQTT Events, if none found null is returned.
     */
    public static Cursor getMqttEventsForAlarmAndType(int alarmId, int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String alarmIdStr = Integer.toString(alarmId);
        String typeStr = Integer.toString(type);

        String rawQuery = "SELECT * FROM " + ALARMS_MQTT_SETTINGS_TABLE_NAME
                + " WHERE " + ALARMS_MQTT_SETTINGS_ALARM_ID + " = ? AND " + ALARMS_MQTT_SETTINGS_TYPE + " = ?";

        Log.d(TAG, "Want MQTT settings for ID: " + alarmId + " and type: " + type);

        try {
            Cursor cursor = db.rawQuery(rawQuery, new String[] { alarmIdStr, typeStr });

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Reading by TOPIC_INDEX relies on SELECT * returning columns in CREATE order.
                Log.d(TAG, "Return cursor: " + cursor.getString(ALARMS_MQTT_SETTINGS_TOPIC_INDEX));
                db.close();
                return cursor;
            }
            Log.d(TAG, "Tom cursor");
            cursor.close();
            db.close();
            return null;
        } catch (SQLException e) {
            Log.e(TAG, "Problem fetching Alarm MQTT Settings from database for specific alarm ID and type.", e);
            db.close();
            return null;
        }
    }

    /**
     * Get all MQTT Events for a type.
     * @param type  Type to get events for.
     * @return      Cursor with all MQTT Events for the type, or null if none found.
     */
    public static Cursor getAllEventsForType(int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String typeStr = Integer.toString(type);

        String rawQuery = "SELECT * FROM " + ALARMS_MQTT_SETTINGS_TABLE_NAME + " WHERE " + ALARMS_MQTT_SETTINGS_TYPE + " = ?";

        try {
            // Matches rows for every alarm, not one alarm.
            Cursor cursor = db.rawQuery(rawQuery, new String[] { typeStr });

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                Log.d(TAG, "Return cursor: " + cursor.getString(ALARMS_MQTT_SETTINGS_TOPIC_INDEX));
                db.close();
                return cursor;
            }
            Log.d(TAG, "Tom cursor");
            db.close();
            return null;
        } catch (SQLException e) {
            Log.e(TAG, "Problem fetching Alarm MQTT Settings from database for specific alarm ID and type.", e);
            db.close();
            return null;
        }
    }

    /**
     * Delete all MQTT events by the specific type.
     * @param type  The type that should now be deleted.
     */
    public static void deleteAllByType(int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        String[] selectionArgs = {Integer.toString(type)};

        try {
            // Removes rows of this type across all alarms.
            db.delete(ALARMS_MQTT_SETTINGS_TABLE_NAME, ALARMS_MQTT_SETTINGS_TYPE + " = ? ", selectionArgs);

            db.close();
        } catch(SQLException e) {
            Log.e(TAG, "Problem deleting alarmMqttSettings from database", e);
            db.close();
        }
    }

    /**
     * <p>Get a cursor to all MQTT Alarm Settings, regardless Alarm ID.</p>
     * <p>Remember to close Cursor!</p>
     *
     * @return Cursor with all MQTT Alarm Settings. If no MQTT Alarm Settings
     * found return null instead.
     */
    public static Cursor getAllEvents() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        String rawQuery = "SELECT * FROM " + ALARMS_MQTT_SETTINGS_TABLE_NAME;

        try {
            // No placeholders in the query, so no selection arguments are passed.
            Cursor cursor = db.rawQuery(rawQuery, null);

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.close();
                return cursor;
            }

            Log.d(TAG, "Tom cursor");
            db.close();
            return null;
        } catch (SQLException e) {
            Log.e(TAG, "Error getting all events", e);
            db.close();
            return null;
        }
    }

    //Update all events with a specific type and set it to a new type.
    public static void updateWithNewType(int oldType, int newType)
    {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues values = new ContentValues();

        //Do NOT update ID of event!
        values.put(ALARMS_MQTT_SETTINGS_TYPE, newType);

        Log.d(TAG, "New type: " + newType + ". Old type: " + oldType);

        try {
            // Every row with oldType takes newType. If rows already use newType, the two groups
            // become indistinguishable afterwards. oldType is an int, so the concatenated clause
            // holds only digits.
            db.update(ALARMS_MQTT_SETTINGS_TABLE_NAME, values,
                    ALARMS_MQTT_SETTINGS_TYPE + " = " + oldType, null);
            Log.d(TAG, "MQTT Type updated");

        } catch(SQLException e) {
            Log.e(TAG, "Problem update MqttType database.", e);
        }

        db.close();
    }
}
