package se.evnotor.jp.alarmclock.data.holidays;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.IdsAndRequestCodes;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.HolidaysDatabase;
import se.evnotor.jp.alarmclock.receivers.NotificationReceiver;
import se.evnotor.jp.alarmclock.services.workers.HolidayScheduler;

public class HolidayModel
{
    public static final String TAG = HolidayModel.class.getCanonicalName();

    public static final String HOLIDAY_API_ACTION_GET_REGIONS = "getSupportedCountries";
    public static final String HOLIDAY_API_ACTION_GET_YEAR_DATES = "getHolidaysForYear";
    public static final String HOLIDAY_API_ACTION_GET_DATE_RANGE = "getHolidaysForDateRange";


    /**
     * This holds a string resource id, not the text itself.
     */
    public static final int HOLIDAY_DATE_USER_DEFINED_COUNTRY = R.string.custom_made;
    public static final String HOLIDAY_DATE_USER_DEFINED_CODE = "holiday_user";

    /**
     * The values of this class
     */
    private int     mId = 0;
    private String  mTitle;
    private String  mNote = null;
    private int     mDay = 0;
    private int     mMonth = 0;
    private int     mYear = 0;
    private boolean mEnabled = true;
    private String  mCountry;
    private String  mCountryShort;
    private String  mRegion;
    private String  mCode;
    /**
     * Set to 0 for region entries and 1 for holiday date entries.
     */
    private int     mType;
    private long    mDateMillis;

    Context mContext;

    public HolidayModel(Context context)
    {
        mContext = context;
    }

    /**
     * Gets an instance of this class
     * @param context   The context to use
     * @return          The new instance
     */
    public static HolidayModel getInstance(Context context)
    {
        return new HolidayModel(context);
    }

    /**
     * Gets an instance of this class, with supplied values from the database
     * @param context   The context to use
     * @param id        The holiday id to get
     * @return          The new instance
     */
    public static HolidayModel getInstance(Context context, int id)
    {
        Cursor cursor = HolidaysDatabase.getHoliday(id);
        if (cursor == null)
        {
            return null;
        }

        return setCursorValues(context, cursor);
    }

    /**
     * Gets an instance of this class, with supplied values from the database
     * @param context The context to use
     * @return        The new instance
     */
    public static HolidayModel getInstance(Context context, String country)
    {
        Cursor cursor = HolidaysDatabase.getDatesForRegion(country);
        if (cursor == null)
        {
            return null;
        }

        return setCursorValues(context, cursor);
    }

    /**
     * Gets an instance of this class, with supplied values from the database
     * @param context The context to use
     * @return        The new instance
     */
    public static HolidayModel getInstance(Context context, Cursor cursor)
    {
        return setCursorValues(context, cursor);
    }


    /**
     * Sets the cursor values to the model
     *
     * @param cursor        The cursor from the database
     * @param context       The context to use
     * @return      The instance
     */
    public static HolidayModel setCursorValues(Context context, Cursor cursor)
    {
        HolidayModel holidayDate = new HolidayModel(context);
        holidayDate.setValues(cursor.getInt(HolidaysDatabase.ID_INDEX),
                cursor.getString(HolidaysDatabase.TITLE_INDEX), cursor.getString(HolidaysDatabase.NOTE_INDEX),
                cursor.getInt(HolidaysDatabase.DAY_INDEX), cursor.getInt(HolidaysDatabase.MONTH_INDEX),
                cursor.getInt(HolidaysDatabase.YEAR_INDEX), cursor.getInt(HolidaysDatabase.ENABLED_INDEX) == 1,
                cursor.getString(HolidaysDatabase.COUNTRY_INDEX), cursor.getString(HolidaysDatabase.COUNTRY_SHORT_INDEX),
                cursor.getString(HolidaysDatabase.REGION_INDEX), cursor.getString(HolidaysDatabase.CODE_INDEX), 1,
                cursor.getLong(HolidaysDatabase.MILLIS_INDEX));

        return holidayDate;
    }

