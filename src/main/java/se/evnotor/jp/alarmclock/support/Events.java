/*
 * Groups the value types that parts of the app pass to each other as events, plus three string
 * keys about MQTT alarm dismissal and whether alarm messages should be sent. Every event extends
 * MainEvent, which stamps the creation time. Each subclass only carries the values given to its
 * constructor and returns them through getters.
 */
package se.evnotor.jp.alarmclock.support;

import java.util.Date;

import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;

public class Events {

    public final static String MQTT_DISMISS_ALARM_FINISHED = "mqtt_dismiss_alarm_finished";
    public final static String SEND_ALARMING_QUESTION = "should_mqtt_alarming_be_sent_question";
    public final static String SEND_ALARMING_ANSWER = "should_mqtt_alarming_be_sent_answer";

    /**
     * Base of every event. Its constructor is package-private, so only classes in this package can
     * extend it.
     */
    public static abstract class MainEvent {

        final Date date;

        /**
         * Captures the wall-clock time when the event is built, so getDate reports when the event
         * was created rather than when it was handled.
         */
        MainEvent() {
            date = new Date();
        }

        public Date getDate() {
            return date;
        }
    }

    public static class SendMessage extends MainEvent {

        final String message;

        public SendMessage(String msg) {
            message = msg;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class SendMqttConnectionState extends MainEvent {

        String state;

        public SendMqttConnectionState(String _state) {
            state = _state;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * Carries no data; its type alone is the request.
     */
    public static class RequestMqttState extends MainEvent {}

    public static class AlarmEvent extends MainEvent {

        /**
         * Values for eventType. The constructor does not check them, so any int is stored as
         * given.
         */
        public static final int EVENT_DISMISS = 1;
        public static final int EVENT_SNOOZE = 0;

        final AlarmValuesHolder alarmValuesHolder;
        final int eventType;

        public AlarmEvent(AlarmValuesHolder alarmValuesHolder, int eventType) {
            this.alarmValuesHolder = alarmValuesHolder;
            this.eventType = eventType;
        }

        public AlarmValuesHolder getAlarmValuesHolder() {
            return alarmValuesHolder;
        }

        public int getEventType() {
            return eventType;
        }
    }

    public static class IncomingMessageEvent extends MainEvent {

        final AlarmValuesHolder alarmValuesHolder;

        public IncomingMessageEvent(AlarmValuesHolder alarmValuesHolder) {
            this.alarmValuesHolder = alarmValuesHolder;
        }

        public AlarmValuesHolder getAlarmValuesHolder() {
            return alarmValuesHolder;
        }
    }

    public static class MessageEvent extends MainEvent {

        String action;
        String msg;

        public MessageEvent(String action, String msg) {
            this.action = action;
            this.msg = msg;
        }

        /**
         * Action-only form: getMessage returns null for events built this way.
         */
        public MessageEvent(String action) {
            this.action = action;
            this.msg = null;
        }

        public String getAction() {
            return action;
        }

        public String getMessage () { return msg;}
    }
}
