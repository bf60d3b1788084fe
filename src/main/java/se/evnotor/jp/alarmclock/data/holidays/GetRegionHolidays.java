/*
 * Fetches holiday data in the background from an HTTP API whose base URL comes from stored
 * preferences, and hands it to a registered listener on the main thread. doInBackground builds a
 * query from the action and country/region arguments, sends it and returns either the response
 * body or a marker string; onPostExecute turns that string into a JSONArray or an error code. The
 * listener must be set before the task runs, because onPostExecute calls it without a null check.
 * The action is kept in a field so the listener can tell which request finished.
 */
package se.evnotor.jp.alarmclock.data.holidays;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Async task to get calendarified holidays or similar, used by files that require holidays from the API
 */

public class GetRegionHolidays extends AsyncTask<String, String, String> {

    URL mUrl;
    HttpURLConnection mConnection;

    /**
     * Milliseconds: 10 seconds to connect, 15 seconds to read.
     */
    public final static int CONN_TIMEOUT = 10000, READ_TIMEOUT = 15000;
    public final static int HOLIDAYS_RESULT_CODE_OK = 0, HOLIDAYS_RESULT_CODE_ERROR = 1;
    private final static String TAG = GetRegionHolidays.class.getName();
    private OnResultListener mOnResultListener;
    private String mDownloadAction;

    @Override
    protected String doInBackground(String... params) {
        JSONArray holidaysJson = new JSONArray();

        try {
            mUrl = new URL(DataModel.getDataModel().getPreferences().getHolidaysApiUrl());
        } catch (MalformedURLException e) {
            Log.e(TAG, "URL Exception when creating", e);
            return "exception";
        }

        // params[0] is the action; the two known actions also read params[1] as country and
        // params[2] as region, so they need three arguments, while any other action sends only the
        // action parameter.
        mDownloadAction = params[0];

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("action", mDownloadAction);
        if(mDownloadAction.equals("getHolidaysForDateRange")){
            builder.appendQueryParameter("fromDate", DateFormat.holidayDateSyncFormat(System.currentTimeMillis())); // Today
            // 31556952000 ms is 365.2425 days, so the range runs from today to about one year
            // ahead.
            builder.appendQueryParameter("toDate", DateFormat.holidayDateSyncFormat(System.currentTimeMillis() + 31556952000L));
            builder.appendQueryParameter("country", params[1]);
            builder.appendQueryParameter("region", params[2]);
        } else if(mDownloadAction.equals("getHolidaysForYear")) {
            builder.appendQueryParameter("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            builder.appendQueryParameter("country", params[1]);
            builder.appendQueryParameter("region", params[2]);
        }
        // The encoded query has no leading question mark, e.g.
        // "action=getHolidaysForYear&year=...&country=...&region=...".
        String parameters = builder.build().getEncodedQuery();

        try {
            mConnection = (HttpURLConnection) mUrl.openConnection();
            mConnection.setRequestMethod("GET");
            mConnection.setReadTimeout(READ_TIMEOUT);
            mConnection.setConnectTimeout(CONN_TIMEOUT);
            mConnection.setDoInput(true);
            // Output is enabled because the query is written to the request body rather than
            // appended to the URL.
            mConnection.setDoOutput(true);

            /* Send parameters */
            OutputStream outputStream = mConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

            writer.write(parameters);
            writer.flush();
            writer.close();
            outputStream.close();

            mConnection.connect();
        } catch (IOException e) {
            Log.e(TAG, "Connection error", e);
            return "exception";
        }

        try {
            int code = mConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                /* Parse response */
                InputStreamReader responseStream = new InputStreamReader(mConnection.getInputStream());
                BufferedReader responseBuffer = new BufferedReader(responseStream);
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                // readLine drops line breaks, so a multi-line body is joined with no separator.
                while ((responseLine = responseBuffer.readLine()) != null) {
                    response.append(responseLine);
                }
                responseBuffer.close();
                responseStream.close();
                return response.toString();
            } else {
                Log.e(TAG, "Connection error code: " + code);
                return "connection_error";
            }
        } catch (IOException e) {
            Log.e(TAG, "Error with request", e);
            return "exception";
        } finally {
            // Runs on every exit from this try, including the successful return of the body.
            mConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.d(TAG, "Async result: " + result);

        // A marker string counts as an error, and any other body still becomes an error below if
        // it does not parse as a JSON array, such as a JSON object.
        int errorType = result.equals("exception") || result.equals("connection_error") ? HOLIDAYS_RESULT_CODE_ERROR : HOLIDAYS_RESULT_CODE_OK;
        JSONArray resultArray = null;
        try {
            resultArray = new JSONArray(result);
        } catch (JSONException e) {
            Log.e(TAG, "Error with JSON", e);
            errorType = HOLIDAYS_RESULT_CODE_ERROR;
        }

        if(errorType != HOLIDAYS_RESULT_CODE_OK){
            // On error the listener gets null with the error code, never a partly parsed array.
            mOnResultListener.onResult(null, HOLIDAYS_RESULT_CODE_ERROR, mDownloadAction);
        } else {
            mOnResultListener.onResult(resultArray, HOLIDAYS_RESULT_CODE_OK, mDownloadAction);
        }
    }

    public void setOnResultListener(OnResultListener onResultListener){
        mOnResultListener = onResultListener;
    }

    public interface OnResultListener {
        void onResult(@Nullable JSONArray result, int resultCode, String downloadAction);
    }
}