    /**
     * Sets the values of this class
     * @param id
     * @param title
     * @param note
     * @param day
     * @param month
     * @param year
     * @param enabled
     * @param country
     * @param countryCode
     * @param region
     * @param code
     * @param type
     * @param dateMillis
     */
    public void setValues(int id, String title, String note, int day, int month, int year, boolean enabled, String country,
                          String countryCode, String region, String code, int type, long dateMillis)
    {
        mId = id;
        mTitle = title;
        mNote = note;
        mDay = day;
        mMonth = month;
        mYear = year;
        mEnabled = enabled;
        mCountry = country;
        mCountryShort = countryCode;
        mRegion = region;
        mCode = code;
        mType = type;
        mDateMillis = dateMillis;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setNote(String note)
    {
        mNote = note;
    }

    public String getNote()
    {
        return mNote;
    }

    public void setDay(int day)
    {
        mDay = day;
    }

    public int getDay()
    {
        return mDay;
    }

    public void setMonth(int month)
    {
        mMonth = month;
    }

    public int getMonth()
    {
        return mMonth;
    }

    public void setYear(int year)
    {
        mYear = year;
    }

    public int getYear()
    {
        return mYear;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public boolean getEnabled()
    {
        return mEnabled;
    }

    public void setCountry(String country)
    {
        mCountry = country;
    }

    public String getCountry()
    {
        return mCountry;
    }

    /**
     * Sets the country code
     * @param country       The country code, short format. Ex: "us"
     */
    public void setCountryShort(String country)
    {
        mCountryShort = country;
    }

    /**
     * Gets the country code
     * @return              The country code in a two letter format
     */
    public String getCountryShort()
    {
        return mCountryShort;
    }

    public void setRegion(String region)
    {
        mRegion = region;
    }

    public String getRegion()
    {
        return mRegion;
    }

    /**
     * Sets the country code, such as US-CA
     * @param code      The code, in code-region format
     */
    public void setCode(String code)
    {
        mCode = code;
    }

    /**
     * Returns the country region format, such as US-CA
     * @return          The code, in code-region format
     */
    public String getCode()
    {
        // The code is derived once and cached. Country code "us" and region "ca" give "us-ca".
        if (mCode == null)
        {
            mCode = getCountryShort() + "-" + mRegion;
        }

        return mCode;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public int getType()
    {
        return mType;
    }

    public void setDateMillis(long dateMillis)
    {
        mDateMillis = dateMillis;
    }

    public long getDateMillis()
    {
        return mDateMillis;
    }

    /**
     * Gets the date in a yyyy-mm-dd format
     *
     * @return  The date
     */
    public String getFormattedDate()
    {
        return getYear() + "-" + String.format(Locale.getDefault(), "%02d", getMonth()) + "-" +
                String.format(Locale.getDefault(), "%02d", getDay());
    }

    /**
     * Stored months are 1-based and Calendar months are 0-based, so month 1 maps to
     * Calendar.JANUARY (0). The time of day stays at the current clock time.
     */
    public Calendar getCalendarInstance()
    {
        Calendar calendar = Calendar.getInstance();
        Log.d(TAG, "Month: " + getMonth());
        calendar.set(Calendar.YEAR, getYear());
        calendar.set(Calendar.MONTH, getMonth()-1);
        calendar.set(Calendar.DAY_OF_MONTH, getDay());
        return calendar;
    }

    /**
     * Checks if the supplied date is a holiday
     * @param year  The year, in yyyy format
     * @param month The month, in M or MM format
     * @param day   The day, in day format
     * @return      True if date is a holiday, otherwise false
     */
    public static boolean isDateHoliday(int year, int month, int day)
    {
        Cursor cursor = HolidaysDatabase.getActiveHoliday(day, month, year);

        if (cursor == null) return false;
        cursor.close();
        return true;
    }

    /**
     * Checks if the any day from the supplied unix time is a holiday
     * @param unixTime      The time in unix time
     * @return              True if date is a holiday, otherwise false
     */
    public static boolean isDateHoliday(long unixTime)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime);

        return isDateHoliday(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Gets all available regions from the database
     * @param context       Context to use
     * @return              A list with all regions
     */
    public static List<HolidayModel> getAllRegions(Context context)
    {
        List<HolidayModel> listIsoCode = new ArrayList<>();

        Cursor c = HolidaysDatabase.getAllRegions();
        if (c == null)
        {
            return null;
        }
        c.moveToFirst();
        while (!c.isAfterLast())
        {
            HolidayModel model = HolidayModel.getInstance(context, c);
            // Region type
            model.setType(0);
            listIsoCode.add(model);
            c.moveToNext();
        }

        return listIsoCode;
    }

    /**
     * Gets all holidays from the database
     * @param context       Context to use
     * @return              A list with all holidays
     */
    public static List<HolidayModel> getAllHolidays(Context context)
    {
        List<HolidayModel> listIsoCode = new ArrayList<>();

        Cursor c = HolidaysDatabase.getAllHolidays();
        if (c == null)
        {
            return null;
        }

        c.moveToFirst();
        while (!c.isAfterLast())
        {
            HolidayModel model = HolidayModel.getInstance(context, c);
            listIsoCode.add(model);
            c.moveToNext();
        }

        return listIsoCode;
    }

    /**
     * Gets all available holidays from the database
     * @param context       Context to use
     * @param iso           The country iso to get, in two letter format
     * @return              A list with all holidays for the region
     */
    public static List<HolidayModel> getHolidaysForRegion(Context context, String iso)
    {
        List<HolidayModel> listHolidayModels = new ArrayList<>();

        // Get all dates for the region
        Cursor cursor = HolidaysDatabase.getDatesForRegion(iso);
        if (cursor == null)
        {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            HolidayModel model = HolidayModel.getInstance(context, cursor);
            // Date type
            model.setType(1);
            listHolidayModels.add(model);
            cursor.moveToNext();
        }

        return listHolidayModels;
    }

    /**
     * Gets the active holidays on the supplied date in unix time
     * @param context       Context to use
     * @param unixTimestamp The timestamp in unix time in milliseconds
     * @return              A list with the holidays, or null if there are none
     */
    public static List<HolidayModel> getHolidayForDate(Context context, long unixTimestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTimestamp);

        Cursor cursor = HolidaysDatabase.getActiveHoliday(calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        if (cursor == null)
        {
            return null;
        }

        List<HolidayModel> listHolidayModels = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            HolidayModel model = HolidayModel.getInstance(context, cursor);
            // Date type
            model.setType(1);
            listHolidayModels.add(model);
            cursor.moveToNext();
        }

        return listHolidayModels;
    }

    /**
     * Checks if there exists any active and valid holidays
     * @return      True if any exist, otherwise false
     */
    public static boolean hasAnyActiveHolidays()
    {
        return HolidaysDatabase.hasAnyActiveHolidays();
    }

    /**
     * Gets the next active and valid holiday that will occur
     * @param context       Context to use
     * @return              The date
     */
    public static HolidayModel getNextHoliday(Context context)
    {
        Cursor cursor = HolidaysDatabase.getNextHoliday();

        if (cursor == null)
        {
            return null;
        }

        return HolidayModel.getInstance(context, cursor);
    }

    /**
     * Gets the stored holiday matching the name and region of the supplied model
     * @param model
     * @return      The holiday if found, otherwise null
     */
    public static HolidayModel getHolidayFromNameAndRegion(HolidayModel model, Context context)
    {
        Cursor cursor = HolidaysDatabase.getHolidayFromNameAndRegion(model);

        if (cursor == null)
        {
            return null;
        }

        return HolidayModel.getInstance(context, cursor);
    }

    /**
     * Add supplied holiday model to the database
     *
     * @param model     The model to add
     * @return          True if added successfully, otherwise false
     */
    public static boolean addHoliday(HolidayModel model)
    {
        return HolidaysDatabase.addHoliday(model) != HolidaysDatabase.HOLIDAY_DATABASE_ERROR_CODE;
    }

    /**
     * Deletes the supplied model from the database
     *
     * @param model     The model to delete
     * @return          True if deleted successfully, otherwise false
     */
    public static boolean deleteHoliday(HolidayModel model)
    {
        return HolidaysDatabase.deleteHoliday(model);
    }

    /**
     * Deletes all dates connected to the supplied region
     * @param region    The region to delete
     * @return          True if delete without error, otherwise false
     */
    public static boolean deleteRegion(String region)
    {
        return HolidaysDatabase.deleteRegion(region);
    }

    /**
     * Deletes all database
     *
     * @return      True if database is empty
     */
    public static boolean deleteAll()
    {
        return HolidaysDatabase.deleteAll();
    }

    /**
     * Syncs all regions in the database
     */
    public static void syncAllRegions()
    {
        HolidayScheduler scheduler = HolidayScheduler.getInstance();

        scheduler.rescheduleSync();
    }

    /**
     * Updates the supplied model from the database
     * @param model         The model to update
     * @return              True if updated successfully, otherwise false
     */
    public static boolean updateHoliday(HolidayModel model)
    {
        return HolidaysDatabase.updateHoliday(model);
    }

    /** Notification stuff */
    public static final String HOLIDAY_NOTIFICATION_BROADCAST_ACTION = "se.evnotor.jp.alarmclock.HOLIDAY_NOTIFICATION_BROADCAST";
    public static final String HOLIDAY_NOTIFICATION_BROADCAST_MILLIS_EXTRA = "holiday_notification_broadcast_millis_extra";

    /**
     * Checks if the heads up holiday notification is enabled
     *
     * @return      True if enabled, otherwise false
     */
    public static boolean showHolidayNotificationActive()
    {
        return DataModel.getDataModel().getPreferences().getBoolean("show_holiday_alarm_notification", true);
    }

    public static Intent createHolidayNotificationIntent(long alarmTimeMillis)
    {
        Intent broadcastIntent = new Intent(DataModel.getDataModel().getContext(), NotificationReceiver.class);
        broadcastIntent.setAction(HolidayModel.HOLIDAY_NOTIFICATION_BROADCAST_ACTION);
        broadcastIntent.putExtra(HolidayModel.HOLIDAY_NOTIFICATION_BROADCAST_MILLIS_EXTRA, alarmTimeMillis);
        return broadcastIntent;
    }

    /**
     * Schedules a notification 12 hours before the alarm time
     * @param alarmTimeMillis
     */
    public static void scheduleHolidayNotification(long alarmTimeMillis)
    {
        AlarmManager alarmManager = (AlarmManager) DataModel.getDataModel().getContext()
                .getSystemService(Context.ALARM_SERVICE);
        // The request code and the intent's action and component must match those in
        // cancelScheduledNotification, or that method will not find this alarm.
        // FLAG_UPDATE_CURRENT replaces the stored extra, so the latest alarm time is the one
        // delivered.
        PendingIntent pendingBroadcast = PendingIntent.getBroadcast(DataModel.getDataModel().getContext(),
                IdsAndRequestCodes.HOLIDAY_NOTIFICATION_BROADCAST_ID, HolidayModel.createHolidayNotificationIntent(alarmTimeMillis),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // With the setting off or no active alarm, any pending heads-up is cancelled so an old one
        // cannot fire.
        if (!showHolidayNotificationActive() ||
                AlarmDatabase.getNextActiveAlarm() == null)
        {
            alarmManager.cancel(pendingBroadcast);
            return;
        }

        Calendar skippedAlarmCalendar = Calendar.getInstance();
        skippedAlarmCalendar.setTimeInMillis(alarmTimeMillis);
        Log.d(TAG, "Skipped alarm millis: " + skippedAlarmCalendar.getTimeInMillis());

        // When the alarm is less than 12 hours away (12 * 60 * 60 * 1000 = 43,200,000 ms), the
        // heads-up time has already passed. If that day is a holiday, the notification is shown at
        // once instead of being scheduled.
        if (skippedAlarmCalendar.getTimeInMillis() < System.currentTimeMillis() + (12 * 60 * 60 * 1000) &&
        isDateHoliday(skippedAlarmCalendar.getTimeInMillis()))
        {
            showHolidayNotification(skippedAlarmCalendar.getTimeInMillis());
            return;
        }

        Log.d(TAG, "Is active: " + showHolidayNotificationActive() + ". Millis: " + alarmTimeMillis);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Only tomorrow is checked. The calendar was set to today's 00:00:00 and is now moved one
        // day ahead.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        if(!isDateHoliday(calendar.getTimeInMillis()))
        {
            alarmManager.cancel(pendingBroadcast);
            return;
        }

        // A holiday
        long startOfDay = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        long endOfDay = calendar.getTimeInMillis();

        Log.d(TAG, "Start of day: " + startOfDay);
        Log.d(TAG, "Alarm time: " + alarmTimeMillis);
        Log.d(TAG, "End of day: " + endOfDay);

        // The heads-up is scheduled only if the alarm falls inside tomorrow, between 00:00:00 and
        // 23:59:59.
        if (startOfDay <= alarmTimeMillis && endOfDay >= alarmTimeMillis)
        {
            // The heads-up fires 12 hours before the alarm, so an alarm at 07:00 tomorrow gives a
            // notification at 19:00 today. AlarmManager.RTC does not wake the device, so delivery
            // may wait until the device is awake.
            long millis = alarmTimeMillis - (12 * 60 * 60 * 1000);
            Log.i(TAG, "Holiday heads-up notification scheduled to " + millis);
            alarmManager.setExact(AlarmManager.RTC, millis, pendingBroadcast);
            return;
        }

        alarmManager.cancel(pendingBroadcast);
    }

    public static void showHolidayNotification(long alarmTimeMillis)
    {
        final String CHANNEL_ID = "holiday_alarm_notification";

        // Check that user has not already received a notification today
        if (DateFormat.isDatesSameDay(System.currentTimeMillis(), DataModel.getDataModel().getPreferences().
                getLong("holiday_last_notification_pref", 0)))
        {
            Log.d(TAG, "Notification already sent today");
            return;
        }

        Log.d(TAG, "Create notification. " + alarmTimeMillis);
        Context context = DataModel.getDataModel().getContext();

        List<HolidayModel> listModels = getHolidayForDate(context, alarmTimeMillis);
        if (listModels == null)
        {
            return;
        }

        // Notification channels exist only from Android O. The channel is high importance but has
        // no sound or vibration.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            CharSequence name = context.getString(R.string.holiday_alarm_notification_channel_name);
            String description = context.getString(R.string.holiday_alarm_notification_channel_description);

            NotificationChannel mChannel;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        StringBuilder holidayTitle = new StringBuilder();
        // Titles are joined into one phrase: one title gives "A", two give "A and B", three give
        // "A, B and C", using the localized word for "and".
        for (int i = 0; i < listModels.size(); i++)
        {
            if(i == listModels.size() - 1 && i > 0)
            {
                holidayTitle.append(" ");
                holidayTitle.append(context.getString(R.string.and));
                holidayTitle.append(" ");
            }
            else if(i > 0)
            {
                holidayTitle.append(", ");
            }

            holidayTitle.append(listModels.get(i).getTitle());
        }

        String mNotificationText = context.getResources().getString(R.string.holiday_alarm_notification_description,
                holidayTitle.toString());

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(context.getString(R.string.holiday_alarm_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mNotificationText))
                .setPriority(NotificationCompat.PRIORITY_LOW);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The id is fixed, so each new notification replaces the one shown before.
        notificationManager.notify(IdsAndRequestCodes.HOLIDAY_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Cancels a scheduled notification
     *
     */
    public static void cancelScheduledNotification()
    {
        Context context = DataModel.getDataModel().getContext();
        Intent broadcastIntent = HolidayModel.createHolidayNotificationIntent(0);
        // The extra here is 0, but PendingIntent matching ignores extras. Because the request code,
        // the action and the component are the same, this matches the intent from
        // scheduleHolidayNotification. FLAG_CANCEL_CURRENT also invalidates that existing
        // PendingIntent.
        PendingIntent pendingBroadcast = PendingIntent.getBroadcast(context,
                IdsAndRequestCodes.HOLIDAY_NOTIFICATION_BROADCAST_ID, broadcastIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
        {
            alarmManager.cancel(pendingBroadcast);
        }
    }

    /**
     * API stuff
     */

    /**
     * Gets the holidays API url
     * @param action    The action to set
     * @return          The url
     */
    public static String getHolidaysUrlString(String action)
    {
        return getHolidaysUrlString(action, null);
    }

    /**
     * Gets the holidays API url
     * @param action    The action to set
     * @param params    A list of parameters
     * @return          The url
     */
    public static String getHolidaysUrlString(String action, ArrayMap<String, String> params)
    {
        // Keys and values are appended without URL encoding, so callers must pass values that are
        // already URL-safe.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(DataModel.getDataModel().getPreferences().getHolidaysApiUrl());
        stringBuilder.append("?action=");
        stringBuilder.append(action);

        if(params != null)
        {
            // Iterate all parameters
            for(int index = 0; index < params.size(); index++)
            {
                stringBuilder.append("&");
                stringBuilder.append(params.keyAt(index));
                stringBuilder.append("=");
                stringBuilder.append(params.valueAt(index));
            }
        }

        return stringBuilder.toString();
    }

    public static List<HolidayModel> createModelListFromJson(JSONArray array, HolidayModel currentModel)
    {
        try {
            // Any JSONException discards the whole list, including entries already parsed, and
            // null is returned.
            return createModelListFromJson(array, currentModel.getCountry(),
                    currentModel.getCountryShort(), currentModel.getRegion(), currentModel.getCode());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Every model gets the same country, short code, region and code, is enabled, and is of type
     * 1, the date type.
     */
    public static List<HolidayModel> createModelListFromJson(JSONArray array,
            String country, String countryShort, String region, String code) throws JSONException
    {
        Context context = DataModel.getDataModel().getContext();

        List<HolidayModel> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++)
        {
            JSONObject holiday = array.getJSONObject(i);
            // School holidays and "other_day" entries are not stored.
            if (holiday.getString("holidayType").equals("school_holiday") ||
                    holiday.getString("holidayType").equals("other_day")) {
               continue;
            }

            HolidayModel model = new HolidayModel(context);

            model.setCountry(country);
            model.setCountryShort(countryShort);
            model.setRegion(region);
            model.setCode(code);
            model.setEnabled(true);
            // Date type
            model.setType(1);

            JSONObject date = holiday.getJSONObject("date");

            // Set day field
            String dayString = ("00" + date.getString("day")).substring(date.getString("day").length());
            String monthString = ("00" + date.getString("month")).substring(date.getString("month").length());
            String yearString = date.getString("year");
            Calendar calendar;

            // Date millis is local midnight of the holiday's date. The milliseconds field keeps
            // whatever the current time had.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(yearString));
            calendar.set(Calendar.MONTH, Integer.parseInt(monthString) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayString));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            model.setDay(Integer.parseInt(dayString));
            model.setMonth(Integer.parseInt(monthString));
            model.setYear(Integer.parseInt(yearString));
            model.setDateMillis(calendar.getTimeInMillis());

            String title;
            JSONArray nameArray = holiday.getJSONArray("name");
            // With several names, the English one is used, and the title stays null if there is
            // none. With exactly one name, it is used whatever its language. An empty array throws
            // JSONException.
            if (nameArray.length() > 1)
            {
                title = null;
                for (int y = 0; y < nameArray.length(); y++)
                {
                    JSONObject name = nameArray.getJSONObject(y);
                    if (name.getString("lang").equals("en"))
                    {
                        title = name.getString("text");
                        break;
                    }
                }
            }
            else
            {
                title = nameArray.getJSONObject(0).getString("text");
            }
            model.setTitle(title);

            // Get date note, if any
            String note = null;
            // The note is set on the model only when an English note exists. Notes in other
            // languages are read but not kept.
            if (holiday.has("note"))
            {
                JSONArray jsonNoteArray = holiday.getJSONArray("note");
                for (int noteIndex = 0; noteIndex < jsonNoteArray.length(); noteIndex++)
                {
                    note = jsonNoteArray.getJSONObject(noteIndex).getString("text");
                    if (jsonNoteArray.getJSONObject(noteIndex).getString("lang").equals("en"))
                    {
                        model.setNote(note);
                        Log.d(TAG, "Note: " + note);
                        break;
                    }
                }
            }

            // Get date end date, if any
            if (holiday.has("dateTo"))
            {
                JSONObject dateTo = holiday.getJSONObject("dateTo");

                String dayTo = dateTo.getString("day");
                String monthTo = dateTo.getString("month");
                String yearTo = dateTo.getString("year");

                Log.d(TAG, "To Date: " + dayTo + "-" + monthTo + "-" + yearTo);
            }

            list.add(model);
        }

        return list;
    }

    // Cloud syncing stuff
    static public boolean backgroundSyncEnabled()
    {
        return DataModel.getDataModel().getPreferences().getBoolean("holiday_sync_enabled_preference", true);
    }

    static public void enableSync(boolean syncEnabled)
    {
        DataModel.getDataModel().getPreferences().setBoolean("holiday_sync_enabled_preference", syncEnabled);
    }

    /**
     * Returns the time of last sync
     * @return      The time in unix timestamp
     */
    public static long lastSync()
    {
        return DataModel.getDataModel().getPreferences().getLong("holiday_last_sync_pref", 0);
    }

    /**
     * Sets the time of last sync to the preferences
     * @param millis    The time in unix timestamp
     */
    public static void setLastSync(long millis)
    {
        DataModel.getDataModel().getPreferences().setLong("holiday_last_sync_pref", millis);
    }

    /**
     * Checks if it is time to sync
     * @return          True if it's time, otherwise false
     */
    public static boolean timeForSync()
    {
        long lastSync = lastSync();
        // 1000*60*60*24*7 = 604,800,000 ms, one week, which still fits in an int. With no sync
        // recorded, lastSync is 0 and a sync is due at once.
        long nextSync = lastSync + (1000*60*60*24*7);

        Log.d(TAG, "Last sync: " + lastSync + ". \n Next sync: " + nextSync + ". \n Now: "
                + System.currentTimeMillis());

        return System.currentTimeMillis() > nextSync;
    }

    /**
     * Schedules a syncing, if active
     */
    public static void scheduleSync()
    {
        // The regions are loaded before the time and setting checks, so this database query runs
        // on every call.
        List<HolidayModel> listRegions = HolidayModel.getAllRegions(DataModel.getDataModel().getContext());

        if (timeForSync() && backgroundSyncEnabled() && listRegions != null)
        {
            // If the only region is the custom one, cancel
            if (listRegions.size() == 1 &&
                    listRegions.get(0) != null &&
                    listRegions.get(0).getCountry() != null &&
                    listRegions.get(0).getCountry().equals("Custom"))
            {
                return;
            }

            HolidayScheduler scheduler = HolidayScheduler.getInstance();
            scheduler.scheduleHolidaySync();
        }
    }

    /**
     * Adds new holidays from the supplied list, and updates stored holidays that have passed
     * @param list      The list of holidaymodels
     * @return          True if no errors, otherwise false
     */
    public static boolean updateSyncedHolidayDates(List<HolidayModel> list)
    {
        // A null list is treated as success because there is nothing to apply.
        if (list == null)
        {
            return true;
        }

        Log.d(TAG, "Size: " + list.size());
        boolean updateError = false;
        for (int i = 0; i < list.size(); i++)
        {
            HolidayModel model = list.get(i);
            Log.d(TAG, "Title: " + model.getTitle());

            // Each incoming holiday is matched to a stored one by name and region.
            HolidayModel currentModel = HolidayModel.getHolidayFromNameAndRegion(model,
                    DataModel.getDataModel().getContext());
            // If this is a new holiday, add it
            if (currentModel == null)
            {
                Log.d(TAG, "No matches, adding holiday to database");
                // A failed insert stops the loop. Later items are neither added nor updated.
                if (!addHoliday(model))
                {
                    updateError = true;
                    break;
                }
            }
            else
            {
                Log.d(TAG, "Date millis: " + currentModel.getDateMillis());

                // If the stored date has passed and this is not today's holiday
                if (currentModel.getDateMillis() <= System.currentTimeMillis() && !DateFormat.isDatesSameDay(model.getDateMillis(), System.currentTimeMillis()))
                {
                    Log.d(TAG, "Title: " + model.getTitle() + ". Millis: " + model.getDateMillis());
                    // The stored id is copied so the update overwrites the existing row instead of
                    // creating a new one.
                    model.setId(currentModel.getId());
                    // A failed update is recorded, but the loop keeps going with the remaining
                    // items.
                    if (!HolidayModel.updateHoliday(model))
                    {
                        updateError = true;
                    }
                }
                else
                {
                    Log.d(TAG, "This day is in the future");
                }
            }
        }

        return !updateError;
    };
}
