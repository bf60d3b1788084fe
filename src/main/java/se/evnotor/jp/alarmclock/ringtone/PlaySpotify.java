package se.evnotor.jp.alarmclock.ringtone;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for playback through the Spotify app (Spotify App Remote SDK), which is not available
 * here. Nothing ever plays: {@link #isPlaying()} is always false and the other calls only log.
 */
public class PlaySpotify {

    private static final String TAG = "PlaySpotify";

    /**
     * @param context is the caller's context.
     * @param flag and number are passed by SpotifySoundFragment as false and 0; their meaning is
     *             not known and they are not used here.
     */
    public PlaySpotify(Context context, boolean flag, int number) {
    }

    public boolean isPlaying() {
        return false;
    }

    public void setPlaylist(String uri) {
        Log.d(TAG, "Spotify is not available here, playlist not set: " + uri);
    }

    public void spotifyPlay(int index) {
        Log.d(TAG, "Spotify is not available here, nothing plays");
    }

    public void stopSpotify() {
        Log.d(TAG, "Spotify is not available here, nothing to stop");
    }

    public void disconnectSpotify() {
        Log.d(TAG, "Spotify is not available here, nothing to disconnect");
    }
}
