/*
 * Drives the Home Assistant event dialog against a local server that is started for each test. It
 * checks that the dialog fills its domain and service spinners and field rows from that server. It
 * also checks that the composed call reaches the server with the configured token, and that a
 * refused token leaves a dialog that is empty but still usable. Setup starts the server and points
 * the shared preferences at its URL and token before any activity is built, and teardown closes
 * it. The helpers key and value reach into the field rows, and get reads back the calls the server
 * recorded.
 */
package se.evnotor.jp.alarmclock.homeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evnotor.jp.alarmclock.ViewActions.idle;
import static se.evnotor.jp.alarmclock.ViewActions.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import se.evnotor.jp.alarmclock.LocalServer;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.AddHomeAssistantEvent;
import se.evnotor.jp.alarmclock.ui.HomeAssistantActivity;

/**
 * J31: the Home Assistant event dialog, shown from an activity, lists the domains and services of the
 * server (stubs/servers/homeassistant_server.py) and sends the composed service call with the token.
 */
@RunWith(RobolectricTestRunner.class)
public class AddHomeAssistantEventTest {

    /**
     * The server is started with this token and the app is given the same one, so the dialog's
     * requests are accepted; the second test overrides only the app's copy.
     */
    private static final String TOKEN = "long-lived-token";

    /**
     * Created in startServer and closed in stopServer, so each test has its own server.
     */
    private LocalServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new LocalServer("homeassistant_server.py", "--token", TOKEN);
        // The preferences are set here, before any test builds the dialog, so its requests go to
        // this server's URL with this token.
        DataModel.getDataModel().getPreferences().setHomeAssistantUrl(mServer.url());
        DataModel.getDataModel().getPreferences().setHomeAssistantToken(TOKEN);
    }

    @After
    public void stopServer() throws InterruptedException {
        // A fresh server per test means its recorded calls start empty, which the single-call
        // assertion below relies on.
        mServer.close();
    }

    @Test
    public void listsTheServersServicesAndSendsTheComposedCall() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(HomeAssistantActivity.class).setup().get();
        AddHomeAssistantEvent dialog = AddHomeAssistantEvent.newInstance();
        dialog.show(activity.getSupportFragmentManager(), null);
        // Lets the dialog's loading from the server finish before the spinners and rows are read.
        idle();
        View view = dialog.getView();

        Spinner domains = view.findViewById(R.id.domain_spinner);
        Spinner services = view.findViewById(R.id.services_spinner);
        // The first domain and its first service are selected by default, so the service list and
        // description shown are those of light and turn_on.
        assertEquals(List.of("light", "switch", "homeassistant"), items(domains));
        assertEquals(List.of("turn_on", "turn_off"), items(services));
        assertEquals("Turn on one or more lights and adjust properties of the light.",
                ((TextView) view.findViewById(R.id.field_description)).getText().toString());

        // The service's fields: a first row is there; fill it and add a second
        ViewGroup fields = view.findViewById(R.id.fields_container_layout);
        assertEquals(1, fields.getChildCount());
        // A row's key spinner offers the selected service's field names, in server order.
        assertEquals(List.of("entity_id", "brightness", "color_name"), items(key(fields, 0)));
        value(fields, 0).setText("light.bedroom");
        view.findViewById(R.id.add_field).performClick();
        // Index 1 in the new row's key spinner is brightness, given the order asserted above.
        key(fields, 1).setSelection(1);
        value(fields, 1).setText("120");
        idle();
        // The info button finds the selected service's fields
        view.findViewById(R.id.hass_domain_info).performClick();
        // The info button's result is only observable through the log under the dialog's class
        // name, so the check looks for a message with that prefix that names a field.
        assertTrue(ShadowLog.getLogsForTag(AddHomeAssistantEvent.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("Domain info: ") && log.msg.contains("brightness")));

        view.findViewById(R.id.alarm_sound_save).performClick();
        idle();

        // One click on save must give exactly one recorded call.
        JSONArray calls = new JSONArray(get("/api/calls"));
        assertEquals(1, calls.length());
        JSONObject call = calls.getJSONObject(0);
        assertEquals("light", call.getString("domain"));
        assertEquals("turn_on", call.getString("service"));
        assertEquals(TOKEN, call.getString("token"));
        JSONObject data = call.getJSONObject("data");
        // The entity_id typed as a single string arrives as a one-element JSON array, while
        // brightness stays the string "120" rather than a number.
        assertEquals("[\"light.bedroom\"]", data.getJSONArray("entity_id").toString());
        assertEquals("120", data.getString("brightness"));
    }

    @Test
    public void aRefusedTokenOpensTheDialogWithNothingToChoose() {
        // This is set after startServer, so the server still expects TOKEN and refuses the
        // dialog's requests.
        DataModel.getDataModel().getPreferences().setHomeAssistantToken("wrong");
        AppCompatActivity activity = Robolectric.buildActivity(HomeAssistantActivity.class).setup().get();
        AddHomeAssistantEvent dialog = AddHomeAssistantEvent.newInstance();
        dialog.show(activity.getSupportFragmentManager(), null);
        idle();

        assertEquals(List.of(), items(dialog.getView().findViewById(R.id.domain_spinner)));
        // With nothing loaded there is no selected service, so no field row is created.
        assertEquals(0, ((ViewGroup) dialog.getView().findViewById(R.id.fields_container_layout)).getChildCount());
        // Its buttons work on nothing, without a crash
        dialog.getView().findViewById(R.id.add_field).performClick();
        dialog.getView().findViewById(R.id.hass_domain_info).performClick();
        dialog.getView().findViewById(R.id.alarm_sound_save).performClick();
        idle();
    }

    /**
     * Each TableRow holds the key spinner at child 0 and the value text at child 1.
     */
    private static Spinner key(ViewGroup fields, int row) {
        return (Spinner) ((TableRow) fields.getChildAt(row)).getChildAt(0);
    }

    private static EditText value(ViewGroup fields, int row) {
        return (EditText) ((TableRow) fields.getChildAt(row)).getChildAt(1);
    }

    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
        // The read-back request carries the same bearer token the app is given.
        connection.setRequestProperty("Authorization", "Bearer " + TOKEN);
        // The stream is closed by try-with-resources, and the body is decoded as UTF-8 for the
        // caller to parse as a JSON array.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
