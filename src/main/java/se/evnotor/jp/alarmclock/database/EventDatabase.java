/*
 * Declares the table and column names of an events table as private string constants.
 */
package se.evnotor.jp.alarmclock.database;

public class EventDatabase {

    private static final String EVENTS_TABLE_NAME = "events";
    private static final String EVENTS_ID = "_id";
    private static final String EVENTS_ALARM_ID = "alarm_id";
    private static final String EVENTS_TYPE = "type";
}
