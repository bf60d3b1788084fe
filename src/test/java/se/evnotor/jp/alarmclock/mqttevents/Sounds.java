package se.evnotor.jp.alarmclock.mqttevents;

import android.media.RingtoneManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test support: Robolectric's media player knows no sound until told, so the system's default alarm
 * sound (which a new alarm takes) is made playable, as it is on a device.
 */
final class Sounds {
    static void registerDefaultAlarmSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
