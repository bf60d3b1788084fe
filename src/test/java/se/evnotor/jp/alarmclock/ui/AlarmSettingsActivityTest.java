/*
 * Robolectric tests for the alarm-defaults settings screen. Each test opens AlarmSettingsActivity
 * in setup, clicks rows of its list, fills in or picks a choice in the AlertDialog that opens, and
 * presses the positive button. The result is read back from the value shown in each row's second
 * text view, and a fresh AlarmValuesHolder checks that setAllDefault takes up the saved values.
 * Every UI step is followed by idle() so that dialogs and list updates settle before the next
 * lookup.
 */
package se.evnotor.jp.alarmclock.ui;

import static org.junit.Assert.assertEquals;
import static se.evnotor.jp.alarmclock.ViewActions.findView;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.ViewActions.row;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;

/**
 * J22: each alarm-default row's dialog saves its value, the list shows it and new alarms take it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {

    /**
     * Rebuilt by open() before each test; rowAt and value read rows from its list.
     */
    private AlarmSettingsActivity mActivity;

    @Before
    public void open() {
        // The system's alarm sounds can be opened, as on a device (the default sound row shows a title)
        Sounds.playable();
        // The activity is built after Sounds.playable(), so the list is set up with the sounds
        // already openable.
        mActivity = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        idle();
    }

    @Test
    public void dialogsSaveTheirValues() {
        // Rows 0 to 2 take a number typed into an EditText, and rows 3 and 5 take a pick from a
        // list; row 4 is left as it is.
        typeAndSave(0, "7");
        typeAndSave(1, "30");
        typeAndSave(2, "3");
        pickAndSave(3, 0); // no vibration
        pickAndSave(5, 1); // math puzzle
        // Row 6 has no dialog: one click flips the stored answer, so a second click here would
        // turn it back to yes.
        rowAt(6).performClick(); // confirm before deleting: yes -> no
        idle();

        assertEquals("7 minutes", value(0));
        assertEquals("30 seconds", value(1));
        assertEquals("3 minutes", value(2));
        assertEquals(mActivity.getString(R.string.no_vibrate), value(3));
        assertEquals(mActivity.getString(R.string.puzzle_math_title), value(5));
        assertEquals(mActivity.getString(R.string.no), value(6));

        // A new alarm starts from these defaults
        AlarmValuesHolder alarm = new AlarmValuesHolder();
        // As the three checks show, row 0 feeds the snooze length, row 3 the vibrate mode and row
        // 5 the puzzle.
        alarm.setAllDefault();
        assertEquals(7, alarm.getAlarmSnoozeLength());
        assertEquals(0, alarm.getVibrateMode());
        assertEquals(1, alarm.getAlarmPuzzle());
    }

    @Test
    public void emptyOrOverlongNumbers() {
        // An empty field saves the fallback, a number too long for an int keeps the old value
        typeAndSave(0, "");
        typeAndSave(1, "");
        // Eleven digits exceed Integer.MAX_VALUE (2147483647), so this save is dropped.
        typeAndSave(2, "99999999999");
        // Each row has its own fallback: an empty row 0 reads 1 minutes and an empty row 1 reads 0
        // seconds, while row 2 keeps its starting 20 minutes.
        assertEquals("1 minutes", value(0));
        assertEquals("0 seconds", value(1));
        assertEquals("20 minutes", value(2));
        // The value kept here is the 0 seconds saved by the empty field just above, not the
        // screen's initial value.
        typeAndSave(1, "99999999999");
        assertEquals("0 seconds", value(1));
    }

    private void typeAndSave(int row, String text) {
        rowAt(row).performClick();
        idle();
        // The dialog opened by the row click is the latest one Robolectric recorded, and its
        // single EditText is found by type in the dialog's view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = findView(dialog.getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickAndSave(int row, int choice) {
        rowAt(row).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView choices = findView(dialog.getWindow().getDecorView(), RecyclerView.class);
        // The RecyclerView holds one row per choice; clicking the holder at the given adapter
        // position selects it before the positive button saves.
        choices.findViewHolderForAdapterPosition(choice).itemView.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View rowAt(int position) {
        return row(mActivity.findViewById(R.id.alarm_settings_recyclerview), position);
    }

    /**
     * The shown value sits in the row's custom_text_2 and is read as plain text such as "7
     * minutes".
     */
    private String value(int position) {
        return ((TextView) rowAt(position).findViewById(R.id.custom_text_2)).getText().toString();
    }

    /**
     * Builds a CustomListCreator on a bare RecyclerView with two rows to check that a listener
     * attached after creation still receives clicks.
     */
    @Test
    public void aListWhoseListenerIsSetLaterGetsItsRowClicks() {
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(CustomListCreator.createStringArray("One", "first"));
        rows.add(CustomListCreator.createStringArray("Two", "second"));
        RecyclerView list = new RecyclerView(mActivity);
        CustomListCreator creator = CustomListCreator.getInstance(mActivity, list, rows);
        // This click comes before any listener is set and must pass without error or record.
        row(list, 0).performClick();
        List<Integer> clicked = new ArrayList<>();
        creator.setOnRowClickListener((v, pos) -> clicked.add(pos));
        row(list, 1).performClick();
        // Only the second click, at position 1, reaches the listener.
        assertEquals(List.of(1), clicked);
    }
}
