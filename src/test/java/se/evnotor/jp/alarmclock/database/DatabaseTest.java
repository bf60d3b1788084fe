/*
 * Tests the app's SQLite helper held by DataModel. The upgrade test replaces the current file with
 * one built by hand at schema version 6 holding one alarm row. It then reopens the file through
 * the helper so the upgrade runs, and checks that the alarm survives and the new columns exist.
 * The second test stores an MQTT message through MessagesArrived and reads the raw row back with
 * that class's index constants, so those constants must match the table's column order.
 */
package se.evnotor.jp.alarmclock.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * The app's database: an install from an older version opens upgraded with its alarms kept, and
 * arrived MQTT messages read back by their column indexes.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void versionSixFileUpgradesAndKeepsItsAlarm() {
        // The helper's database is opened only to learn its file path. It is closed before the
        // file is deleted, so the helper opens the file anew later.
        SQLiteDatabase current = DataModel.getDataModel().getDatabase().getWritableDatabase();
        File file = new File(current.getPath());
        current.close();
        SQLiteDatabase.deleteDatabase(file);
        // openOrCreateDatabase goes around the helper, so no onCreate or onUpgrade runs and the
        // file holds only the tables created here.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE alarms(_id INTEGER PRIMARY KEY, time LONG, active INTEGER, repeat TEXT DEFAULT NULL, "
                + "ringtone TEXT DEFAULT NULL, sound_title TEXT DEFAULT NULL, snooze_length INTEGER DEFAULT '0', "
                + "auto_dismiss INTEGER DEFAULT '0',title TEXT DEFAULT NULL, unique_id TEXT DEFAULT NULL)");
        old.execSQL("CREATE TABLE mqtt_alarm(_id INTEGER PRIMARY KEY, alarm_id INTEGER, type INTEGER, topic TEXT, "
                + "message TEXT DEFAULT NULL, time_before LONG, qos INTEGER, restrained INTEGER)");
        old.execSQL("CREATE TABLE subscriptions(_id INTEGER PRIMARY KEY, topic TEXT NOT NULL)");
        old.execSQL("INSERT INTO alarms(time, active, title) VALUES (1000, 1, 'Work')");
        // With version 6 stored, the next open through the helper upgrades the file from 6 to the
        // helper's version.
        old.setVersion(6);
        old.close();

        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getWritableDatabase();
        Cursor alarm = db.rawQuery("SELECT title, volume, skip_fade FROM alarms", null);
        alarm.moveToFirst();
        assertEquals("Work", alarm.getString(0));
        // volume and skip_fade do not exist in the version-6 table, so the existing row must have
        // received -1 and 0 from the upgrade.
        assertEquals(-1, alarm.getInt(1));
        assertEquals(0, alarm.getInt(2));
        alarm.close();
        // This query throws if the upgrade did not add alarm_id to subscriptions; the cursor is
        // closed at once because only its creation matters.
        db.rawQuery("SELECT alarm_id FROM subscriptions", null).close();
        db.close();
    }

    @Test
    public void arrivedMessageReadsBackByItsIndexes() {
        MessagesArrived.addMessage("msg-1", "db/topic", "hello", true);
        // Once the message is stored, its identifier no longer counts as unique.
        assertFalse(MessagesArrived.isUnique("msg-1"));
        SQLiteDatabase db = DataModel.getDataModel().getDatabase().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + MessagesArrived.MESSAGES_TABLE_NAME, null);
        cursor.moveToFirst();
        assertEquals("msg-1", cursor.getString(MessagesArrived.IDENTIFIER_INDEX));
        assertEquals("db/topic", cursor.getString(MessagesArrived.TOPIC_INDEX));
        assertEquals("hello", cursor.getString(MessagesArrived.PAYLOAD_INDEX));
        // The boolean retained flag is stored as the integer 1.
        assertEquals(1, cursor.getInt(MessagesArrived.RETAINED_INDEX));
        cursor.close();
        db.close();
    }
}
