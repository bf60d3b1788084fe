/*
 * Single-method callback interface that hands its implementer an integer alarm state.
 */
package se.evnotor.jp.alarmclock.interfaces;

public interface AlarmListener {
    void alarmState(int state);
}
