/*
 * Keeps the app's own event log in a "log" SQLite table reached through DataModel's shared
 * database helper. error, info and warn stamp a new row with DataModel.getTimeRightNow() and a
 * fixed level. addLog and migrateLog insert rows that already carry a time and level. Readers
 * return a Cursor on its first row, or null when nothing matches. Old rows are pruned by
 * clearOldLogs or wiped by deleteAllLogs, which rebuilds the table.
 */
package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evnotor.jp.alarmclock.adapter.LogListItem;
import se.evnotor.jp.alarmclock.data.DataModel;

public class LogDatabase {

	public final static String TAG = LogDatabase.class.getName();

	/**
	 * Level codes written to the level column. error, info and warn write 3, 1 and 4; none of them
	 * writes LOG_LEVEL_SYSTEM.
	 */
	public static int LOG_LEVEL_REGULAR = 1;
	public static int LOG_LEVEL_SYSTEM = 2;
	public static int LOG_LEVEL_ERROR = 3;
	public static int LOG_LEVEL_WARNING = 4;

	public static final String LOG_TABLE_NAME = "log";
	public static final String LOG_COLUMN_ID = "_id";
	public static final String LOG_TITLE = "title";
	public static final String LOG_DESCRIPTION = "description";
	public static final String LOG_DATETIME = "datetime";
	public static final String LOG_LEVEL = "level";

	/**
	 * The level default is built from LOG_LEVEL_REGULAR when the class loads, so rows inserted
	 * without a level get 1. The column order here fixes the *_INDEX values below, and
	 * deleteAllLogs reuses this statement.
	 */
	public static final String DATABASE_CREATE_LOG = "CREATE TABLE "
			+ LOG_TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY,"
			+ "title TEXT, description TEXT, datetime LONG, level INTEGER DEFAULT '" + LOG_LEVEL_REGULAR + "')";

	public static final int COLUMN_ID_INDEX = 0;
	public static final int TITLE_INDEX = COLUMN_ID_INDEX + 1;
	public static final int DESCRIPTION_INDEX = TITLE_INDEX + 1;
	public static final int DATETIME_INDEX = DESCRIPTION_INDEX + 1;
	public static final int LEVEL_INDEX = DATETIME_INDEX + 1;

	/**
	 * error, info and warn differ only in the level they pass to addNewLog.
	 */
	public static boolean error(String title, String description) {
		return addNewLog(title, description, LOG_LEVEL_ERROR);
	}

	public static boolean info(String title, String description) {
		return addNewLog(title, description, LOG_LEVEL_REGULAR);
	}

	public static boolean warn(String title, String description) {
		return addNewLog(title, description, LOG_LEVEL_WARNING);
	}

	/**
	 * The timestamp comes from DataModel.getTimeRightNow(), not from the caller. false is returned
	 * only when insert throws an SQLException.
	 */
	private static boolean addNewLog(String title, String description, int level) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();

		Log.d(TAG, "Adding to log DB");
		values.put(LOG_TITLE, title);
		values.put(LOG_DESCRIPTION, description);
		values.put(LOG_DATETIME, DataModel.getDataModel().getTimeRightNow());
		values.put(LOG_LEVEL, level);

		try {
			database.insert(LOG_TABLE_NAME, null, values);
			database.close();
		} catch (SQLException exception) {
			Log.e(TAG, "Database error", exception);
			database.close();
			return false;
		}

