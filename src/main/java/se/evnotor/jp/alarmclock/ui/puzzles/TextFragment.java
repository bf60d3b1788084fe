/*
 * Shows a dialog with five random lowercase letters that the user must type back exactly.
 * onCreateView binds the shared puzzle layout, sets the OK handler, and calls createSolution,
 * which stores the string and shows it in the title view. On OK, the typed text is compared with
 * the stored string, and the listener is called only on a match.
 */
package se.evnotor.jp.alarmclock.ui.puzzles;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Random;

import se.evnotor.jp.alarmclock.R;

import timber.log.Timber;

public class TextFragment extends DialogFragment {

    String mCorrectString;
    /**
     * Alphabet the puzzle letters are drawn from. Each of the five positions picks one of its 26
     * letters, so there are 26^5 = 11,881,376 possible strings.
     */
    String mLetters = "abcdefghijklmnopqrstuvwxyz";

    TextView mTitleText;
    TextView mInfoText;
    TextView mErrorText;
    EditText mInputView;
    Button mOkButton;

    OnTextPuzzleSolvedListener mOnTextPuzzleSolvedListener;

    public interface OnTextPuzzleSolvedListener {
        public void onSolved(boolean success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_math_fragment, container);

        mTitleText = view.findViewById(R.id.puzzle_text);
        mInfoText = view.findViewById(R.id.puzzle_info);
        mErrorText = view.findViewById(R.id.puzzle_error);
        mInputView = view.findViewById(R.id.puzzle_input);
        mOkButton = view.findViewById(R.id.puzzle_ok);

        // Spreading the letters apart makes each one easier to read and copy.
        mTitleText.setLetterSpacing(0.3F);
        mInputView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mInfoText.setText(getString(R.string.puzzle_text_info));

        mOkButton.setOnClickListener(v -> {
            // Validate correct
            Timber.d("Input: %s", mInputView.getText().toString());
            // equals is case-sensitive, so "ABCDE" does not match "abcde". Extra spaces also make
            // the answer fail.
            if(mCorrectString.equals(mInputView.getText().toString())) {
                mOnTextPuzzleSolvedListener.onSolved(true);
            } else {
                mErrorText.setText("\"" + mInputView.getText().toString() + "\" is wrong");
            }
        });

        // Must run after mTitleText is bound, because createSolution writes the string into it.
        createSolution();

        mInputView.setOnFocusChangeListener((v, hasFocus) -> {
            mInputView.post(() -> {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mInputView, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        mInputView.requestFocus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Asks for the keyboard to be shown when the dialog window gets focus, in addition to
            // the focus listener set in onCreateView.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Builds the string one random index at a time into mLetters.
     */
    private void createSolution() {
        Random rand = new Random();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 5; i++) {
            builder.append(mLetters.charAt(rand.nextInt(mLetters.length())));
        }

        mCorrectString = builder.toString();
        Timber.d("Solution: %s", mCorrectString);
        mTitleText.setText(mCorrectString);
    }

    public void setOnTextPuzzleSolvedListener(OnTextPuzzleSolvedListener listener) {
        mOnTextPuzzleSolvedListener = listener;
    }
}
