package se.evnotor.jp.alarmclock.spotify;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Spotify Web API client that lists the user's playlists. Spotify sign-in is not
 * available here, so there is no token and nothing is fetched: {@link #jsonResponse} stays null,
 * which SpotifySoundFragment takes as "no playlists".
 */
public class SpotifyModel {

    private static final String TAG = "SpotifyModel";
    /** Web API path of the user's playlists. */
    public static final String SPOTIFY_PLAYLIST_PARAM = "me/playlists";

    /** The last playlist answer. Stays null here, since nothing is fetched. */
    public static JSONObject jsonResponse;

    public SpotifyModel(Context context) {
    }

    /**
     * Would fetch the given Web API path; here it only logs.
     */
    public void spotifyGet(String param) {
        Log.d(TAG, "Spotify is not available here, nothing fetched for " + param);
    }
}
