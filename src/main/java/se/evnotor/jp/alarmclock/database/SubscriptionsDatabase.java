/*
 * Stores, looks up, updates and deletes rows of the "subscriptions" table through the database
 * helper held by DataModel. Each method opens the database, runs one statement and closes it
 * again, so no connection is kept between calls. Multi-row queries return a Cursor already moved
 * to its first row, or null when nothing matches or the query fails. Single-row lookups build a
 * SubscriptionModel from the first matching row. The *_INDEX constants give column positions in a
 * SELECT * row, following the order of the CREATE statement.
 */
package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;

import timber.log.Timber;

public class SubscriptionsDatabase {
    public static final String TAG = SubscriptionsDatabase.class.getName();

    public final static String SUBSCRIBE_TABLE_NAME = "subscriptions";
    // Column names
    public final static String SUBSCRIBE_COLUMN_ID = "_id"; //Unique & auto incrementing
    public final static String SUBSCRIBE_UNIQUE_NAME = "unique_name";
    public final static String SUBSCRIBE_TITLE = "title";
    public final static String SUBSCRIBE_ENABLED = "enabled";
    public final static String SUBSCRIBE_TOPIC = "topic";
    public final static String SUBSCRIBE_LAST_MSG_TIME = "last_msg";
    public final static String SUBSCRIBE_INCOME_TYPE = "income_type";
    public final static String SUBSCRIBE_QOS = "qos";
    public final static String SUBSCRIBE_SHOW_NOTIF = "show_notification";
    public final static String SUBSCRIBE_LAST_MSG = "last_arrived_msg";
    public final static String SUBSCRIBE_ALARM_ID = "alarm_id";

    /**
     * enabled defaults to 1, income_type to 0 and qos to 2, while last_msg, last_arrived_msg and
     * alarm_id start as NULL. topic and show_notification have no default and must be supplied on
     * every insert.
     */
    public final static String DATABASE_CREATE_SUBSCRIPTION = "CREATE TABLE " +
            SUBSCRIBE_TABLE_NAME + "(" + SUBSCRIBE_COLUMN_ID + " INTEGER PRIMARY KEY, "
            + SUBSCRIBE_UNIQUE_NAME + " TEXT NULL"
            + ", " + SUBSCRIBE_TITLE + " TEXT NULL"
            + ", " + SUBSCRIBE_ENABLED + " INTEGER DEFAULT '1'"
            + ", " + SUBSCRIBE_TOPIC + " TEXT NOT NULL"
            + ", " + SUBSCRIBE_LAST_MSG_TIME + " LONG NULL DEFAULT NULL" //System.currentTimeMillis
            + ", " + SUBSCRIBE_INCOME_TYPE + " INTEGER NOT NULL DEFAULT 0"
            + ", " + SUBSCRIBE_QOS + " INTEGER NOT NULL DEFAULT 2"
            + ", " + SUBSCRIBE_SHOW_NOTIF + " INTEGER NOT NULL"
            + ", " + SUBSCRIBE_LAST_MSG + " TEXT NULL DEFAULT NULL"
            + ", " + SUBSCRIBE_ALARM_ID + " INTEGER NULL DEFAULT NULL"
            + ")";
    // Index of cols
    public final static int COLUMN_ID_INDEX = 0;
    /**
     * Positions follow DATABASE_CREATE_SUBSCRIPTION, from _id at 0 to alarm_id at 10; adding or
     * moving a column there shifts these values.
     */
    public final static int UNIQUE_NAME_INDEX = 1;
    public final static int TITLE_INDEX = 2;
    public final static int ENABLED_INDEX = 3;
    public final static int TOPIC_INDEX = 4;
    public final static int LAST_MSG_TIME_INDEX = 5;
    public final static int TYPE_INDEX = 6;
    public final static int QOS_INDEX = 7;
    public final static int NOTIFICATION_INDEX = 8;
    public final static int LAST_MSG_ARRIVED_INDEX = 9;
    public final static int ALARM_ID_INDEX = 10;

