package se.evnotor.jp.alarmclock.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.evnotor.jp.alarmclock.R;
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

    private AlarmsActivity2 mActivity;

    @Before
    public void openSettingsTab() {
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        mActivity = Robolectric.buildActivity(AlarmsActivity2.class).setup().get();
        mActivity.findViewById(R.id.navigation_settings).performClick();
        idle();
    }

    @Test
    public void rowsOpenTheirScreens() {
        // The system's alarm sounds can be opened, as on a device (alarm defaults shows the default's title)
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Row 0 is "remove ads" while ads are shown, row 1 the theme
        Class<?>[] screens = {MqttSettingsActivity.class, AlarmSettingsActivity.class, HolidaysActivity.class,
                QuickAlarmsSettings.class, LogOverview.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            row(mActivity, i + 2).performClick();
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            idle();
            assertFalse(screens[i].getName(), screen.isFinishing());
        }
    }

    @Test
    public void themeRowSwitchesTheme() {
        TextView theme = row(mActivity, 1).findViewById(R.id.custom_text_2);
        assertEquals(mActivity.getString(R.string.settings_dark_theme), theme.getText().toString());
        row(mActivity, 1).performClick();

        // The main screen restarts on the settings tab in the light theme
        assertTrue(mActivity.isFinishing());
        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AlarmsActivity2.START_SETTINGS_FRAGMENT_ACTION, restart.getAction());
        AlarmsActivity2 restarted = Robolectric.buildActivity(AlarmsActivity2.class, restart).setup().get();
        idle();
        theme = row(restarted, 1).findViewById(R.id.custom_text_2);
        assertEquals(mActivity.getString(R.string.settings_light_theme), theme.getText().toString());
        assertEquals(R.style.Theme_AppTheme_Main_Light, (int) shadowOf(restarted).callGetThemeResId());
    }

    /** The settings row at the position, scrolled into view. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.settings_recyclerview);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
