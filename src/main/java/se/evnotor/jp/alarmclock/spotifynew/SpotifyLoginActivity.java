package se.evnotor.jp.alarmclock.spotifynew;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Stand-in for the Spotify sign-in (Spotify auth SDK), which is not available here. Sign-in is
 * always refused: the deny pref is set to true and the activity finishes at once.
 */
public class SpotifyLoginActivity extends Activity {

    private static final String TAG = "SpotifyLoginActivity";
    /** Read by SpotifySoundFragment; the key is spelt as the reader spells it. */
    private static final String PREFS_SPOTIY_USER_DENY = "se.evnotor.jp.alarmclock.PREFS_SPOTIY_USER_DENY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Spotify sign-in is not available here, refused");
        DataModel.getDataModel().getPreferences().setBoolean(PREFS_SPOTIY_USER_DENY, true);
        finish();
    }
}
