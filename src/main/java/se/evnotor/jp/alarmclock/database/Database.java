/*
 * Opens the app's single SQLite file through SQLiteOpenHelper, creating every table on a fresh
 * install and migrating an older file step by step. onCreate builds the current schema from the
 * CREATE strings here and in LogDatabase, FAQDatabase and AlarmsMqttSettingsDatabase, while
 * onUpgrade runs only the steps whose version threshold is above the stored version. Both paths
 * must end at the same schema, so a column added to a CREATE string also needs a matching ALTER
 * step in onUpgrade and a higher DATABASE_VERSION.
 */
package se.evnotor.jp.alarmclock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public class Database extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "AlarmClockSQL.db";
    private static final String TAG = "AlarmClockDatabase";
    /**
     * When the stored file has a lower version, the helper calls onUpgrade with that value as
     * oldVersion, so each new migration step needs this number raised above its threshold.
     */
    private static final int DATABASE_VERSION = 20;

    Context mContext;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LogDatabase.DATABASE_CREATE_LOG); //Log
        db.execSQL(FAQDatabase.DATABASE_CREATE_FAQ); //FAQ
        db.execSQL(DATABASE_CREATE_STATS); //Stats
        db.execSQL(DATABASE_CREATE_ALARMS); //Alarms
        db.execSQL(AlarmsMqttSettingsDatabase.DATABASE_CREATE_ALARM_MQTT); //MQTT Alarm settings
        db.execSQL(DATABASE_CREATE_SUBSCRIPTIONS); //MQTT Subs
        db.execSQL(DATABASE_CREATE_MESSAGES_ARRIVED); //MQTT messages arrived
        db.execSQL(DATABASE_CREATE_QUICK_ALARMS); //Quick alarms
        db.execSQL(DATABASE_CREATE_WIFI_SSIDS); //Wi-Fi SSIDs
        db.execSQL(DATABASE_CREATE_MQTT_DEFAULT_TOPICS); //Default MQTT topics
        db.execSQL(DATABASE_CREATE_HOLIDAYS); //Holidays
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Add columns etc to existing database
        //If old version is < specific version, add that version.
        if(oldVersion < 5) {
            // Dropping the table discards every stored arrived message before it is rebuilt with
            // the current columns.
            db.execSQL("DROP TABLE IF EXISTS messages_arrived");
            db.execSQL(DATABASE_CREATE_MESSAGES_ARRIVED);
        }
        if(oldVersion < 6) {
            // Existing alarms get NULL in the new column.
            String sql = "ALTER TABLE alarms ADD COLUMN unique_id TEXT DEFAULT NULL";
            db.execSQL(sql);
        }

        if(oldVersion < 7) {
            // Existing subscriptions are lost, and the rebuilt table already has every current
            // column, including alarm_id.
            db.execSQL("DROP TABLE IF EXISTS subscriptions");
            db.execSQL(DATABASE_CREATE_SUBSCRIPTIONS);
        }

        if(oldVersion < 8) {
            db.execSQL(DATABASE_CREATE_QUICK_ALARMS);
        }

        if(oldVersion < 10)
        {
            db.execSQL(DATABASE_CREATE_WIFI_SSIDS);
        }

        if(oldVersion < 12) {
            // Existing MQTT alarm rows get NULL in the new event column, since no default is
            // given.
            String sql = "ALTER TABLE " + AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_TABLE_NAME + " ADD COLUMN "
                    + AlarmsMqttSettingsDatabase.ALARMS_MQTT_SETTINGS_EVENT + " INTEGER";
            db.execSQL(sql);
        }

        if(oldVersion < 13) {
            db.execSQL(DATABASE_CREATE_MQTT_DEFAULT_TOPICS);
        }

        if(oldVersion < 14) {
            String sql = "ALTER TABLE alarms ADD COLUMN vibrate INTEGER DEFAULT '1'";
            db.execSQL(sql);
        }

        if(oldVersion < 15) {
            db.execSQL(DATABASE_CREATE_HOLIDAYS);
        }
        if(oldVersion < 16) {
            String sql = "ALTER TABLE alarms ADD COLUMN skip_holidays INTEGER DEFAULT '0'";
            db.execSQL(sql);
        }

        if(oldVersion < 19) {
            String sql = "ALTER TABLE alarms ADD COLUMN puzzle INTEGER DEFAULT '0'";
            db.execSQL(sql);
        }
        if(oldVersion < 20) {
            // Existing alarms get volume -1 and skip_fade 0 from the column defaults, matching
            // what DATABASE_CREATE_ALARMS gives new rows.
            db.execSQL("ALTER TABLE alarms ADD COLUMN volume INTEGER DEFAULT '-1'");

            db.execSQL("ALTER TABLE alarms ADD COLUMN skip_fade INTEGER DEFAULT '0'");

            // A table recreated by the version 7 step above already has alarm_id.
            if(oldVersion >= 7) {
                // Adding a column that already exists makes SQLite throw. For example, oldVersion
                // 6 recreates subscriptions with alarm_id in the version 7 step and skips this,
                // while oldVersion 12 still has the old table and needs it.
                db.execSQL("ALTER TABLE subscriptions ADD COLUMN alarm_id INTEGER DEFAULT NULL");
            }
            Timber.d("Database upgraded to version 20");
        }
    }

    //Columns for STATS tables.
    private static final String DATABASE_CREATE_STATS = "CREATE TABLE stats(_id INTEGER PRIMARY KEY,times_snoozed INTEGER, "
            + "total_time_snooze INTEGER, avg_ring_time LONG, longest_ring_time LONG, shortest_ring_time LONG, "
            + "total_ring_times INTEGER, total_alarm_time LONG)";

    //Columns for Alarms table.
    private static final String DATABASE_CREATE_ALARMS = "CREATE TABLE alarms(_id INTEGER PRIMARY KEY, time LONG, "
            + "active INTEGER, repeat TEXT DEFAULT NULL, ringtone TEXT DEFAULT NULL, sound_title TEXT DEFAULT NULL, "
            + "snooze_length INTEGER DEFAULT '0', auto_dismiss INTEGER DEFAULT '0',title TEXT DEFAULT NULL, "
            + "unique_id TEXT DEFAULT NULL, vibrate INTEGER DEFAULT '1', skip_holidays INTEGER DEFAULT '0', "
            + "puzzle INTEGER DEFAULT '0', volume INTEGER DEFAULT '-1', skip_fade INTEGER DEFAULT '0')";

    //Columns for MQTT Subscription table
    private static final String DATABASE_CREATE_SUBSCRIPTIONS = "CREATE TABLE subscriptions(_id INTEGER PRIMARY KEY, "
            + "unique_name TEXT NULL, title TEXT NULL, enabled INTEGER DEFAULT '1', topic TEXT NOT NULL, "
            + "last_msg LONG NULL DEFAULT NULL, income_type INTEGER NOT NULL DEFAULT 0, qos INTEGER NOT NULL DEFAULT 2, "
            + "show_notification INTEGER NOT NULL, last_arrived_msg TEXT NULL DEFAULT NULL, "
            + "alarm_id INTEGER NULL DEFAULT NULL)";

    //Columns for MQTT Messages Arrived table
    private static final String DATABASE_CREATE_MESSAGES_ARRIVED = "CREATE TABLE messages_arrived(_id INTEGER PRIMARY KEY, "
            + "identifier TEXT NOT NULL, topic TEXT NOT NULL, payload TEXT NOT NULL, time INTEGER NOT NULL, "
            + "retained INTEGER NOT NULL)";

    private static final String DATABASE_CREATE_QUICK_ALARMS = "CREATE TABLE quick_alarms(_id INTEGER PRIMARY KEY, "
            + "time LONG, name TEXT, type INTEGER DEFAULT 0)";

    private static final String DATABASE_CREATE_WIFI_SSIDS = "CREATE TABLE wifi_ssids(_id INTEGER PRIMARY KEY, ssid TEXT)";

    /**
     * type is UNIQUE, so the table holds at most one default topic row per MQTT type, and
     * inserting a second row with the same type fails.
     */
    private static final String DATABASE_CREATE_MQTT_DEFAULT_TOPICS = "CREATE TABLE mqtt_default_topics(_id INTEGER PRIMARY KEY, "
            + "type INTEGER UNIQUE, topic TEXT, payload TEXT DEFAULT NULL, minutes LONG, qos INTEGER, retained INTEGER, "
            + "event INTEGER)";

    private static final String DATABASE_CREATE_HOLIDAYS = "CREATE TABLE holidays(_id INTEGER PRIMARY KEY, title TEXT, "
            + "note TEXT, day INTEGER, month INTEGER, year INTEGER, enabled INTEGER DEFAULT '0', country TEXT, "
            + "country_short TEXT, region TEXT, code TEXT, date_millis LONG)";
}
