/*
 * Shows a dialog for picking an alarm sound. `newInstance` stores the current title and URI in
 * static fields, and the pager adapter later reads the URI to build the single
 * `LocalSoundFragment` page. That page reports the picked sound to the host activity on its own.
 * This dialog only tells the host, through `OnSaveListener`, whether the user saved or cancelled,
 * and then dismisses itself. Creating the dialog also asks for the read-storage permission, so
 * local sound files can be listed.
 */
package se.evnotor.jp.alarmclock.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.services.Permissions;

public class AlarmSoundFragment extends DialogFragment {
  private static final String TAG = "AlarmSoundFragment";

  /**
   * Static, so the values given to `newInstance` are shared by every instance and stay until the
   * next `newInstance` call.
   */
  private static String mChoosenTitle;
  private static String mChoosenUri;

  private OnSaveListener mListener;

  Button mLocalBtn;
  Button mSaveBtn;
  Button mCancelBtn;
  Button spotifyBtn;


  ViewPager viewPager;
  View view;

  public interface OnSaveListener {
    void onSaved(boolean isSaved);
  }

  /**
   * Builds the dialog with no arguments bundle; the title and URI reach the page only through the
   * static fields set here.
   */
  public static AlarmSoundFragment newInstance(String title, String uri) {
    Log.d(TAG, "Markerad uri: " + uri);
    mChoosenTitle = title;
    mChoosenUri = uri;
    return new AlarmSoundFragment();
  }


  //get and send data from/to activity
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mListener = (OnSaveListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSaveListener");
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Permissions.checkPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE");
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.fragment_alarm_sound, container, false);
    // Touches outside the dialog do not cancel it, so the buttons are the normal way to close it.
    getDialog().setCanceledOnTouchOutside(false);

    mLocalBtn = view.findViewById(R.id.localAlarmsBtn);
    mSaveBtn = view.findViewById(R.id.alarm_sound_save);
    mCancelBtn = view.findViewById(R.id.alarm_sound_cancel);

    // The lambda reads `viewPager` only when clicked, by which time it has been assigned further
    // down in this method.
    mLocalBtn.setOnClickListener(v -> viewPager.setCurrentItem(0, true));
    // Save and cancel both notify the host before dismissing; the boolean tells the host which one
    // it was.
    mSaveBtn.setOnClickListener(v -> {
      mListener.onSaved(true);
      dismiss();
    }); // End on save click method
    mCancelBtn.setOnClickListener(v -> {
      mListener.onSaved(false);
      dismiss();
    }); // End on cancel click method

    // Page 0 is shown first, so its tab button starts in the active colour.
    mLocalBtn.setTextColor(getResources().getColor(R.color.soundBtnsTextActive));

    viewPager = view.findViewById(R.id.sound_fragment_container);
      viewPager.setOnPageChangeListener(
              new ViewPager.OnPageChangeListener() {
                // This method will be invoked when the current page is scrolled
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // This method will be invoked when a new page becomes selected.
                @Override
                public void onPageSelected(int position) {
                  //Change color
                  if (position == 0){
                    mLocalBtn.setTextColor(getResources().getColor(R.color.soundBtnsTextActive));
                  }

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
              });


    // Child fragment manager, so the page fragment's lifecycle follows this dialog.
    viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
    return view;
  }


  private class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Created once per adapter, from whatever URI the static field holds when the adapter is built
     * in `onCreateView`.
     */
    private final LocalSoundFragment localSoundFragment = LocalSoundFragment.newInstance(mChoosenUri);

    public PagerAdapter(FragmentManager fm) {
      super(fm);
      // Begins and commits a transaction that holds no operations.
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.commit();
    }


    public Fragment getItem (int index){
      switch (index) {
        case 0: // Fragement # 0 - This will show localSoundFragment
          return localSoundFragment;
        case 1:
          return null;
      }
      return null;
    }


    @Override
    public int getCount () {
      // With a count of 1, the pager only ever asks `getItem` for index 0.
      return 1;
    }


  }// End of PagerAdapter class

  /**
   * Dismisses the dialog on an `ACTION_OUTSIDE` event and returns false in every case.
   */
  public boolean onTouchEvent(MotionEvent event) {

    {
      if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
        System.out.println("TOuch outside the dialog ******************** ");
        this.dismiss();
      }
    }
    return false;
  }// End onTouchEvent


  @Override
  public void onResume() {
    super.onResume();
  }
}
