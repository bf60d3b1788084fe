package se.evnotor.jp.alarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.time.Duration;

/**
 * Test helpers: swipe a list row away with a finger's touch events (as ItemTouchHelper sees them),
 * press a Snackbar's action, and read the texts a view tree shows.
 */
public final class ViewActions {

    private ViewActions() {
    }

    /**
     * Drags the row at the given adapter position from its middle to the right edge and lets go, then
     * runs the animations and what the swipe posts.
     */
    public static void swipeRow(RecyclerView recyclerView, int position) {
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float x = recyclerView.getWidth() / 10f;
        long down = SystemClock.uptimeMillis();
        send(recyclerView, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            send(recyclerView, down, down + step * 16L, MotionEvent.ACTION_MOVE, x + step * recyclerView.getWidth() / 12f, y);
        }
        send(recyclerView, down, down + 11 * 16L, MotionEvent.ACTION_UP, x + 10 * recyclerView.getWidth() / 12f, y);
        idle();
    }

    /**
     * Clicks the action of the Snackbar shown in the given view tree (the undo button).
     */
    public static void clickSnackbarAction(View root) {
        View action = findSnackbarAction(root);
        if (action == null) {
            throw new AssertionError("No Snackbar with an action is shown");
        }
        action.performClick();
        idle();
    }

    /**
     * @return the texts of the visible TextViews under the view, in layout order, joined by "|"
     */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collectTexts(view, builder);
        return builder.toString();
    }

    private static void collectTexts(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), builder);
            }
        }
    }

    private static View findSnackbarAction(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view.findViewById(com.google.android.material.R.id.snackbar_action);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSnackbarAction(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void send(RecyclerView recyclerView, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        recyclerView.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
