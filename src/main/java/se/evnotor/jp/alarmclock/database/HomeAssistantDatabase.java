/*
 * Defines only the schema of a "home_assistant" table, whose rows tie a domain, service and data
 * text to an alarm through alarm_id. It has no methods that read or write that table.
 */
package se.evnotor.jp.alarmclock.database;

public class HomeAssistantDatabase {

	private static final String TAG = HomeAssistantDatabase.class.getName();

	private static final String HASS_EVENTS_TABLE_NAME = "home_assistant";

	/**
	 * Package-private, so only classes in this database package can reference this CREATE
	 * statement.
	 */
	static final String DATABASE_CREATE_HASS_EVENTS = "CREATE TABLE "
			+ HASS_EVENTS_TABLE_NAME + "(_id INTEGER PRIMARY KEY, "
			+ "alarm_id INTEGER, type INTEGER, domain TEXT, service TEXT, data TEXT)";

	private static final String HASS_EVENTS_ID = "_id";
	private static final String HASS_EVENTS_ALARM_ID = "alarm_id";
	private static final String HASS_EVENTS_TYPE = "type";
	private static final String HASS_EVENTS_DOMAIN = "domain";
	private static final String HASS_EVENTS_SERVICE = "service";
	private static final String HASS_EVENTS_DATA = "data";

	/**
	 * Zero-based positions matching the CREATE column order, from _id at 0 through data at 5.
	 */
	public static final int HASS_EVENTS_ID_INDEX = 0;
	public static final int HASS_EVENTS_ALARM_ID_INDEX = HASS_EVENTS_ID_INDEX + 1;
	public static final int HASS_EVENTS_TYPE_INDEX = HASS_EVENTS_ALARM_ID_INDEX + 1;
	public static final int HASS_EVENTS_DOMAIN_INDEX = HASS_EVENTS_TYPE_INDEX + 1;
	public static final int HASS_EVENTS_SERVICE_INDEX = HASS_EVENTS_DOMAIN_INDEX + 1;
	public static final int HASS_EVENTS_DATA_INDEX = HASS_EVENTS_SERVICE_INDEX + 1;


}
