/*
 * Lets the user pick a Spotify playlist as an alarm sound. spotifyStart runs from onCreateView and
 * again from onResume, and it first checks that the Spotify app is installed and connected,
 * showing an install or activate button when either check fails. When both checks pass, it
 * requests playlists through SpotifyModel, sets up the recycler and a PlaySpotify player, and
 * lists the playlists found in the static SpotifyModel.jsonResponse. Tapping a row plays that
 * playlist and reports its URI and name to the host activity, and tapping the same row again stops
 * it. Playback is stopped and disconnected when the fragment detaches.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.AlarmSoundAdapter;
import se.evnotor.jp.alarmclock.adapter.AlarmSoundListItem;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ringtone.PlaySpotify;
import se.evnotor.jp.alarmclock.spotify.SpotifyModel;
import se.evnotor.jp.alarmclock.spotifynew.SpotifyLoginActivity;

public class SpotifySoundFragment extends Fragment {

    private static final String TAG = "SpotifyFragment";
    ArrayList<AlarmSoundListItem> adapterList;
    /**
     * Static, so the reference is shared by all instances and outlives a single view;
     * showUserPlaylist treats null here as "nothing to draw into yet".
     */
    private static RecyclerView recyclerView;

    private LocalSoundFragment.OnChoosenListener mListener;

    private ListView listView;
    private View mView;
    /**
     * mAlarmId and mChoosenUri are static and set only by newInstance, so the latest call decides
     * them for every instance; they are not kept in the fragment's arguments.
     */
    private static int mAlarmId;
    private static String mChoosenUri;
    private Button spotifyInstallBtn;
    private Button spotifyActivateBtn;
    private SpotifyModel mSpotifyModel = null;
    private JSONObject spotifyJson = new JSONObject();
    private ArrayList<String> spotifyPlaylistNames = new ArrayList<>();
    /**
     * URI of the playlist started by the last tap, shared across instances; playSpotifyPlaylist
     * compares against it to tell a first tap from a repeat tap.
     */
    private static String playingPlaylist;
    /**
     * Written by spotifyInstalled(), which keeps the previous value when no context is available.
     */
    private static boolean spotifyInstalled = false;
    private PlaySpotify mPlaySpotify;
    private static String SPOTIFY_PACKAGE = "com.spotify.music";
    private boolean spotifyInitiated = false;
    private boolean onceAttached = false;

    public SpotifySoundFragment() {
        // Required empty public constructor
    }

    public interface OnChoosenListener {
        public void onChoosen(String uri, String name);
    }

    public static SpotifySoundFragment newInstance(String choosen, int alarmId) {
        mChoosenUri = choosen;
        mAlarmId = alarmId;
        return new SpotifySoundFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement LocalSoundFragment.OnChoosenListener; if it does
            // not, the fragment fails here with a ClassCastException naming the activity rather
            // than on the first tap.
            mListener = (LocalSoundFragment.OnChoosenListener) activity;
        }
        catch (ClassCastException e) {throw new ClassCastException(activity.toString() + " must implement OnChoosenListener"); }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the checks again on resume picks up changes made while away, such as returning
        // from the store page or from SpotifyLoginActivity.
        spotifyStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_spotify_sound, container, false);
        mView = rootView;
        spotifyInstallBtn = rootView.findViewById(R.id.spotifyInstallBtn);
        spotifyActivateBtn = rootView.findViewById(R.id.spotifyActivateBtn);

        spotifyInstallBtn.setOnClickListener(view -> installSpotify());

        spotifyActivateBtn.setOnClickListener(view -> {
            // Connecting happens in a separate activity; this fragment only learns the outcome
            // when spotifyStart runs again on resume.
            Intent intent = new Intent(getContext(), SpotifyLoginActivity.class);
            startActivity(intent);
        });

        // Must come after mView and both buttons are assigned, because spotifyStart reads them.
        spotifyStart();

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // When the page becomes visible, the list is redrawn from whatever response SpotifyModel
        // holds now; nothing happens unless the app was found installed.
        if (visible) {
            if (spotifyInstalled) { showUserPlaylist();
            }
        }
    }

    /*
     * Check if Spotify Playlist is connected and get user playlists.
     */
    private void spotifyStart() {
        // Refreshes the installed flag first, because the three branches below depend on it.
        spotifyInstalled();
        // The player is dropped on every pass and rebuilt only in the connected branch.
        mPlaySpotify = null;

        if (!spotifyInstalled) {
            spotifyInstallBtn.setVisibility(View.VISIBLE);
            spotifyInstallBtn.setHint(getResources().getString(R.string.install_spotify));

        }

        else if (DataModel.getDataModel().getPreferences().getBoolean("se.evnotor.jp.alarmclock.PREFS_SPOTIY_USER_DENY", true)) {
            spotifyActivateBtn.setVisibility(View.VISIBLE);
        }

        else {
            spotifyActivateBtn.setVisibility(View.GONE);

            // A new SpotifyModel is made on every pass; the request below is what showUserPlaylist
            // expects to find in the static SpotifyModel.jsonResponse.
            mSpotifyModel = new SpotifyModel(getContext());

            // Get playlists
            mSpotifyModel.spotifyGet(SpotifyModel.SPOTIFY_PLAYLIST_PARAM);
            try {
                recyclerView = mView.findViewById(R.id.spotify_alarms_recycler);
                LinearLayoutManager llm = new LinearLayoutManager(getContext());

                recyclerView.setLayoutManager(llm);

            }

            catch (NullPointerException e) {
                // If mView is still null, the lookup throws; the error is logged and recyclerView
                // keeps any earlier value.
                Log.e(TAG, "Error: " + e.getMessage());
            }

            mPlaySpotify = new PlaySpotify(getActivity(), false, 0);
            if (mPlaySpotify.isPlaying()) mPlaySpotify.stopSpotify();


            // If no response is there yet, this draws nothing; a later visibility change or resume
            // draws it.
            showUserPlaylist();
        }
    }

    /*
     * Start to download Spotify
     */
    private void installSpotify() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing for the package; setPackage limits the intent to the Play Store
        // app, so no browser or other handler is offered.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SPOTIFY_PACKAGE));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }


    /*
     * Check if Spotify is installed.
     */
    private void spotifyInstalled() {
        if (getContext() == null) return;

        PackageInfo info = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // info null and the flag false.
            info = getContext().getPackageManager().getPackageInfo(SPOTIFY_PACKAGE, 0);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }

        spotifyInstalled = info != null;
    }

    private void showUserPlaylist() {

        if (recyclerView == null || SpotifyModel.jsonResponse == null) return;

        // Starts empty, so a missing or malformed "items" field gives an empty list instead of an
        // exception.
        JSONArray items = new JSONArray();

        try {
            items = SpotifyModel.jsonResponse.getJSONArray("items");
        }
        catch (JSONException e) {
            Log.e(TAG, "Problem fetching items to JSONArray. " + e.getMessage());
        }

        Log.d(TAG, "Spotify listor: " +items.length());

        adapterList = new ArrayList<>();

        // Each row's id is the playlist's index in items, not its row position; if item 1 fails to
        // parse, row 1 holds item 2 with id 2, and a tap still loads items[2] in
        // playSpotifyPlaylist.
        for (int i = 0; i < items.length(); i++) {
            // Get list name and URI.
            try {
                JSONObject playlistInfo = items.getJSONObject(i);
                String playlistName = playlistInfo.getString("name");
                Uri playlistUri = Uri.parse(playlistInfo.getString("uri"));
                spotifyPlaylistNames.add(playlistInfo.getString("name"));
                adapterList.add(new AlarmSoundListItem(i, playlistName, playlistUri));
            }

            catch (JSONException e) {
                Log.e(TAG, "Problem to get playlist info. " + e.getMessage());
            }
        }

        // A tapped row plays its playlist, found by the item id.
        AlarmSoundAdapter adapter = new AlarmSoundAdapter(getContext());
        adapter.setData(adapterList, null);
        adapter.setOnRowClickListener((view, pos) -> playSpotifyPlaylist((int) adapterList.get(pos).getID()));
        recyclerView.setAdapter(adapter);
    }

    /*
     * Play the selected playlist, or forget it if it is already the playing one.
     */
    private void playSpotifyPlaylist(int playlistPosition) {
        // Current playback always stops first, so a repeat tap on the playing playlist leaves
        // nothing playing.
        if (mPlaySpotify.isPlaying()) mPlaySpotify.stopSpotify();

        try {
            // Re-reads the same static response the rows were built from; mPlaySpotify must have
            // been built by spotifyStart's connected branch before any row is tapped.
            JSONArray items = SpotifyModel.jsonResponse.getJSONArray("items");

            // Get the selected playlist.
            JSONObject playlistInfo = items.getJSONObject(playlistPosition);

            String listUrl = playlistInfo.getString("uri");
            String listName = playlistInfo.getString("name");

            // Toggle: tapping A plays A and reports it, tapping A again clears the marker and
            // returns without notifying the host, and a third tap plays and reports A again.
            if (listUrl.equals(playingPlaylist)) {
                playingPlaylist = null;
                return;
            }
            // The host receives the URI and name of each newly started playlist.
            mListener.onChoosen(listUrl, listName);

            playingPlaylist = listUrl;
            mPlaySpotify.setPlaylist(listUrl);
            mPlaySpotify.spotifyPlay(0);

            Log.d(TAG, "Playlist URL: " +playlistInfo.getString("uri"));
        }
        catch (JSONException e) {
            Log.e(TAG, "Problem fetching items to JSONArray. " + e.getMessage());
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "Stänger av spotify");
        // The player exists only if the connected branch ran; stopping and disconnecting here
        // keeps playback from continuing after the fragment leaves its activity.
        if (mPlaySpotify != null) {
            mPlaySpotify.stopSpotify();
            mPlaySpotify.disconnectSpotify();
        }
    }


    /**
     * Highlights rows whose item text equals mChoosenUri; getChildCount counts only rows currently
     * laid out in listView, so off-screen rows are not checked.
     */
    private void findSelectedPlaylist() {
        Log.d(TAG, "Vald lista: " + mChoosenUri);
        for (int i = 0; i < listView.getChildCount(); i++) {

            if (listView.getItemAtPosition(i).toString().equals(mChoosenUri)) {
                listView.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.choosenRingtone));
            }
        }
    }

    /**
     * Resets each laid-out row of listView to the default background, undoing
     * findSelectedPlaylist's highlight.
     */
    private void setListViewBackground() {
        for (int i = 0; i < listView.getChildCount(); i++) {

            listView.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.soundListViewBackground));
        }
    }

}
