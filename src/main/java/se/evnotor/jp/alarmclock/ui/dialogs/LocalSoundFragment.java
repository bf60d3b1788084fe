/*
 * Lists every alarm tone on the device and lets the user pick, preview and add tones.
 * `createTonesList` builds the rows in a fixed order: "no sound", the system default alarm, each
 * tone from the ringtone cursor, and an "add tone" entry. It also marks the row that matches the
 * static chosen URI. A row click reports the URI and title to the host activity through
 * `OnChoosenListener` and toggles a preview through `RingtoneMediaPlayer`. Returning from the
 * system sound settings rebuilds the list, so newly added tones appear.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.AlarmSoundAdapter;
import se.evnotor.jp.alarmclock.adapter.AlarmSoundListItem;
import se.evnotor.jp.alarmclock.data.Preferences;
import se.evnotor.jp.alarmclock.ringtone.RingtoneMediaPlayer;

public class LocalSoundFragment extends Fragment implements AlarmSoundAdapter.OnRowClickListener, AlarmSoundAdapter.OnAddToneClickListener {

  private static final String TAG = LocalSoundFragment.class.getName();

  public static final int SOUND_SETTINGS_REQUEST_CODE = 0;

  /**
   * Static and shared with `AlarmSoundFragment`'s `newInstance`; it decides the highlighted row
   * each time the list is rebuilt.
   */
  private static String mChoosenUri;

  private Preferences mPreferences;
  private AlarmSoundAdapter mAlarmSoundAdapter;
  RecyclerView mRecyclerView;

  RingtoneMediaPlayer mRingtoneMediaPlayer;
  /**
   * Holds the URI last started, so clicking the same row again stops the preview instead of
   * restarting it.
   */
  Uri playingUri = null;

  ArrayList<AlarmSoundListItem> mTonesList;

  private OnChoosenListener mListener;

  public interface OnChoosenListener {
    void onChoosen(String uri, String title);
  }

  public static LocalSoundFragment newInstance(String uri) {
    mChoosenUri = uri;
    return new LocalSoundFragment();
  }


  /**
   * The hosting context must implement `OnChoosenListener`, or attaching throws
   * `ClassCastException`.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mListener = (OnChoosenListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnChoosenListener");
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPreferences = new Preferences(getContext());
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_local_sound, container, false);

    mRecyclerView = view.findViewById(R.id.local_alarms_recycler);
    mAlarmSoundAdapter = new AlarmSoundAdapter(getContext());
    mAlarmSoundAdapter.setOnRowClickListener(this);
    mAlarmSoundAdapter.setOnAddToneClickListener(this);

    // Runs after the adapter exists, because it hands the built list and selection straight to
    // `mAlarmSoundAdapter`.
    createTonesList();

    mRecyclerView.setAdapter(mAlarmSoundAdapter);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRingtoneMediaPlayer = new RingtoneMediaPlayer(getContext());

    return view;
  }


  /**
   * Creates list of all sound options
   */
  private void createTonesList() {
    int ringtoneId;

    // Get all alarm tones on the phone
    RingtoneManager ringtoneMgr = new RingtoneManager(getActivity());
    ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);
    Cursor alarmsCursor = ringtoneMgr.getCursor();
    int alarmsCount = alarmsCursor.getCount();
    // With an empty cursor it returns before building anything, so `mTonesList` and the adapter
    // data stay as they were.
    if (alarmsCount == 0 && !alarmsCursor.moveToFirst()) {
      return;
    }

    // Sett local recycler view
    LinearLayoutManager llm = new LinearLayoutManager(getContext());
    mRecyclerView.setLayoutManager(llm);

    mTonesList = new ArrayList<>();

    // Add none option
    int chosenRowPosition = 0;
    // The row id equals the list position: "none" is 0, default is 1, and cursor row i gets i + 2.
    int idCounter = 0;
    mTonesList.add(new AlarmSoundListItem(idCounter, getString(R.string.no_alarm_sound), null));

    idCounter = 1;

    // Add default alarm sound
    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    Ringtone defaultRingtone = RingtoneManager.getRingtone(getActivity(), defaultRingtoneUri);
    String title = defaultRingtone.getTitle(getActivity());
    mTonesList.add(new AlarmSoundListItem(idCounter, title, defaultRingtoneUri));
    idCounter++;


    // Add all ringtones
    for (ringtoneId = 0; ringtoneId < alarmsCount; ringtoneId++, idCounter++) {
      alarmsCursor.moveToNext();
      try {
        Uri uri = ringtoneMgr.getRingtoneUri(ringtoneId);
        if (uri.toString().equals(mChoosenUri)) {
          chosenRowPosition = idCounter;
        }
        String fileTitle = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        mTonesList.add(new AlarmSoundListItem(idCounter, fileTitle, uri));

      } catch (NullPointerException e) {
        Log.d(TAG, "Exception listLocalAlarms: ", e);
      }
    }

    // These checks run after the loop and override any match in it. A null or "silent" choice
    // selects row 0 and is normalised to "silent", so `Uri.parse` below gets a non-null string. A
    // choice equal to the default URI selects row 1.
    if (mChoosenUri == null || mChoosenUri.equals("silent")) {
      mChoosenUri = "silent";
      chosenRowPosition = 0;
    } else if (mChoosenUri.equals(defaultRingtoneUri.toString())) {
      chosenRowPosition = 1;
    }

    // Id -1 and a null URI mark the trailing "add tone" row, which the adapter routes to
    // `onAddToneClick`.
    mTonesList.add(new AlarmSoundListItem(-1, getString(R.string.sounds_add_tone), null));

    mAlarmSoundAdapter.setSelectedPosition(chosenRowPosition);
    mAlarmSoundAdapter.setData(mTonesList, Uri.parse(mChoosenUri));
  }


  @Override
  public void onRowClick(View view, int adapterPosition) {

    Log.d(TAG, "Possss: " + adapterPosition);
    // `NO_POSITION` means the row is no longer bound, so there is nothing to look up.
    if (adapterPosition == RecyclerView.NO_POSITION) {
      return;
    }
    // The "none" row carries a null URI, so the host receives a null string and no preview plays.
    Uri chosenUri = mTonesList.get(adapterPosition).getUri();
    String uriString = chosenUri == null ? null : chosenUri.toString();
    // Kept so a rebuilt list (after the sound settings) marks this choice.
    mChoosenUri = uriString;

    mListener.onChoosen(uriString, mTonesList.get(adapterPosition).getTitle());
    playRingtone(chosenUri);
  }

  @Override
  public void onAddToneClick(View view, int adapterPosition) {

    Log.i(TAG, "Open sound settings");
    // Once the user ticks "don't show again", the explanation dialog is skipped and the settings
    // screen opens directly.
    if (mPreferences.getBoolean("add_tone_dont_show_again", false)) {
      Intent addTone = new Intent("android.settings.SOUND_SETTINGS");
      startActivityForResult(addTone, SOUND_SETTINGS_REQUEST_CODE);
    } else {
      openNewToneDialog();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any return from the settings screen rebuilds the whole list, then refreshes the adapter, so
    // tones added there show up.
    if (requestCode == SOUND_SETTINGS_REQUEST_CODE) {
      Log.i(TAG, "Sound settings closed");
      createTonesList();
      mAlarmSoundAdapter.notifyDataSetChanged();
    }
  }

  private void openNewToneDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.sounds_add_tone);
    builder.setIcon(R.drawable.warning_icon);

    // Inflate layout
    LayoutInflater li = LayoutInflater.from(getContext());
    View addToneLayout = li.inflate(R.layout.dialog_add_tone, null);

    CheckBox doNotShowCheckbox = addToneLayout.findViewById(R.id.add_tone_dialog_check);

    // The checkbox state is saved only when OK is pressed, and OK then opens the same settings
    // screen.
    builder.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
      mPreferences.setBoolean("add_tone_dont_show_again", doNotShowCheckbox.isChecked());
      Intent addTone = new Intent("android.settings.SOUND_SETTINGS");
      startActivityForResult(addTone, SOUND_SETTINGS_REQUEST_CODE);
    });

    builder.setView(addToneLayout);

    builder.show();
  }


  private void playRingtone(Uri uri) {

    if (uri == null) {
      return;
    }

    // Reference comparison works because each row keeps its own `Uri` instance. A second click on
    // the same row stops playback, while a different row starts its URI and becomes the new
    // `playingUri`.
    if (playingUri == uri) {
      stopRingtone();
    } else {
      mRingtoneMediaPlayer.playRingtone(uri);
      playingUri = uri;
    }
  }

  private void stopRingtone() {
    if (mRingtoneMediaPlayer != null) {
      mRingtoneMediaPlayer.stopSound();
    }
    playingUri = null;
  }

  /**
   * Stops any preview still playing, so sound does not continue after the fragment leaves its
   * host.
   */
  @Override
  public void onDetach() {
    super.onDetach();

    if (mRingtoneMediaPlayer != null) {
      stopRingtone();
    }
  }

}
