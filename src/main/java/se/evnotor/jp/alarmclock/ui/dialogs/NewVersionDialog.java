package se.evnotor.jp.alarmclock.ui.dialogs;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

public class NewVersionDialog extends DialogFragment {

  Context mContext;

  public NewVersionDialog() {
    // Required empty public constructor, used when the framework re-creates the dialog
  }

  /**
   * onAttach does not replace mContext, which keeps this constructor's value.
   */
  public NewVersionDialog(Context context) {
    mContext = context;
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

  }
}
