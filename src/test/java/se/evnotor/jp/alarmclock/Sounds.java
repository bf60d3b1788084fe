package se.evnotor.jp.alarmclock;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test support: Robolectric's media player knows no sound until told; this makes every sound
 * playable, as the system's alarm sounds (and a new alarm's default one) are on a device.
 */
public final class Sounds {

    private Sounds() {
    }

    public static void playable() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
