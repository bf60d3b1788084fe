/*
 * Checks the ringing side of AlarmService under Robolectric: which tone plays, at what volume,
 * with what vibration, and that all of it stops when the service is destroyed. ring() stores an
 * alarm with the given sound settings and starts the service for its id, while a create listener
 * collects every MediaPlayer so playing() can find the one that was started. Time-based behaviour,
 * delayed vibration and fade-in, is checked by advancing the main looper.
 */
package se.evnotor.jp.alarmclock.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.services.AlarmService;

/** The ringing alarm's sound and vibration start with AlarmService and stop when the alarm is dismissed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSoundTest {

    /**
     * A media URI for the tone; it is only used as the data source the player must open.
     */
    private static final String TONE = "content://media/internal/audio/media/7";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AudioManager mAudioManager = mContext.getSystemService(AudioManager.class);
    private final ShadowVibrator mVibrator = shadowOf(mContext.getSystemService(Vibrator.class));
    /**
     * Filled by the create listener in setUp, in creation order.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        Sounds.playable();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @Test
    public void alarmToneRingsAtItsVolumeWithVibrationUntilDismissed() {
        // The user's alarm volume, which must be restored after ringing.
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // Volume 50 with vibrate mode 1.
        ServiceController<AlarmService> service = ring(TONE, 50, 1);

        MediaPlayer sound = playing();
        assertEquals(DataSource.toDataSource(mContext, Uri.parse(TONE)), shadowOf(sound).getDataSource());
        assertTrue(sound.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(sound).getAudioAttributes().getUsage());
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Volume 50 sets the stream to half its maximum, rounded; with a maximum of 7, 3.5 rounds
        // to 4.
        assertEquals(Math.round(max / 2f), mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(mVibrator.isVibrating());

        // Dismissed: the ring screen stops the service
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertTrue(mVibrator.isCancelled());
        assertEquals(2, mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void toneThatCannotBeOpenedFallsBackToTheDefaultAndSilentOnlyVibratesAfterADelay() {
        // Makes opening the chosen tone fail with an IOException, so the service has to fall back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mContext, Uri.parse(TONE)), new IOException("deleted"));
        ServiceController<AlarmService> service = ring(TONE, -1, 0);
        MediaPlayer sound = playing();
        assertEquals(DataSource.toDataSource(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                shadowOf(sound).getDataSource());
        // Vibrate mode 0 does not vibrate.
        assertFalse(mVibrator.isVibrating());
        service.destroy();

        // A silent alarm with delayed vibration: no sound, vibration only after 30 s
        service = ring("silent", -1, 2);
        assertNull(playing());
        assertFalse(mVibrator.isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(mVibrator.isVibrating());
        service.destroy();
        assertTrue(mVibrator.isCancelled());
    }

    @Test
    public void fadeInRaisesTheVolumeOverTheSetSeconds() {
        // The fade-in length in seconds; the left volume goes from 0 toward 1 over this time.
        DataModel.getDataModel().setAscendingVolume(10);
        ring(TONE, -1, 0);
        MediaPlayer sound = playing();
        assertEquals(0f, shadowOf(sound).getLeftVolume(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Halfway through the 10 s the volume is about 0.5, within 0.05.
        assertEquals(0.5f, shadowOf(sound).getLeftVolume(), 0.05f);
        // 11 s in total is past the 10 s fade, so full volume is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1f, shadowOf(sound).getLeftVolume(), 0.01f);
    }

    /** @return the player that is playing, if any */
    private MediaPlayer playing() {
        for (MediaPlayer player : mPlayers) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
        }
        return null;
    }

    /** Stores an alarm with the sound settings and starts AlarmService for it as AlarmReceiver does. */
    private ServiceController<AlarmService> ring(String ringtone, int volume, int vibrateMode) {
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        alarm.setAllDefault();
        // One hour ahead, so the alarm is not due on its own during the test.
        alarm.setAlarmTime(DataModel.getDataModel().getTimeRightNow() + 3600000L);
        alarm.setAlarmRingtone(ringtone);
        alarm.setVolume(volume);
        alarm.setVibrateMode(vibrateMode);
        AlarmHandler.createNewAlarm(mContext, alarm);
        Intent intent = new Intent(mContext, AlarmService.class).putExtra("alarm_id", alarm.getAlarmId());
        // Creates the service and delivers one start command (flags 0, start id 1), then runs the
        // looper so the work it posts is done.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
