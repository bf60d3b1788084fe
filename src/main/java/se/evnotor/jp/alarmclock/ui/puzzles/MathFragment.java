/*
 * Shows a dialog with a random arithmetic question and tells a listener when the typed answer is
 * right. onCreateView binds the shared puzzle layout, wires the OK button, then calls createMath,
 * which draws the numbers and operation, and updateViews, which shows the question. The answer is
 * held in mCorrect and the question text in mMathString. The listener must be set with
 * setOnMathPuzzleSolvedListener before the user can press OK, since the click handler calls it
 * without a check.
 */
package se.evnotor.jp.alarmclock.ui.puzzles;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Random;

import se.evnotor.jp.alarmclock.R;

import timber.log.Timber;

public class MathFragment extends DialogFragment {

    public static final int MATH_PUZZLE_ADD = 0;
    public static final int MATH_PUZZLE_SUBTRACT = 1;
    public static final int MATH_PUZZLE_MULTIPLY = 2;

    /**
     * Question text such as "3 x 9"; it is set only by createSolution.
     */
    String mMathString;
    /**
     * Expected answer. Subtraction can make it negative, down to -10.
     */
    int mCorrect;

    int mFirstNum;
    int mLastNum;
    /**
     * One of the MATH_PUZZLE_* values, drawn in createMath.
     */
    int mMathType;

    TextView mMathText;
    TextView mInfoText;
    TextView mErrorText;
    EditText mMathInput;
    Button mMathButton;

    /**
     * Called with true only on a correct answer; a wrong answer shows an error and never calls it.
     */
    OnMathPuzzleSolved mOnMathPuzzleSolvedListener;

    public interface OnMathPuzzleSolved {
        public void mathPuzzleSolved(boolean success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_math_fragment, container);

        mMathText = view.findViewById(R.id.puzzle_text);
        mInfoText = view.findViewById(R.id.puzzle_info);
        mErrorText = view.findViewById(R.id.puzzle_error);
        mMathInput = view.findViewById(R.id.puzzle_input);
        mMathButton = view.findViewById(R.id.puzzle_ok);
        // Digits and a minus sign are the only keys accepted, since subtraction answers can be
        // negative.
        mMathInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        mMathInput.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));

        mInfoText.setText(getString(R.string.puzzle_math_info));

        mMathButton.setOnClickListener(v -> {
            // The old error is cleared first, so an answer that can't be parsed leaves the error
            // line empty.
            mErrorText.setText("");
            String answerStr = mMathInput.getText().toString();
            int answer;

            try {
                // Empty input or a lone "-" makes parseInt throw, and the click is then ignored.
                answer = Integer.parseInt(answerStr);
            } catch (Exception ex) {
                //Do nothing
                return;
            }

            if(answer == mCorrect) {
                mOnMathPuzzleSolvedListener.mathPuzzleSolved(true);
            } else {
                mErrorText.setText("\"" + answerStr + "\" is wrong");
            }
        });

        // createMath must run before updateViews, which only copies mMathString into the text
        // view.
        createMath();
        updateViews();

        mMathInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Posting delays showing the keyboard until later on the UI thread, after the focus
            // change has been handled.
            mMathInput.post(() -> {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mMathInput, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        mMathInput.requestFocus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Picks two numbers from 0 to 10 and one of the three operations, then sets the answer and
     * question text. The outer loop always ends after one pass. For multiplication, numbers are
     * drawn again until the product is at most 32. For example, 7 x 6 = 42 is rejected, and a new
     * draw of 3 and 9 gives 27.
     */
    private void createMath() {
        boolean solutionFound = false;

        while(!solutionFound) {
            mFirstNum = new Random().nextInt(11);
            mLastNum = new Random().nextInt(11);
            mMathType = new Random().nextInt(3);
            if(mMathType == MATH_PUZZLE_MULTIPLY) {
                createSolution();

                // Keep multiplication answers small
                while(mCorrect > 32) {
                    mFirstNum = new Random().nextInt(11);
                    mLastNum = new Random().nextInt(11);

                    // Only mCorrect changes here, so mMathString still holds the rejected pair
                    // until the createSolution call below.
                    mCorrect = mFirstNum * mLastNum;
                    if(mCorrect <= 32) {
                        break;
                    }
                }
            }

            solutionFound = true;
        }
        // Rebuilds both answer and text from the final numbers, so the multiplication question
        // matches its redrawn operands.
        createSolution();
    }

    /**
     * Works out mCorrect and mMathString from mFirstNum, mLastNum and mMathType. An unknown type
     * leaves both unchanged.
     */
    private void createSolution() {
        switch(mMathType) {
            case MATH_PUZZLE_ADD:
                mCorrect = mFirstNum + mLastNum;
                mMathString = mFirstNum + " + " + mLastNum;
                break;

            case MATH_PUZZLE_SUBTRACT:
                mCorrect = mFirstNum - mLastNum;
                mMathString = mFirstNum + " - " + mLastNum;
                break;

            case MATH_PUZZLE_MULTIPLY:
                mCorrect = mFirstNum * mLastNum;
                mMathString = mFirstNum + " x " + mLastNum;
                break;

            default:
                break;
        }

        Timber.d("Correct answer is: %s", mCorrect);
    }

    private void updateViews() {
        mMathText.setText(mMathString);
    }

    public void setOnMathPuzzleSolvedListener(OnMathPuzzleSolved listener) {
        mOnMathPuzzleSolvedListener = listener;
    }
}