		return true;
	}

	/**
	 * Unlike addNewLog, the time and level come from the item, so the row keeps whatever date the
	 * item holds.
	 */
	public static boolean addLog(LogListItem logItem) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();

		Log.d(TAG, "Adding to log DB");
		values.put(LOG_TITLE, logItem.getTitle());
		values.put(LOG_DESCRIPTION, logItem.getDescription());
		values.put(LOG_DATETIME, logItem.getDate());
		values.put(LOG_LEVEL, logItem.getLevel());

		try {
			database.insert(LOG_TABLE_NAME, null, values);
			database.close();
		} catch (SQLException exception) {
			Log.e(TAG, "Database error", exception);
			database.close();
			return false;
		}

		return true;
	}

	/**
	 * Inserts a row with its given dateTime and level, so moved entries keep their place in the
	 * datetime-ordered listing of getAllLogs.
	 */
	public static boolean migrateLog(String title, String desc,
									 int level, long dateTime) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();

		Log.d(TAG, "Adding to log DB");
		values.put(LOG_TITLE, title);
		values.put(LOG_DESCRIPTION, desc);
		values.put(LOG_DATETIME, dateTime);
		values.put(LOG_LEVEL, level);

		try {
			database.insert(LOG_TABLE_NAME, null, values);
			database.close();
		} catch (SQLException exception) {
			Log.e(TAG, "Database error: " + exception.getMessage());
			database.close();
			return false;
		}

		return true;
	}

	public static boolean deleteLog(int id) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		// Delete log with the id of the parameter

		String[] idStringArray = new String[]{Integer.toString(id)};
		try {
			// Deletes by _id. true means no SQLException occurred, even if no row had that id.
			database.delete(LogDatabase.LOG_TABLE_NAME,
					LogDatabase.LOG_COLUMN_ID + " = ? ", idStringArray);
			database.close();
		} catch (SQLException exception) {
			Log.e(TAG, "Database error when deleting: " + exception.getMessage());
			database.close();
			return false;
		}
		return true;
	}

	public static boolean deleteAllLogs() {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		// Drop and recreate the log table
		try {
			// Dropping and recreating from DATABASE_CREATE_LOG clears every row and restarts _id
			// numbering in the new, empty table. The drop must come first, or the CREATE fails on
			// the existing table.
			database.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE_NAME);
			database.execSQL(DATABASE_CREATE_LOG);

			database.close();
		} catch (SQLException exception) {
			Log.e(TAG, "Database error when deleting: " + exception.getMessage());
			database.close();
			return false;
		}
		return true;
	}

	public static Cursor getAllLogs() {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();
		try {
			// Newest first by datetime; an empty table gives null.
			cursor = database.rawQuery("SELECT * FROM "
					+ LogDatabase.LOG_TABLE_NAME
					+ " ORDER BY " + LogDatabase.LOG_DATETIME + " DESC", null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
			} else {
				database.close();
				cursor = null;
			}

		} catch (SQLException exception) {
			Log.e(TAG, "Database error when getting all logs: " + exception.getMessage());
			database.close();
			return null;
		}

		return cursor;
	}

	public static Cursor getLog(int id) {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();
		try {
			// Returns the cursor positioned on the row with that _id, or null if there is none.
			cursor = database.rawQuery("SELECT * FROM "
							+ LogDatabase.LOG_TABLE_NAME
							+ " WHERE " + LOG_COLUMN_ID + " = ?",
					new String[]{Integer.toString(id)});

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				database.close();
			} else {
				database.close();
				cursor = null;
			}

		} catch (SQLException exception) {
			Log.e(TAG, "Database error when getting all logs: " + exception.getMessage());
			database.close();
			return null;
		}

		return cursor;

	}

	public static Cursor getLogs(int logLevel) {
		Cursor cursor = null;

		// A level of 0 is treated as LOG_LEVEL_REGULAR, so getLogs(0) returns the level-1 rows.
		// Other values match exactly, so getLogs(3) returns errors only, not warnings.
		if (logLevel == 0) {
			logLevel = LOG_LEVEL_REGULAR;
		}

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();
		try {
			cursor = database.rawQuery("SELECT * FROM "
							+ LogDatabase.LOG_TABLE_NAME
							+ " WHERE " + LOG_LEVEL + " = ?",
					new String[]{Integer.toString(logLevel)});

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				database.close();
			} else {
				database.close();
				cursor = null;
			}

		} catch (SQLException exception) {
			Log.e(TAG, "Database error when getting logs: " + exception.getMessage());
			database.close();
			return null;
		}

		return cursor;

	}

	public static void clearOldLogs() {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();

		// 7 days in ms
		long millisToDelete = 604800000L;
		Log.d(TAG, "Clearing logs older than 7 days");
		long timeMillis = DataModel.getDataModel().getTimeRightNow();
		try {
			// Deletes rows whose datetime is before now minus 604800000 ms. For example, if now is
			// 1,000,000,000,000, the cutoff is 999,395,200,000. Errors are only logged, and the
			// caller gets no result.
			database.delete(LogDatabase.LOG_TABLE_NAME,
					LogDatabase.LOG_DATETIME + " < ? ", new String[]{String.valueOf(timeMillis - millisToDelete)});
			database.close();
		} catch (SQLException exception) {
			Log.e(TAG, "Database error when deleting: " + exception.getMessage());
			database.close();
		}
	}

}
