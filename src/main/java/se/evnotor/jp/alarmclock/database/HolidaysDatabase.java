/*
 * Stores and reads holiday rows in the "holidays" SQLite table through the database helper held by
 * DataModel. Each method fetches its own readable or writable handle from that helper, so callers
 * need no setup or call order. Writers copy every HolidayModel field into a column and save
 * enabled as 1 or 0, the value the readers' enabled filters match. Readers hand back a Cursor
 * already moved to its first row, or null when nothing matches. Callers read columns by the
 * *_INDEX constants, whose order follows DATABASE_CREATE_HOLIDAYS because every Cursor-returning
 * query selects *.
 */
package se.evnotor.jp.alarmclock.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;

public class HolidaysDatabase {

	private static final String TAG = HolidaysDatabase.class.getName();

	public static final String HOLIDAYS_TABLE_NAME = "holidays";

	/**
	 * Twelve columns, in the order the *_INDEX constants assume. enabled defaults to 0 when an
	 * insert leaves it out. date_millis is declared LONG, which SQLite gives NUMERIC affinity, so
	 * the time bound as text in getNextHoliday is compared as a number.
	 */
	public static final String DATABASE_CREATE_HOLIDAYS = "CREATE TABLE "
			+ HOLIDAYS_TABLE_NAME + "(_id INTEGER PRIMARY KEY, "
			+ "title TEXT, note TEXT, day INTEGER, month INTEGER, year INTEGER, "
			+ "enabled INTEGER DEFAULT '0', country TEXT, country_short TEXT, region TEXT, code TEXT, date_millis LONG)";

	private static final String HOLIDAYS_COLUMN_ID = "_id";
	private static final String HOLIDAYS_COLUMN_TITLE = "title";
	private static final String HOLIDAYS_COLUMN_NOTE = "note";
	private static final String HOLIDAYS_COLUMN_DAY = "day";
	private static final String HOLIDAYS_COLUMN_MONTH = "month";
	private static final String HOLIDAYS_COLUMN_YEAR = "year";
	private static final String HOLIDAYS_COLUMN_ENABLED = "enabled";
	private static final String HOLIDAYS_COLUMN_COUNTRY = "country";
	private static final String HOLIDAYS_COLUMN_COUNTRY_SHORT = "country_short";
	private static final String HOLIDAYS_COLUMN_REGION = "region";
	private static final String HOLIDAYS_COLUMN_CODE = "code";
	public static final String HOLIDAYS_COLUMN_DATE_MILLIS = "date_millis";

	/**
	 * Returned by addHoliday when the insert throws. SQLiteDatabase.insert itself also returns -1
	 * on a failed insert, so callers can test for one value.
	 */
	public static final int HOLIDAY_DATABASE_ERROR_CODE = -1;

	/**
	 * Zero-based column positions matching the CREATE statement, from ID_INDEX 0 up to
	 * MILLIS_INDEX 11. Adding or reordering columns in DATABASE_CREATE_HOLIDAYS needs the same
	 * change here.
	 */
	public static final int ID_INDEX = 0;
	public static final int TITLE_INDEX = ID_INDEX + 1;
	public static final int NOTE_INDEX = TITLE_INDEX + 1;
	public static final int DAY_INDEX = NOTE_INDEX + 1;
	public static final int MONTH_INDEX = DAY_INDEX + 1;
	public static final int YEAR_INDEX = MONTH_INDEX + 1;
	public static final int ENABLED_INDEX = YEAR_INDEX + 1;
	public static final int COUNTRY_INDEX = ENABLED_INDEX + 1;
	public static final int COUNTRY_SHORT_INDEX = COUNTRY_INDEX + 1;
	public static final int REGION_INDEX = COUNTRY_SHORT_INDEX + 1;
	public static final int CODE_INDEX = REGION_INDEX + 1;
	public static final int MILLIS_INDEX = CODE_INDEX + 1;

