/*
 * Robolectric tests for the settings tab of the main screen. Setup marks the intro as seen, builds
 * AlarmsActivity2 and clicks the settings navigation item, so each test starts on the settings
 * list. Row clicks are checked through the intents they start: each intent is launched as the
 * expected activity, and the theme switch is followed into the restarted main screen.
 */
package se.evnotor.jp.alarmclock.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evnotor.jp.alarmclock.ViewActions.idle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Sounds;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.AboutActivity;
import se.evnotor.jp.alarmclock.ui.AlarmSettingsActivity;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;
import se.evnotor.jp.alarmclock.ui.HolidaysActivity;
import se.evnotor.jp.alarmclock.ui.LogOverview;
import se.evnotor.jp.alarmclock.ui.MqttSettingsActivity;
import se.evnotor.jp.alarmclock.ui.QuickAlarmsSettings;

/**
 * J21: the settings tab's rows open their screens, and the theme row switches the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The main activity with the settings tab selected; the theme test follows it into a restarted
     * instance.
     */
    private AlarmsActivity2 mActivity;

    @Before
    public void openSettingsTab() {
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        mActivity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        // idle() lets the fragment switch finish before the rows are looked up.
        mActivity.findViewById(R.id.navigation_settings).performClick();
        idle();
    }

    @Test
    public void rowsOpenTheirScreens() {
        // The system's alarm sounds can be opened, as on a device (alarm defaults shows the default's title)
        Sounds.playable();
        // Row 0 is "remove ads" while ads are shown, row 1 the theme
        Class<?>[] screens = {MqttSettingsActivity.class, AlarmSettingsActivity.class, HolidaysActivity.class,
                QuickAlarmsSettings.class, LogOverview.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The screens start at row 2, so MqttSettingsActivity is at row 2 and AboutActivity at
            // row 7.
            row(mActivity, i + 2).performClick();
            // The intent this click started is launched as the expected class; asSubclass gives
            // ViewActions.start a class typed as an Activity.
            Activity screen = ViewActions.start(shadowOf(mActivity).getNextStartedActivity(), screens[i].asSubclass(Activity.class)).get();
            // The class name is the failure message, so a screen that closes at start is named.
            assertFalse(screens[i].getName(), screen.isFinishing());
        }
    }

    @Test
    public void themeRowSwitchesTheme() {
        TextView theme = row(mActivity, 1).findViewById(R.id.custom_text_2);
        // Dark is the starting theme, shown as the row's value.
        assertEquals(mActivity.getString(R.string.settings_dark_theme), theme.getText().toString());
        // One click toggles to the other theme.
        row(mActivity, 1).performClick();

        // The main screen restarts on the settings tab in the light theme
        assertTrue(mActivity.isFinishing());
        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        // The restart intent carries START_SETTINGS_FRAGMENT_ACTION, so the new instance opens
        // straight on settings.
        assertEquals(AlarmsActivity2.START_SETTINGS_FRAGMENT_ACTION, restart.getAction());
        AlarmsActivity2 restarted = Robolectric.buildActivity(AlarmsActivity2.class, restart).setup().get();
        idle();
        theme = row(restarted, 1).findViewById(R.id.custom_text_2);
        assertEquals(mActivity.getString(R.string.settings_light_theme), theme.getText().toString());
        // Reading from its shadow confirms that the restarted activity applied the light main
        // theme.
        assertEquals(R.style.Theme_AppTheme_Main_Light, (int) shadowOf(restarted).callGetThemeResId());
    }

    /** The settings row at the position, scrolled into view. */
    static View row(Activity activity, int position) {
        return ViewActions.row(activity.findViewById(R.id.settings_recyclerview), position);
    }
}
