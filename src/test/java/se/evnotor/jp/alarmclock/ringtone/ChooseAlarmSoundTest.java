/*
 * Checks the sound picker dialog under Robolectric in alarm defaults and in the alarm editor.
 * Before each test two alarm tones are inserted into the media store and one of them is made the
 * device's default alarm tone. pickTone finds the open AlarmSoundFragment, checks the listed
 * titles, taps two rows to preview them and saves, with the create listener collecting every
 * MediaPlayer so each preview's state can be checked. Further tests check that the storage
 * permission is asked for again after a denial and that the Spotify page lists playlists from a
 * given JSON response.
 */
package se.evnotor.jp.alarmclock.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.spotify.SpotifyModel;
import se.evnotor.jp.alarmclock.ui.AlarmSettingsActivity;
import se.evnotor.jp.alarmclock.ui.AlarmSoundActivity;
import se.evnotor.jp.alarmclock.ui.NewAddAlarmActivity;
import se.evnotor.jp.alarmclock.ui.dialogs.AlarmSoundFragment;

/**
 * Choosing a sound in alarm defaults and in the alarm editor: the device's alarm tones are listed,
 * a tapped tone is previewed, and Save keeps the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseAlarmSoundTest {

    /**
     * Every MediaPlayer created during the test; tap() takes the newest one as the player a click
     * started.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private Uri mMorningBell;
    private Uri mNightOwl;

    /** The device's alarm tones, as the media provider lists them; Morning Bell is the default alarm tone. */
    @Before
    public void addAlarmTones() {
        Context context = RuntimeEnvironment.getApplication();
        mMorningBell = addAlarmTone(context, "Morning Bell");
        mNightOwl = addAlarmTone(context, "Night Owl");
        // Makes Morning Bell the device default, so the list's default row reads "Default (Morning
        // Bell)".
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, mMorningBell);
        Sounds.playable();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @Test
    public void chooseDefaultSoundAndAlarmSound() {
        // Alarm defaults: the default ringtone row
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        RecyclerView settingsList = settings.findViewById(R.id.alarm_settings_recyclerview);
        // Row 4 of the alarm settings list opens the sound dialog for the default ringtone.
        clickRow(settingsList, 4);
        pickTone(settings, "Night Owl", mNightOwl);
        // The chosen tone is stored as its URI string.
        assertEquals(mNightOwl.toString(), DataModel.getDataModel().getDefaultRingtone());
        String row = ViewActions.texts(row(settingsList, 4));
        assertTrue(row, row.contains("Night Owl"));

        // Alarm editor of an alarm made with those defaults: its sound row
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        // Made with the defaults just saved, so its tone starts as Night Owl and picking Morning
        // Bell is a change.
        alarm.setAllDefault();
        alarm.setAlarmTime(DataModel.getDataModel().getTimeRightNow() + 3600000L);
        AlarmHandler.createNewAlarm(settings, alarm);
        Intent edit = new Intent(settings, NewAddAlarmActivity.class).putExtra("alarm_id", alarm.getAlarmId());
        NewAddAlarmActivity editor = Robolectric.buildActivity(NewAddAlarmActivity.class, edit).setup().get();
        // Row 0 of the editor is the alarm's sound row.
        clickRow(editor.findViewById(R.id.add_alarm_settings_recyclerview), 0);
        pickTone(editor, "Morning Bell", mMorningBell);
        shadowOf(editor).clickMenuItem(R.id.action_save_alarm);
        // Read back from storage by id, so it checks what Save stored, not the editor's copy.
        assertEquals(mMorningBell.toString(), new AlarmValuesHolder(alarm.getAlarmId()).getAlarmRingtone());
    }

    @Test
    public void theStoragePermissionIsAskedForAgainAfterADenial() {
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        // Denied once before, so Android asks for the reason to be shown first
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        clickRow(settings.findViewById(R.id.alarm_settings_recyclerview), 4);
        // Even with the rationale flag set, clicking the row must still request
        // READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * In the open sound dialog: checks the tones listed, taps the default row and then the tone
     * (each previews; the second stops the first) and saves (the preview stops).
     */
    private void pickTone(AppCompatActivity activity, String title, Uri uri) {
        // Looks through all fragments for the sound dialog; the last one found is used.
        AlarmSoundFragment dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlarmSoundFragment) {
                dialog = (AlarmSoundFragment) fragment;
            }
        }
        RecyclerView tones = dialog.getView().findViewById(R.id.local_alarms_recycler);
        // Row texts joined with "|", so each title is matched with the separators on both sides.
        String listed = ViewActions.texts(tones);
        assertTrue(listed, listed.startsWith("No sound|Default (Morning Bell)|")
                && listed.contains("|Morning Bell|") && listed.contains("|Night Owl|") && listed.endsWith("Add tone|"));

        // Child 1 is the default row; its preview must be ended when the second tone is tapped.
        MediaPlayer first = tap(tones, tones.getChildAt(1).findViewById(R.id.alarm_sound_text));
        MediaPlayer preview = tap(tones, tone(tones, title));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(activity, uri), shadowOf(preview).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());

        // Save must stop the preview.
        dialog.getView().findViewById(R.id.alarm_sound_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }

    /** Taps the tone's title; @return the player it started */
    private MediaPlayer tap(RecyclerView tones, View tone) {
        tone.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the click creating a new player.
        return mPlayers.get(mPlayers.size() - 1);
    }

    @Test
    public void spotifyPageListsTheUsersPlaylists() throws Exception {
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(spotify);
        // Stored as not denied, so the Spotify page goes ahead.
        DataModel.getDataModel().getPreferences().setBoolean("se.evnotor.jp.alarmclock.PREFS_SPOTIY_USER_DENY", false);
        // A static response the playlist request returns instead of contacting Spotify; cleared in
        // finally so later tests do not see it.
        SpotifyModel.jsonResponse = new JSONObject("{\"items\":[{\"name\":\"Wake up\",\"uri\":\"spotify:playlist:1\"}]}");
        try {
            AlarmSoundActivity activity = Robolectric.buildActivity(AlarmSoundActivity.class).setup().get();
            // Opens the Spotify page as its button would.
            activity.transactFragment(activity.findViewById(R.id.to_spotify_button));
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView playlists = activity.findViewById(R.id.spotify_alarms_recycler);
            assertEquals("Wake up", ((TextView) row(playlists, 0).findViewById(R.id.alarm_sound_text)).getText().toString());
        } finally {
            SpotifyModel.jsonResponse = null;
        }
    }

    /** @return the title view of the first row with that title */
    private static View tone(RecyclerView tones, String title) {
        // Searches only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < tones.getChildCount(); i++) {
            TextView text = tones.getChildAt(i).findViewById(R.id.alarm_sound_text);
            if (text != null && text.getText().toString().equals(title)) {
                return text;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    private static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return the row at the position, scrolled into view */
    private static View row(RecyclerView list, int position) {
        // Scrolls first and advances the looper 100 ms so the row is laid out;
        // findViewHolderForAdapterPosition returns null for a row that is not.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Uri addAlarmTone(Context context, String title) {
        ContentValues values = new ContentValues();
        // Title and lower-case title_key are stored, and IS_ALARM = 1 marks the entry as an alarm
        // tone.
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put("title_key", title.toLowerCase());
        values.put(MediaStore.Audio.Media.IS_ALARM, 1);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        // Returns the URI the media provider gives the new entry; tests compare data sources and
        // stored ringtones against it.
        return context.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
    }
}
