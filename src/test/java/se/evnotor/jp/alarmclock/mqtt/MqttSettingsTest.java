/*
 * Drives the MQTT settings screen through its list rows. saveHost opens the host row's dialog,
 * fills its first two text fields with MqttBroker.HOST and a port, and presses OK. The first test
 * then waits for the result notification under id 102 and for MqttForegroundService to be gone. It
 * does this once for the broker's port and once for a free port nothing listens on. The second
 * test opens the dialog from row 2 and checks it is no longer showing after pause,
 * saveInstanceState and stop.
 */
package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.LocalServer;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.ui.MqttSettingsActivity;

/**
 * J15: the host and port typed in the MQTT settings are saved and tested; the test connection
 * notification reports success for the broker and the error for a port nothing listens on.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttSettingsTest {

    @Test
    public void savedHostIsTestedWithNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing listens on this free port, so the second save must fail to connect.
        int closedPort = LocalServer.freePort();
        MqttBroker.ensureRunning();
        try (AndroidServices android = new AndroidServices()) {
            MqttSettingsActivity screen = Robolectric.buildActivity(MqttSettingsActivity.class).setup().get();

            saveHost(screen, String.valueOf(MqttBroker.PORT));
            // Both conditions must hold, so the second save starts only after the first test
            // connection's service has stopped.
            assertTrue(android.runUntil(() -> testResult(notifications) != null
                    && android.running(MqttForegroundService.class) == null, 10000));
            assertEquals("Connection successful", testResult(notifications));

            // Cleared so that testResult reads the second outcome and not the first.
            notifications.cancelAll();
            saveHost(screen, String.valueOf(closedPort));
            assertTrue(android.runUntil(() -> testResult(notifications) != null
                    && android.running(MqttForegroundService.class) == null, 10000));
            assertEquals("Unable to connect to server", testResult(notifications));
        }
    }

    /** Leaving with the defaults dialog open, the state saved before the screen stops (as before Android 9). */
    @Test
    public void leavingWithDefaultsDialogOpen() {
        ActivityController<MqttSettingsActivity> screen = Robolectric.buildActivity(MqttSettingsActivity.class).setup();
        RecyclerView rows = screen.get().findViewById(R.id.mqtt_settings_recyclerview);
        ViewActions.idle();
        // Position 2 is the row whose click opens the dialog checked below.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        ViewActions.idle();
        screen.pause().saveInstanceState(new Bundle()).stop();
        ViewActions.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Host row: type the broker's address and the port, OK. */
    private static void saveHost(MqttSettingsActivity screen, String port) {
        RecyclerView rows = screen.findViewById(R.id.mqtt_settings_recyclerview);
        ViewActions.idle();
        // Row 0 is the host row; the dialog it opens is taken as the latest dialog shown.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's views takes the host, the second the port.
        List<EditText> fields = ViewActions.findAll(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(MqttBroker.HOST);
        fields.get(1).setText(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the text of notification 102, or null until that notification is posted.
     */
    private static String testResult(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(102);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