    /**
     * Saves the subscription to database.
     */
    public static boolean addSubscription(String title, String topic, int showNotification, int qos) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        Log.i(TAG, "Adding subscription to DB");
        // Only title, topic, unique_name, show_notification and qos are written, so enabled
        // becomes 1, income_type 0 and the rest NULL from the table defaults. unique_name is
        // always the literal "test", so isUnique("test") returns false once any row added here
        // exists.
        cv.put(SUBSCRIBE_TITLE, title);
        cv.put(SUBSCRIBE_TOPIC, topic);
        cv.put(SUBSCRIBE_UNIQUE_NAME, "test");
        cv.put(SUBSCRIBE_SHOW_NOTIF, showNotification);
        cv.put(SUBSCRIBE_QOS, qos);
        try {
            // The new row id from insert is discarded; a true result means only that no
            // SQLException escaped.
            db.insert(SUBSCRIBE_TABLE_NAME, null, cv);
            db.close();
        } catch (SQLException e) {
            Log.e(TAG, "Database error", e);
            db.close();
            return false;
        }
        return true;
    }

    /**
     * Saves the subscription to database. If it has _id set it is saved with that _id.
     */
    public static int saveSubscription(SubscriptionModel subscriptionModel) {

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        Log.i(TAG, "Adding subscription to DB");
        // -1 marks a model with no id yet. Leaving _id out lets SQLite assign the next rowid,
        // while a set id is reused and cannot be written if a row with that id still exists.
        if (subscriptionModel.getId() != -1) {
            cv.put(SUBSCRIBE_COLUMN_ID, subscriptionModel.getId());
        }
        cv.put(SUBSCRIBE_TITLE, subscriptionModel.getTitle());
        cv.put(SUBSCRIBE_TOPIC, subscriptionModel.getTopic());
        cv.put(SUBSCRIBE_UNIQUE_NAME, subscriptionModel.getUniqueID());
        cv.put(SUBSCRIBE_SHOW_NOTIF, subscriptionModel.isShowNotif());
        cv.put(SUBSCRIBE_INCOME_TYPE, subscriptionModel.getIncomeType());
        cv.put(SUBSCRIBE_QOS, subscriptionModel.getQos());
        cv.put(SUBSCRIBE_ALARM_ID, subscriptionModel.getAlarmId());

        long id;
        try {
            // insert returns the new row id, or -1 when the row could not be written, so callers
            // can get -1 from here as well as from the catch below.
            id = db.insert(SUBSCRIBE_TABLE_NAME, null, cv);
            db.close();
            Timber.d("Subscription saved with topic: %s", subscriptionModel.getTopic());
        } catch (SQLException e) {
            Log.e(TAG, "Database error", e);
            db.close();
            return -1;
        }
        // The long row id is narrowed to int.
        return (int) id;
    }

    /**
     * Fetches all subscriptions.
     *
     * @return All subscriptions
     */
    public static Cursor getAllSubscriptions() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        try {
            // Returns null both for an empty table and on error, so callers must null-check before
            // reading; a non-null cursor already sits on its first row.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + SUBSCRIBE_TABLE_NAME, null);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            db.close();
            return mCursor;
        } catch (SQLException e) {
            Log.e(TAG, "Database error", e);
            db.close();
            return null;
        }
    }

    /**
     * Fetches all subscriptions with a selected incoming message type.
     *
     * @param type incoming message type
     * @return All subscriptions matching type, null if none found or not able to get sub from DB
     */
    public static Cursor getAllSubscriptions(int type) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String[] args = {Integer.toString(type)};
        try {
            // The bound argument is a string, but the column's INTEGER affinity converts it for
            // the comparison, so type 2 matches rows with income_type 2.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + SUBSCRIBE_TABLE_NAME + " WHERE " + SUBSCRIBE_INCOME_TYPE + " = ?", args);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            db.close();
            return mCursor;
        } catch (SQLException e) {
            Log.e(TAG, "Database error", e);
            db.close();
            return null;
        }
    }

    /**
     * Fetches all subscriptions with type and alarmId (parent).
     *
     * @param type incoming message type
     * @return All matching subscriptions, null if none found.
     */
    public static Cursor getAllSubscriptionsWithAlarm(int type, int alarmParent) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String[] args = {Integer.toString(type), Integer.toString(alarmParent)};
        try {
            // Both conditions must hold. Rows whose alarm_id is NULL never match, because NULL = ?
            // is never true.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + SUBSCRIBE_TABLE_NAME + " WHERE " + SUBSCRIBE_INCOME_TYPE + " = ? AND " + SUBSCRIBE_ALARM_ID + " = ?", args);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            db.close();
            return mCursor;
        } catch (SQLException e) {
            Log.e(TAG, "Database error", e);
            db.close();
            return null;
        }
    }

    /**
     * Get subscription from database
     *
     * @param id id of the subscription
     * @return Found subscription, null if we cant get it
     */
    public static SubscriptionModel getSubscription(int id) {
        SubscriptionModel subscription = null;
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();

        //Try to get the sub
        String[] args = {Integer.toString(id)};
        try {
            // _id is the primary key, so at most one row can match.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + SUBSCRIBE_TABLE_NAME + " WHERE " + SUBSCRIBE_COLUMN_ID + " = ?", args);

            //Check if any subs from query
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                // The model is read from the cursor's first row before the cursor is closed. On an
                // SQLException the method logs and returns null, because subscription is still
                // null.
                subscription = new SubscriptionModel(mCursor);
            } else {
                db.close();
                return null;
            }
            //Close and return data
            mCursor.close();

        } catch (SQLException e) {
            Log.e(TAG, "Error while getting subscription", e);
        }
        db.close();
        return subscription;
    }

    /**
     * Get subscription from database
     *
     * @param topic Topic to search for
     * @return Subscription matching topic
     */
    public static SubscriptionModel getSubscription(String topic) {
        SubscriptionModel subscription = null;
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        //Try to get the sub
        String[] args = {topic};
        try {
            // The schema puts no unique constraint on topic, so when several rows share a topic
            // only the first row the query returns is used.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + SUBSCRIBE_TABLE_NAME + " WHERE " + SUBSCRIBE_TOPIC + " = ?", args);

            //Check if any subs from query
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                subscription = new SubscriptionModel(mCursor);
            } else {
                db.close();
                return null;
            }
            //Close and return data
            mCursor.close();

        } catch (SQLException e) {
            Log.e(TAG, "Error while getting subscription", e);
        }

        db.close();
        return subscription;
    }

    /**
     * Delete selected subscription from DB
     *
     * @param id of sub to remove
     * @return true if no errors
     */
    public static boolean deleteSubscription(int id) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        String[] whereArgs = {Integer.toString(id)};
        try {
            // The count of deleted rows is ignored, so an id that has no row still returns true.
            db.delete(SUBSCRIBE_TABLE_NAME, SUBSCRIBE_COLUMN_ID + " = ?",
                    whereArgs);
            db.close();
        } catch (SQLException e) {
            Log.e(TAG, "Problem deleting sub", e);
            db.close();
            return false;
        }
        return true;
    }

    /**
     * Counts number of subscriptions in db
     *
     * @return true if not 0 in db
     */
    public static boolean isNotEmpty() {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        long rowCount;
        try {
            // queryNumEntries counts every row in the table. A counting error also returns false,
            // the same result as an empty table.
            rowCount = DatabaseUtils.queryNumEntries(db, SUBSCRIBE_TABLE_NAME);
            db.close();
        } catch (SQLException e) {
            Log.e(TAG, "Problem counting rows", e);
            db.close();
            return false;
        }
        return (rowCount != 0);
    }

    /**
     * Checks if the unique name exists
     *
     * @param uniqueName name to check
     * @return true if not already in use
     */
    public static boolean isUnique(String uniqueName) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        String[] args = {uniqueName};

        Cursor mCursor;
        try {
            // Only _id is selected because only whether a row matches is used.
            mCursor = db.rawQuery("SELECT " + SUBSCRIBE_COLUMN_ID + " FROM " + SUBSCRIBE_TABLE_NAME + " WHERE " + SUBSCRIBE_UNIQUE_NAME + " = ?", args);

            //Check if any subs from query
            if (mCursor.getCount() > 0) {
                db.close();
                mCursor.close();
                return false;
            }
            mCursor.close();

        } catch (SQLException e) {
            // After a query error the method falls through and returns true, the same result as
            // when no row uses the name.
            Log.e(TAG, "Error while getting subscription", e);
        }

        db.close();
        return true;
    }

    /**
     * Uses the same column mapping as addSubscription, so unique_name is overwritten with "test".
     * income_type, last_msg and alarm_id keep their stored values.
     */
    public static boolean updateSubscription(int id, String title, String topic, int showNotification, int qos) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        Log.i(TAG, "Adding subscription to DB");
        cv.put(SUBSCRIBE_TITLE, title);
        cv.put(SUBSCRIBE_TOPIC, topic);
        cv.put(SUBSCRIBE_UNIQUE_NAME, "test");
        cv.put(SUBSCRIBE_SHOW_NOTIF, showNotification);
        cv.put(SUBSCRIBE_QOS, qos);
        try {
            // id is an int, so concatenating it gives a plain numeric where clause such as _id=5.
            db.update(SUBSCRIBE_TABLE_NAME, cv, SUBSCRIBE_COLUMN_ID + "=" + id, null);
            db.close();
        } catch (SQLException e) {
            Log.e(TAG, "Database error", e);
            db.close();
            return false;
        }
        return true;
    }

    /**
     * Updates a saved subscription
     *
     * @param subscriptionModel subscription to update
     * @return true if no errors
     */
    public static boolean updateSubscription(SubscriptionModel subscriptionModel) {
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();

        ContentValues cv = new ContentValues();
        Timber.i("Updating subscription, millis: %s", subscriptionModel.getLastMsgMillis());
        // Every column except _id, enabled and last_arrived_msg is overwritten from the model,
        // including the last message time. The row is chosen by the model's id, so a model still
        // at -1 updates nothing.
        cv.put(SUBSCRIBE_TITLE, subscriptionModel.getTitle());
        cv.put(SUBSCRIBE_TOPIC, subscriptionModel.getTopic());
        cv.put(SUBSCRIBE_UNIQUE_NAME, subscriptionModel.getUniqueID());
        cv.put(SUBSCRIBE_SHOW_NOTIF, subscriptionModel.isShowNotif());
        cv.put(SUBSCRIBE_LAST_MSG_TIME, subscriptionModel.getLastMsgMillis());
        cv.put(SUBSCRIBE_INCOME_TYPE, subscriptionModel.getIncomeType());
        cv.put(SUBSCRIBE_QOS, subscriptionModel.getQos());
        cv.put(SUBSCRIBE_ALARM_ID, subscriptionModel.getAlarmId());

        try {
            // The count of updated rows is ignored, so true means no SQLException occurred, even
            // when no row had that id.
            db.update(SUBSCRIBE_TABLE_NAME, cv, SUBSCRIBE_COLUMN_ID + "=" + subscriptionModel.getId(), null);
            db.close();
        } catch (SQLException e) {
            Timber.e(e, "Database error");
            db.close();
            return false;
        }

        return true;
    }


}
