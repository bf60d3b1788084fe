/*
 * Robolectric tests for the log screen, which reads entries written through LogDatabase and shows
 * them in a RecyclerView through LogEventAdapter. The first test walks the whole screen: the
 * ordering, the details dialog, swipe-to-delete with Snackbar undo, and clear-all with its
 * restart. The second test calls the adapter directly and binds one holder to entries of different
 * levels in turn, checking that no colour from an earlier binding survives.
 */
package se.evnotor.jp.alarmclock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.adapter.LogEventAdapter;
import se.evnotor.jp.alarmclock.database.LogDatabase;

/** J25: the log screen lists entries newest first, shows details, swipes one away with undo and clears all. */
@RunWith(RobolectricTestRunner.class)
public class LogOverviewTest {

    @Test
    public void listDetailsSwipeUndoAndClear() throws InterruptedException {
        LogDatabase.info("Oldest", "first entry");
        Thread.sleep(5); // entries are stamped with the wall clock, which Robolectric does not move
        LogDatabase.warn("Middle", "second entry");
        Thread.sleep(5);
        LogDatabase.error("Newest", "third entry");

        // The activity is built only after all three entries exist, so the list is filled at
        // setup.
        LogOverview activity = Robolectric.buildActivity(LogOverview.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.log_overview_recyclerview);
        // Entries are ordered by timestamp with the newest first, so the error written last heads
        // the list.
        assertEquals("Newest,Middle,Oldest", titles(list));

        // Tap the middle row: its details open in a dialog
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click's dialog is posted, so the looper is idled before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        String shown = ViewActions.texts(details.getWindow().getDecorView());
        // The collected text serves as the assertion message, so a failure shows what the dialog
        // held.
        assertTrue(shown, shown.contains("Middle") && shown.contains("second entry"));
        details.dismiss();

        // Swipe it away: gone from the list and the database; undo brings it back
        ViewActions.swipeRow(list, 1);
        // A swipe removes the row from the list and its entry from the table together, so three
        // entries become two.
        assertEquals("Newest,Oldest", titles(list));
        assertEquals(2, LogDatabase.getAllLogs().getCount());
        // The Snackbar's action restores both the row at its old position and the stored entry.
        ViewActions.clickSnackbarAction(activity.getWindow().getDecorView());
        assertEquals("Newest,Middle,Oldest", titles(list));
        assertEquals(3, LogDatabase.getAllLogs().getCount());

        // Clear all from the menu, confirmed: the table is empty and the screen comes back empty
        shadowOf(activity).clickMenuItem(R.id.log_settings_nav_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming clear-all is handled on the main looper, so the looper is idled before the
        // table is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // After clearing, getAllLogs returns null rather than an empty cursor.
        assertNull(LogDatabase.getAllLogs());
        // The screen restarts itself; the new instance is built from that intent and shows its
        // empty-list view.
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogOverview.class.getName(), restarted.getComponent().getClassName());
        LogOverview again = Robolectric.buildActivity(LogOverview.class, restarted).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.log_list_empty).getVisibility());
    }

    /**
     * Reads log_event_title from every shown row in order and joins them with commas, e.g.
     * "Newest,Middle,Oldest".
     */
    private static String titles(RecyclerView list) {
        return String.join(",", ViewActions.texts(list, R.id.log_event_title));
    }

    @Test
    public void aRecycledRowTakesTheColoursOfItsNewEntry() throws InterruptedException {
        LogDatabase.info("Plain", "ordinary entry");
        Thread.sleep(5); // entries are stamped with the wall clock, which Robolectric does not move
        LogDatabase.warn("Careful", "warning entry");
        Thread.sleep(5);
        LogDatabase.error("Broken", "error entry");
        RecyclerView list = Robolectric.buildActivity(LogOverview.class).setup().get().findViewById(R.id.log_overview_recyclerview);
        LogEventAdapter adapter = (LogEventAdapter) list.getAdapter();
        // Holders are made and bound by hand, so the list does no layout or recycling of its own;
        // view type 0 is passed for both holders.
        LogEventAdapter.ItemHolder fresh = adapter.onCreateViewHolder(list, 0);
        // Position 2 is the oldest entry, the info-level one, which gives the reference colours of
        // a plain row.
        adapter.onBindViewHolder(fresh, 2);
        LogEventAdapter.ItemHolder recycled = adapter.onCreateViewHolder(list, 0);
        // The recycled holder is bound first to the error entry at position 0 and then to the
        // warning at position 1.
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        int red = list.getContext().getColor(R.color.error_text_color);
        // After rebinding to the warning, the title must no longer carry the error red.
        assertTrue(red != ((TextView) recycled.itemView.findViewById(R.id.log_event_title)).getCurrentTextColor());

        adapter.onBindViewHolder(recycled, 2);
        // Once bound to the info entry, each of the three text views must match the fresh holder's
        // colour.
        for (int id : new int[] {R.id.log_event_title, R.id.log_event_date, R.id.log_event_description}) {
            assertEquals(((TextView) fresh.itemView.findViewById(id)).getCurrentTextColor(),
                ((TextView) recycled.itemView.findViewById(id)).getCurrentTextColor());
        }
        Drawable marker = recycled.itemView.findViewById(R.id.log_event_marker_layout).getBackground();
        // The marker's background must be a ColorDrawable of the same colour as the fresh row's;
        // if it is some other drawable, its toString becomes the failure message.
        assertTrue(marker.toString(), marker instanceof ColorDrawable);
        assertEquals(((ColorDrawable) fresh.itemView.findViewById(R.id.log_event_marker_layout).getBackground()).getColor(),
            ((ColorDrawable) marker).getColor());
    }
}
