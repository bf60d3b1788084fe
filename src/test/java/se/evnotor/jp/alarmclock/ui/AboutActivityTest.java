/*
 * Checks the About screen's list rows by adapter position: row 1 shows the version, row 2 starts
 * the libraries screen, row 3 opens the new-version dialog, and row 4 starts the intro and
 * finishes About. Each tap goes through clickRow, which idles the main looper so the started
 * activity or the dialog can be inspected straight afterwards. A second test shows that the
 * new-version dialog, shown as a fragment under a tag, is found again after the activity is
 * recreated.
 */
package se.evnotor.jp.alarmclock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.dialogs.NewVersionDialog;

/** J26: About shows the version and opens the libraries screen, the new-version dialog and the intro. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void versionLibrariesNewVersionDialogAndIntro() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        RecyclerView list = about.findViewById(R.id.about_recyclerview);
        // Row 1's texts, joined by ViewActions.texts, must contain the version name and number
        // shown.
        String version = ViewActions.texts(list.findViewHolderForAdapterPosition(1).itemView);
        assertTrue(version, version.contains("2.1.1 (110)"));

        // Libraries: its own screen, listing the libraries
        clickRow(list, 2);
        Intent libraries = shadowOf(about).getNextStartedActivity();
        assertEquals(LibrariesActivity.class.getName(), libraries.getComponent().getClassName());
        // Robolectric only records the intent, so the libraries screen is built from it here to
        // check its list.
        LibrariesActivity librariesActivity = Robolectric.buildActivity(LibrariesActivity.class, libraries).setup().get();
        String shown = ViewActions.texts(librariesActivity.<ListView>findViewById(R.id.libraries_list));
        assertTrue(shown, shown.contains("Volley") && shown.contains("Eclipse Paho"));

        // New-version dialog: OK marks it as seen
        clickRow(list, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shown = ViewActions.texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(about.getString(R.string.new_version_dialog_title)));
        // Pressing OK stores 9 under the app_version_name preference, the value checked next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(9, DataModel.getDataModel().getPreferences().getInt("app_version_name", 0));

        // Intro again: the intro starts and About closes
        clickRow(list, 4);
        Intent intro = shadowOf(about).getNextStartedActivity();
        assertEquals(FirstStartActivity.class.getName(), intro.getComponent().getClassName());
        // About finishes once it has started the intro.
        assertTrue(about.isFinishing());
    }

    @Test
    public void newVersionDialogFragmentSurvivesARotation() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        // Shown under the tag new_version; after recreate the fragment manager must still hold a
        // fragment with that tag.
        new NewVersionDialog(controller.get()).show(controller.get().getSupportFragmentManager(), "new_version");
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("new_version"));
    }

    private static void clickRow(RecyclerView list, int position) {
        // Idling after the tap lets the click's posted work finish before the caller inspects the
        // result.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
