package se.evnotor.jp.alarmclock.ringtone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.IOException;

import timber.log.Timber;

/**
 * Plays the sound of a ringing alarm or a finished timer on the alarm stream, looping until
 * stop(), and drives the alarm's vibration. A null or "silent" URI gives an object without sound
 * whose vibration still works.
 */
public class AlarmSound {

    private static final String TAG = AlarmSound.class.getName();

    /** Vibration modes as stored for an alarm; 0 is none */
    private static final int VIBRATE_ON = 1;
    private static final int VIBRATE_DELAYED = 2;

    /** How long the delayed vibration mode waits before it starts */
    private static final long VIBRATE_DELAY_MILLIS = 30 * 1000L;
    /** Vibration pattern: wait, on, off; repeated from index 0 */
    private static final long[] VIBRATE_PATTERN = {0, 800, 800};
    /** How often the fade-in raises the volume */
    private static final long FADE_STEP_MILLIS = 200L;

    private final Context mContext;
    /** Sound to play, or null for a silent alarm */
    private final Uri mRingtoneUri;
    /** Fade-in duration in seconds, 0 for none */
    private final int mAscendingVolumeSeconds;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AudioAttributes mAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    private MediaPlayer mMediaPlayer;
    /** Alarm stream volume before play changed it, or -1 if it was not changed */
    private int mOriginalVolume = -1;

    /**
     * @param context                Context
     * @param ringtoneUri            URI of the sound; null or "silent" for no sound
     * @param ascendingVolumeSeconds Fade-in duration in seconds, 0 for none
     */
    public AlarmSound(Context context, String ringtoneUri, int ascendingVolumeSeconds) {
        mContext = context;
        if (ringtoneUri == null || ringtoneUri.equals("silent")) {
            mRingtoneUri = null;
        } else {
            mRingtoneUri = Uri.parse(ringtoneUri);
        }
        mAscendingVolumeSeconds = ascendingVolumeSeconds;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Starts the vibration for the mode right away, also when the alarm has no sound.
     * @param vibrateMode 0 none, 1 vibrate, 2 vibrate after a delay
     */
    public void setVibrate(int vibrateMode) {
        if (vibrateMode == VIBRATE_ON) {
            startVibration();
        } else if (vibrateMode == VIBRATE_DELAYED) {
            mHandler.postDelayed(this::startVibration, VIBRATE_DELAY_MILLIS);
        }
    }

    /**
     * Plays at the current alarm stream volume, with the constructor's fade-in.
     */
    public void play() {
        play(-1, false);
    }

    /**
     * Plays the sound in a loop until stop().
     * @param volumePercent Alarm stream volume in percent of its maximum, -1 to leave it as it is
     * @param skipFade      true to start at full volume even when a fade-in is set
     */
    public void play(int volumePercent, boolean skipFade) {
        if (mRingtoneUri == null || mMediaPlayer != null) {
            return;
        }
        mMediaPlayer = openPlayer(mRingtoneUri);
        if (mMediaPlayer == null) {
            Timber.tag(TAG).w("Could not open %s, using the default alarm sound", mRingtoneUri);
            mMediaPlayer = openPlayer(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        }
        if (mMediaPlayer == null) {
            Timber.tag(TAG).e("No alarm sound could be opened");
            return;
        }

        if (volumePercent >= 0 && mAudioManager != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    Math.round(volumePercent * maxVolume / 100f), 0);
        }

        if (!skipFade && mAscendingVolumeSeconds > 0) {
            mMediaPlayer.setVolume(0f, 0f);
            startFade(SystemClock.elapsedRealtime(), mAscendingVolumeSeconds * 1000L);
        }
        mMediaPlayer.start();
    }

    /**
     * @return true while the sound is playing
     */
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Stops sound, fade and vibration and restores the alarm stream volume. Safe to call more than
     * once and before play().
     */
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (mOriginalVolume != -1 && mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOriginalVolume, 0);
            mOriginalVolume = -1;
        }
    }

    /**
     * @return a prepared, looping player on the alarm stream, or null if the URI can't be played
     */
    private MediaPlayer openPlayer(Uri uri) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(mAttributes);
            player.setDataSource(mContext, uri);
            player.setLooping(true);
            player.prepare();
            return player;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Timber.tag(TAG).e(e, "Could not play %s", uri);
            player.release();
            return null;
        }
    }

    /**
     * Raises the player volume linearly from 0 to full over the fade duration.
     */
    private void startFade(long startMillis, long fadeMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer == null) {
                    return;
                }
                float volume = Math.min(1f, (SystemClock.elapsedRealtime() - startMillis) / (float) fadeMillis);
                mMediaPlayer.setVolume(volume, volume);
                if (volume < 1f) {
                    mHandler.postDelayed(this, FADE_STEP_MILLIS);
                }
            }
        }, FADE_STEP_MILLIS);
    }

    private void startVibration() {
        if (mVibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0), mAttributes);
        } else {
            mVibrator.vibrate(VIBRATE_PATTERN, 0, mAttributes);
        }
    }
}
