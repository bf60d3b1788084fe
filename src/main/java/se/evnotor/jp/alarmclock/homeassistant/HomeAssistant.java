package se.evnotor.jp.alarmclock.homeassistant;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.Preferences;

/**
 * Client for the Home Assistant REST API. The server address and the long-lived access token are
 * read from the settings when the object is created. Callers run on the main thread, so each
 * request runs on its own worker thread and the caller waits for it for at most TIMEOUT ms.
 */
public class HomeAssistant {

    private static final String TAG = HomeAssistant.class.getName();

    /**
     * Milliseconds, used for connecting, for reading and for the caller's wait.
     */
    private static final int TIMEOUT = 5000;

    private final String mUrl;
    private final String mToken;

    public HomeAssistant() {
        Preferences preferences = DataModel.getDataModel().getPreferences();
        mUrl = preferences.getHomeAssistantUrl();
        mToken = preferences.getHomeAssistantToken();
    }

    /**
     * Sends GET /api + path, for example "/services" for the list of domains and their services.
     * @param path The path after "/api"
     * @return The answer as a JSONArray, empty when the request fails or the answer is not an array
     */
    public JSONArray getHomeAssistantServices(String path) {
        String response = request("GET", "/api" + path, null);
        if (response == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(response);
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception", e);
            return new JSONArray();
        }
    }

    /**
     * Calls a service: POST /api/services/domain/service with data as the JSON body.
     * @param serviceId The service as "domain.service", for example "light.turn_on"
     * @param id Not used by the request
     * @param data The service data
     */
    public void postHomeAssistantService(String serviceId, int id, JSONObject data) {
        int dot = serviceId.indexOf('.');
        String path = "/api/services/" + serviceId.substring(0, dot) + "/" + serviceId.substring(dot + 1);
        String response = request("POST", path, data.toString());
        Log.d(TAG, "Service " + serviceId + " response: " + response);
    }

    /**
     * Runs the request on a worker thread and waits for it.
     * @return The response body, or null on any error
     */
    private String request(String method, String path, String body) {
        FutureTask<String> task = new FutureTask<>(() -> send(method, path, body));
        new Thread(task, TAG).start();
        try {
            return task.get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Request " + method + " " + path + " failed", e);
            task.cancel(true);
            return null;
        }
    }

    private String send(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Authorization", "Bearer " + mToken);
            connection.setRequestProperty("Content-Type", "application/json");

            if (body != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Connection error code: " + code);
                return null;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }
}
