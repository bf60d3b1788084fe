package se.evnotor.jp.alarmclock.ringtone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import timber.log.Timber;

/**
 * Previews one tone at a time in the sound picker, once, on the alarm stream so it sounds like
 * the alarm will.
 */
public class RingtoneMediaPlayer {

    private static final String TAG = RingtoneMediaPlayer.class.getName();

    private final Context mContext;
    private MediaPlayer mMediaPlayer;

    public RingtoneMediaPlayer(Context context) {
        mContext = context;
    }

    /**
     * Stops the tone playing before, then plays this one.
     * @param uri The tone to preview
     */
    public void playRingtone(Uri uri) {
        stopSound();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(mContext, uri);
            player.prepare();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Timber.tag(TAG).e(e, "Could not play %s", uri);
            player.release();
            return;
        }
        player.setOnCompletionListener(mp -> stopSound());
        mMediaPlayer = player;
        player.start();
    }

    /**
     * Stops and releases the preview, if any. Safe to call more than once.
     */
    public void stopSound() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
