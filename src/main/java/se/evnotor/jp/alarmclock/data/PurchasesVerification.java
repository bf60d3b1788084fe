/*
 * Sends a GET to the Google Play Developer API voided-purchases address for this app's package on
 * a background thread and hands the result string to onPostExecute. doInBackground returns the
 * body on HTTP 200, "connection_error" for other status codes, and "exception" when building the
 * URL, connecting or reading fails. onPostExecute parses that string as JSON and shows a toast
 * only when it holds a non-empty "error" object.
 */
package se.evnotor.jp.alarmclock.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesVerification extends AsyncTask<String, String, String> {

    private static final String TAG = PurchasesVerification.class.getCanonicalName();

    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s to read.
     */
    public static final int CONN_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    private String packageName;
    Context mContext;

    private URL url = null;
    private HttpURLConnection connection;

    public PurchasesVerification(Context context){
        this.mContext = context;
        this.packageName = mContext.getPackageName();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            url = new URL("https://www.googleapis.com/androidpublisher/v3/applications/" + packageName +
                    "/purchases/voidedpurchases");
        } catch (MalformedURLException e) {
            Log.e(TAG, "Exception creating URL", e);
            return "exception";
        }
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONN_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();
        } catch (IOException e) {
            Log.e(TAG, "Error opening connection", e);
            return "exception";
        }

        int responseCode;
        try {
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line terminators, so the body is rebuilt as one string with its
                // line breaks removed.
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
                bufferedReader.close();
                reader.close();
                return builder.toString();
            } else {
                return "connection_error";
            }

        } catch (IOException e) {
            Log.e(TAG, "Error with request", e);
            return "exception";
        } finally {
            // Runs on every return after the connection was opened, including the non-200 branch
            // and read failures.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            // The results "exception" and "connection_error" are not JSON, so they throw here and
            // are only logged.
            JSONObject object = new JSONObject(s);
            // getJSONObject throws when the body has no "error" object, so such a body also
            // reaches the catch; only a non-empty error object produces the toast.
            if (object.getJSONObject("error").length() > 0){
                Toast.makeText(mContext, "Error from API", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error from API. JSON: " + object.getJSONObject("error").toString());
                return;
            }



        } catch (JSONException e){
            Log.e(TAG, "Error with JSON", e);
        }
    }


}