	/**
	 * Method used to add a holiday to the database. Returns the ID of the added
	 * holiday
	 */
	public static int addHoliday(HolidayModel holiday) {

		int lastId = -1;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_TITLE, holiday.getTitle());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_NOTE, holiday.getNote());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_DAY, holiday.getDay());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_MONTH, holiday.getMonth());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_YEAR, holiday.getYear());
		// Stored as 1 or 0; getActiveHoliday, getNextHoliday and hasAnyActiveHolidays match
		// enabled against 1.
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_ENABLED, holiday.getEnabled() ? 1 : 0);
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY, holiday.getCountry());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY_SHORT, holiday.getCountryShort());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_REGION, holiday.getRegion());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_CODE, holiday.getCode());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_DATE_MILLIS, holiday.getDateMillis());

		try {
			// insert returns the new row's _id as a long, which is narrowed to int for the return
			// value.
			lastId = (int) database.insert(HolidaysDatabase.HOLIDAYS_TABLE_NAME, null, values);
			database.close();
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error inserting into holiday database", exception);
			database.close();
			return HolidaysDatabase.HOLIDAY_DATABASE_ERROR_CODE;
		}

		return lastId;
	}

	/**
	 * Adds a list of holiday models to the database
	 */
	public static boolean addMultipleHolidays(List<HolidayModel> holidays) {
		boolean result = false;
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();

		// Do in transaction
		database.beginTransaction();

		// All inserts run inside one transaction. endTransaction in the finally block commits only
		// if setTransactionSuccessful was reached, so an SQLException part-way through rolls back
		// every earlier insert of this call. An empty list commits nothing and returns true.
		try {
			for (int i = 0; i < holidays.size(); i++) {
				HolidayModel holiday = holidays.get(i);

				ContentValues values = new ContentValues();
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_TITLE, holiday.getTitle());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_NOTE, holiday.getNote());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_DAY, holiday.getDay());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_MONTH, holiday.getMonth());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_YEAR, holiday.getYear());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_ENABLED, holiday.getEnabled() ? 1 : 0);
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY, holiday.getCountry());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY_SHORT, holiday.getCountryShort());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_REGION, holiday.getRegion());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_CODE, holiday.getCode());
				values.put(HolidaysDatabase.HOLIDAYS_COLUMN_DATE_MILLIS, holiday.getDateMillis());

				database.insert(HolidaysDatabase.HOLIDAYS_TABLE_NAME, null, values);
			}
			database.setTransactionSuccessful();
			result = true;
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error inserting multiple holidays", exception);
			result = false;
		} finally {
			database.endTransaction();
		}

		// The handle is closed only after endTransaction has finished the transaction.
		database.close();
		return result;
	}

	/**
	 * This method is used to set the enabled value of a object to be either
	 * true or false
	 */
	public static void setEnabled(HolidayModel holiday) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_ENABLED, holiday.getEnabled() ? 1 : 0);
		try {
			// Only the enabled column is rewritten, for the row whose _id equals holiday.getId().
			// An id with no row changes nothing and raises no error. Failures are logged and
			// swallowed, so the caller gets no signal.
			database.update(HolidaysDatabase.HOLIDAYS_TABLE_NAME, values, HolidaysDatabase.HOLIDAYS_COLUMN_ID
					+ '='
					+ holiday.getId(), null);
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error updating enabled setting for holiday", exception);
		} finally {
			database.close();
		}
	}

	/**
	 * This method is used to update the settings of a holiday with it's id.
	 * Return true if the operation is successful.
	 */
	public static boolean updateHoliday(HolidayModel holiday) {

		boolean result = false;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_TITLE, holiday.getTitle());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_NOTE, holiday.getNote());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_DAY, holiday.getDay());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_MONTH, holiday.getMonth());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_YEAR, holiday.getYear());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_ENABLED, holiday.getEnabled() ? 1 : 0);
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY, holiday.getCountry());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY_SHORT, holiday.getCountryShort());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_REGION, holiday.getRegion());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_CODE, holiday.getCode());
		values.put(HolidaysDatabase.HOLIDAYS_COLUMN_DATE_MILLIS, holiday.getDateMillis());

		// ex keeps the caught failure so the method can return false after the finally block has
		// closed the handle.
		SQLException ex = null;
		try {
			// Every column except _id is overwritten from the model. The count of changed rows is
			// not checked, so an id with no matching row still returns true.
			database.update(HolidaysDatabase.HOLIDAYS_TABLE_NAME, values, HolidaysDatabase.HOLIDAYS_COLUMN_ID
					+ '='
					+ holiday.getId(), null);
			result = true;
			Log.d(HolidaysDatabase.TAG, "Holiday with title " + holiday.getTitle() + " is updated");
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error updating holiday", exception);
			ex = exception;
		} finally {
			database.close();
		}

		if (ex != null) {
			return false;
		}

		return result;
	}

	/**
	 * Method used to get a holiday with it's ID
	 */
	public static Cursor getHoliday(int ID) {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();
		try {
			// ID is bound as a string argument; SQLite compares it with the INTEGER PRIMARY KEY
			// column as a number.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
					+ " WHERE _id= ?", new String[]{Integer.toString(ID)});
			// A match leaves the cursor on its only row, since _id is unique. No match closes the
			// empty cursor and returns null, and so does a query error.
			if ((cursor != null) && (cursor.getCount() != 0)) {
				cursor.moveToFirst();
				database.close();
			} else {
				if (cursor != null) cursor.close();
				database.close();
				return null;
			}
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching holiday with ID: " + ID);
			database.close();
			return null;
		}

		return cursor;
	}

	/**
	 * Method used to get a holiday (if any) with the specified date
	 */
	public static Cursor getHoliday(int day, int month, int year) {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();
		try {
			// Matches the exact day, month and year values as the writers stored them. There is no
			// ORDER BY, so if several holidays share a date, the first row SQLite yields is the
			// one positioned.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
					+ " WHERE day= ? AND month= ? AND year= ?", new String[]{Integer.toString(day),
					Integer.toString(month), Integer.toString(year)});

			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
			} else {
				// An empty result returns null instead of an empty cursor. If rawQuery throws an
				// SQLException, cursor also stays null.
				cursor = null;
			}

		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching holiday with date: " + year + "-" + month + "-" + day);
		} finally {
			database.close();
		}

		return cursor;
	}


	/**
	 * Method used to get an enabled holiday (if any) with the specified date
	 */
	public static Cursor getActiveHoliday(int day, int month, int year) {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();
		try {
			// Uses the same date match as getHoliday(day, month, year) plus enabled = '1', which
			// SQLite compares with the integer column as a number. A date with only disabled
			// holidays therefore gives null.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
					+ " WHERE day= ? AND month= ? AND year= ? AND enabled= ?", new String[]{Integer.toString(day),
					Integer.toString(month), Integer.toString(year), "1"});

			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
			} else {
				if (cursor != null) cursor.close();
				cursor = null;
			}

		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching holiday with date: " + year + "-" + month + "-" + day);
		} finally {
			database.close();
		}

		return cursor;
	}

	/**
	 * Method used to get next holiday
	 */
	public static Cursor getNextHoliday() {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();

		try {
			// Picks enabled holidays whose date_millis is later than the current time and returns
			// the earliest by year, then month, then day. For example, year Y month 12 day 25
			// comes before year Y+1 month 1 day 1, because year sorts first. LIMIT 1 means at most
			// one row comes back.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
							+ " WHERE enabled= 1 AND date_millis > ? ORDER BY year ASC, month ASC, day ASC LIMIT 1",
					new String[]{
							String.valueOf(System.currentTimeMillis())});
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor = null;
				}
			}
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching all holiday", exception);
		} finally {
			database.close();
		}

		return cursor;
	}

	/**
	 * Method used to get all the holidays in the database
	 */
	public static Cursor getAllHolidays() {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();

		try {
			// Returns every row, earliest date first by year, then month, then day. An empty table
			// gives null rather than an empty cursor.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
					+ " ORDER BY year ASC, month ASC, day ASC", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor = null;
				}
			}
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching all holiday");
		} finally {
			database.close();
		}

		return cursor;
	}

	/**
	 * Method used to get only a unique list of all regions used
	 */
	public static Cursor getAllRegions() {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();

		try {
			// GROUP BY code yields one row per distinct code, and SQLite fills the other columns
			// of SELECT * from one row of each group. Country and region therefore reflect one
			// holiday of that code, and the rows are then sorted by country. Rows with a null code
			// form a single group.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
							+ " GROUP BY " + HolidaysDatabase.HOLIDAYS_COLUMN_CODE + " ORDER BY "
							+ HolidaysDatabase.HOLIDAYS_COLUMN_COUNTRY,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor = null;
				}
			}
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching all regions");
		} finally {
			database.close();
		}

		return cursor;
	}

	/**
	 * Method used to get all dates for a specific region
	 */
	public static Cursor getDatesForRegion(String region) {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();

		try {
			// The region argument is compared with the code column, not the region column. That is
			// the same key getAllRegions groups on and deleteRegion deletes by. Results are
			// ordered by date.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
							+ " WHERE " + HolidaysDatabase.HOLIDAYS_COLUMN_CODE + "= ?" +
							" ORDER BY " + HolidaysDatabase.HOLIDAYS_COLUMN_YEAR + " ASC, "
							+ HolidaysDatabase.HOLIDAYS_COLUMN_MONTH + " ASC, "
							+ HolidaysDatabase.HOLIDAYS_COLUMN_DAY + " ASC",
					new String[]{region});
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor = null;
				}
			}
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching all dates for region: " + region);
		} finally {
			database.close();
		}

		return cursor;
	}

	/**
	 * Method to check if a combination of the region code and title exists already
	 */
	public static Cursor getHolidayFromNameAndRegion(HolidayModel holiday) {
		Cursor cursor = null;

		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();

		try {
			// A non-null result means a row with the same code and title already exists. The date
			// is not part of the match, so the same title in another year still counts.
			cursor = database.rawQuery("SELECT * FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME +
							" WHERE " + HolidaysDatabase.HOLIDAYS_COLUMN_CODE + " = ? AND " +
							HolidaysDatabase.HOLIDAYS_COLUMN_TITLE + " = ?",
					new String[]{holiday.getCode(), holiday.getTitle()});
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor = null;
				}
			}
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error fetching all dates for region and date", exception);
		} finally {
			database.close();
		}

		return cursor;
	}

	/**
	 * Method used to check if there are any active holidays at all
	 */
	public static boolean hasAnyActiveHolidays() {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getReadableDatabase();

		try {
			// Only _id is fetched, since the answer needs just whether any enabled row exists. The
			// cursor is closed once counted, and an SQLException is logged and reported as false.
			Cursor cursor = database.rawQuery("SELECT _id FROM " + HolidaysDatabase.HOLIDAYS_TABLE_NAME
					+ " WHERE enabled=1", null);
			boolean result = false;
			if ((cursor != null) && (cursor.getCount() > 0)) {
				result = true;

			}
			database.close();
			if (cursor != null) {
				cursor.close();
			}
			return result;

		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error looking for active holidays", exception);
			return false;
		}

	}

	/**
	 * Method used to delete a holiday
	 */
	public static boolean deleteHoliday(HolidayModel holiday) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		// Delete holiday with the id of the parameter

		String[] idStringArray = new String[]{String.valueOf(holiday.getId())};
		try {
			// Deletes by _id bound as text. Returns true whenever no SQLException occurs, even if
			// no row had that id.
			database.delete(HolidaysDatabase.HOLIDAYS_TABLE_NAME, HolidaysDatabase.HOLIDAYS_COLUMN_ID
					+ " = ? ", idStringArray);
			database.close();
			Log.d(HolidaysDatabase.TAG, "Holiday with ID " + holiday.getId() + " deleted");
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error deleting holiday");
			database.close();
			return false;
		}

		return true;

	}

	/**
	 * Method used to delete a region
	 */
	public static boolean deleteRegion(String region) {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		// Delete holidays with the code of the parameter

		String[] codeStringArray = new String[]{region};
		try {
			// Removes every holiday whose code equals region, the same key getDatesForRegion
			// reads. Zero matches still returns true.
			database.delete(HolidaysDatabase.HOLIDAYS_TABLE_NAME, HolidaysDatabase.HOLIDAYS_COLUMN_CODE
					+ " = ? ", codeStringArray);
			database.close();
			Log.d(HolidaysDatabase.TAG, "Holidays with code " + region + " deleted");
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error deleting holiday");
			database.close();
			return false;
		}
		return true;
	}

	/**
	 * Removes all holidays from the database
	 */
	public static boolean deleteAll() {
		SQLiteDatabase database = DataModel.getDataModel().getDatabase()
				.getWritableDatabase();
		try {
			// A null where clause deletes all rows but keeps the table and its schema, unlike
			// LogDatabase.deleteAllLogs, which drops and recreates its table.
			database.delete(HolidaysDatabase.HOLIDAYS_TABLE_NAME, null, null);
			database.close();
			Log.d(HolidaysDatabase.TAG, "All holidays deleted");
		} catch (SQLException exception) {
			Log.e(HolidaysDatabase.TAG, "Error deleting all holidays");
			database.close();
			return false;
		}
		return true;

	}


}
