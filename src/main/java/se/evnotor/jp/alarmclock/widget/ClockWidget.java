/*
 * Home-screen widget that shows the next system alarm-clock time and today's date, and opens
 * AlarmsActivity2 when tapped. For each widget id, onUpdate first pushes the bare layout through
 * updateAppWidget, then updateInfos builds a second RemoteViews with the texts and click handler
 * and pushes that. The static views field is written only by updateAppWidget; updateInfos works on
 * its own local copy.
 */
package se.evnotor.jp.alarmclock.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

/**
 * Implementation of App Widget functionality.
 */
public class ClockWidget extends AppWidgetProvider {
    private final static String TAG = ClockWidget.class.getName();
    private static RemoteViews views;

    /**
     * Pushes the layout with no texts or click handler set, and keeps it in the shared static
     * views field.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.d(TAG, "Updating widget");
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            updateInfos(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Each call builds a complete RemoteViews, so its push at the end replaces what
     * updateAppWidget set for this id.
     */
    private static void updateInfos(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE HH:mm", Locale.getDefault());
        long nextAlarm = nextAlarm(context);
        Log.d(TAG, "Update widget: "+ sdf.format(Long.valueOf(nextAlarm(context))));
        // A result of 0 from nextAlarm means no alarm is known, so the text is cleared.
        if (nextAlarm == 0)
            views.setTextViewText(R.id.widgetAlarmTxt, "");
        else{
            String alarmStr = sdf.format(Long.valueOf(nextAlarm(context)));
            // Upper-cases the first letter, since some locales give lower-case day abbreviations.
            alarmStr = alarmStr.substring(0, 1).toUpperCase() + alarmStr.substring(1);

            views.setTextViewText(R.id.widgetAlarmTxt, alarmStr);
        }
        Log.d(TAG, "This date: "+ thisDate());
        views.setTextViewText(R.id.widgetDateTxt, thisDate());

        Intent intent = new Intent(context, AlarmsActivity2.class);
        // Request code 0 gives every widget instance the same PendingIntent. An explicit
        // mutability flag is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns the trigger time in epoch milliseconds, or 0 when there is no alarm service or no
     * scheduled alarm clock.
     */
    private static long nextAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return 0;

        if (alarmManager.getNextAlarmClock() == null)
            return 0;
        try{
            // getNextAlarmClock is queried a second time here, so a null at this point is caught
            // and mapped to 0.
            return alarmManager.getNextAlarmClock().getTriggerTime();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds "day-of-week day month" text. For example, a locale giving "mån 5" and "jan." yields
     * "Mån 5 Jan".
     */
    private static String thisDate(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d",Locale.getDefault());
        SimpleDateFormat sdfm = new SimpleDateFormat("MMM",Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        long updateTime = cal.getTimeInMillis();

        String weekDSt = sdf.format(updateTime);
        weekDSt = weekDSt.substring(0, 1).toUpperCase() + weekDSt.substring(1);

        String monP = sdfm.format(updateTime);

        monP = monP.substring(0, 1).toUpperCase() + monP.substring(1);
        // Strips the abbreviation dot that some locales append to short month names.
        monP = monP.replace(".", "");
        return weekDSt + " " + monP;
    }
}
