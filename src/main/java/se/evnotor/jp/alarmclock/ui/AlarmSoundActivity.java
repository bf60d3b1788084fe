/*
 * Hosts a sound picker that swaps between a local picker fragment and a Spotify picker fragment in
 * one container. onCreate places the local picker first. transactFragment receives the clicked
 * button and puts a new fragment in place, recording each swap on the back stack under a tag, so
 * Back steps through earlier pickers before leaving the activity.
 */
package se.evnotor.jp.alarmclock.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ui.dialogs.LocalSoundFragment;
import se.evnotor.jp.alarmclock.ui.dialogs.SpotifySoundFragment;

public class AlarmSoundActivity extends AppCompatActivity implements
        LocalSoundFragment.OnChoosenListener, SpotifySoundFragment.OnChoosenListener {

    Button to_local;
    Button to_spotify;
    FrameLayout sound_fragment_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_sound);

        to_local = findViewById(R.id.to_local_button);
        to_spotify = findViewById(R.id.to_spotify_button);
        sound_fragment_container = findViewById(R.id.alarmsound_fragment_container);

        LocalSoundFragment localSoundFragment = new LocalSoundFragment();
        // The first picker stays off the back stack, so Back leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.sound_fragment_container, localSoundFragment)
                .commit();

    }

    @Override
    public void onChoosen(String uri, String title) {

    }

    /**
     * Chooses the fragment from the clicked view's id, and any other id falls back to a new local
     * picker. Every call creates a new fragment instead of reusing one, so the replaced picker's
     * state is not carried over.
     */
    public void transactFragment(View view) {
        Fragment fragment = null;
        String tag = "LocalSound";
        switch (view.getId()) {
            case R.id.to_local_button:
                fragment = new LocalSoundFragment();
                tag = "LocalSound";
                break;

            case R.id.to_spotify_button:
                fragment = new SpotifySoundFragment();
                tag = "SpotifySound";
                break;

            default:
                fragment = new LocalSoundFragment();
                tag = "LocalSound";
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.sound_fragment_container, fragment)
                .addToBackStack(tag).commit();
    }
}
