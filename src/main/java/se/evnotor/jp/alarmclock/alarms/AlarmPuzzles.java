package se.evnotor.jp.alarmclock.alarms;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.AlarmSettingsActivity;
import se.evnotor.jp.alarmclock.ui.puzzles.MathFragment;
import se.evnotor.jp.alarmclock.ui.puzzles.MqttFragment;
import se.evnotor.jp.alarmclock.ui.puzzles.TextFragment;

import timber.log.Timber;

/**
 * Shows the puzzle that has to be solved before an alarm is dismissed: 0 none, 1 math, 2 text,
 * 3 MQTT (the manual override while waiting for the MQTT dismiss message). Also keeps the default
 * puzzle setting.
 */
public class AlarmPuzzles {

    private static final String TAG = AlarmPuzzles.class.getName();
    private static final String PUZZLE_DIALOG_TAG = "alarm_puzzle_dialog";

    private static final int PUZZLE_NONE = 0;
    private static final int PUZZLE_MATH = 1;
    private static final int PUZZLE_TEXT = 2;
    private static final int PUZZLE_MQTT = 3;

    private final int mPuzzleType;
    private final FragmentManager mFragmentManager;
    private final OnPuzzleSolvedListener mOnPuzzleSolvedListener;
    private DialogFragment mPuzzleDialog;

    public interface OnPuzzleSolvedListener {
        void onPuzzleSolved(boolean solved);
    }

    /**
     * @param context The activity that hosts the puzzle dialog.
     */
    public AlarmPuzzles(Context context, int puzzleType, FragmentManager fragmentManager,
                        OnPuzzleSolvedListener listener) {
        mPuzzleType = puzzleType;
        mFragmentManager = fragmentManager;
        mOnPuzzleSolvedListener = listener;
    }

    /**
     * Shows the puzzle dialog. The dialog can be cancelled, which leaves the alarm ringing. A type
     * without a puzzle counts as solved at once.
     */
    public void show() {
        switch (mPuzzleType) {
            case PUZZLE_MATH:
                MathFragment mathFragment = new MathFragment();
                mathFragment.setOnMathPuzzleSolvedListener(this::onSolved);
                mPuzzleDialog = mathFragment;
                break;
            case PUZZLE_TEXT:
                TextFragment textFragment = new TextFragment();
                textFragment.setOnTextPuzzleSolvedListener(this::onSolved);
                mPuzzleDialog = textFragment;
                break;
            case PUZZLE_MQTT:
                MqttFragment mqttFragment = new MqttFragment();
                mqttFragment.setOnMqttOverrideListener(this::onSolved);
                mPuzzleDialog = mqttFragment;
                break;
            default:
                Timber.tag(TAG).w("No puzzle for type %s", mPuzzleType);
                mOnPuzzleSolvedListener.onPuzzleSolved(true);
                return;
        }
        mPuzzleDialog.show(mFragmentManager, PUZZLE_DIALOG_TAG);
    }

    private void onSolved(boolean success) {
        if (!success) {
            return;
        }
        dismiss();
        mOnPuzzleSolvedListener.onPuzzleSolved(true);
    }

    /**
     * Closes the puzzle dialog if it is shown.
     */
    public void dismiss() {
        if (mPuzzleDialog != null && mPuzzleDialog.isAdded()) {
            mPuzzleDialog.dismissAllowingStateLoss();
        }
        mPuzzleDialog = null;
    }

    public static String getPuzzleTitle(int puzzleType) {
        Context context = DataModel.getDataModel().getContext();
        switch (puzzleType) {
            case PUZZLE_MATH:
                return context.getString(R.string.puzzle_math_title);
            case PUZZLE_TEXT:
                return context.getString(R.string.puzzle_text_title);
            case PUZZLE_MQTT:
                return context.getString(R.string.puzzle_mqtt_title);
            case PUZZLE_NONE:
            default:
                return context.getString(R.string.puzzle_none_title);
        }
    }

    public static int getDefaultPuzzle() {
        return DataModel.getDataModel().getPreferences().getInt(AlarmSettingsActivity.KEY_DEFAULT_PUZZLE, PUZZLE_NONE);
    }

    public static void setDefaultPuzzle(int puzzleType) {
        DataModel.getDataModel().getPreferences().setInt(AlarmSettingsActivity.KEY_DEFAULT_PUZZLE, puzzleType);
    }

    public static String getDefaultPuzzleTitle() {
        return getPuzzleTitle(getDefaultPuzzle());
    }
}
