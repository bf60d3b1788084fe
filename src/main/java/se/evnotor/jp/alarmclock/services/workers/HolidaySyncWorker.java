/*
 * Fetches the coming year's holidays for each non-custom region from a web service and stores them
 * through HolidayModel. doWork first asks HolidayModel whether a sync is due, then requests one
 * region at a time and blocks on a latch until a Volley listener has handled that region's reply.
 * The error listener sets the shared loopError flag, which stops the loop and makes the run return
 * retry. The last-sync time is saved only when every requested region answered successfully.
 */
package se.evnotor.jp.alarmclock.services.workers;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.HttpRequestSingleton;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;

import timber.log.Timber;

public class HolidaySyncWorker extends Worker {
    private static final String TAG = HolidaySyncWorker.class.getName();

    /**
     * Written by the error listener on another thread and read by the worker thread after the
     * latch; the countDown and await pair makes that write visible here.
     */
    boolean loopError = false;
    Context mContext;

    public HolidaySyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = DataModel.getDataModel().getContext();
    }

    @NonNull
    @Override
    public Result doWork() {

        // Returning success when no sync is due ends this run without a retry; the periodic job
        // runs again next period.
        if(!HolidayModel.timeForSync()) {
            Timber.d("Not time for sync yet");
            LogDatabase.info("No sync yet", null);
            return Result.success();
        }

        List<HolidayModel> regions = HolidayModel.getAllRegions(mContext);
        // With no regions, success is returned without recording a last-sync time.
        if(regions == null) {
            return Result.success();
        }

        for(int i = 0; i< regions.size(); i++) {
            final HolidayModel region = regions.get(i);

            // Regions whose country is "Custom" are never requested from the service.
            if(region.getCountry().equals("Custom")) {
                continue;
            }

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("fromDate", DateFormat.holidayDateSyncFormat(System.currentTimeMillis()));
            // 31556952000 ms is 365.2425 days, so the range runs from now to about one year ahead.
            params.put("toDate", DateFormat.holidayDateSyncFormat(System.currentTimeMillis() + 31556952000L));
            params.put("country", region.getCountryShort());
            params.put("region", region.getRegion());

            Log.d(TAG, "Code: " + region.getCode());

            String url = HolidayModel.getHolidaysUrlString("getHolidaysForDateRange", params);

            Cache cache = new DiskBasedCache(mContext.getCacheDir(), 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());
            RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();

            // One latch per region, counted down by whichever listener runs, so await returns once
            // this region has an answer of either kind.
            final CountDownLatch answered = new CountDownLatch(1);
            JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d(TAG, "Response: " + response);
                            LogDatabase.info("Response from holidays successful! ", null);
                            // The parsed dates are stored before countDown, so they are saved
                            // before the loop moves to the next region.
                            HolidayModel.updateSyncedHolidayDates(HolidayModel.createModelListFromJson(response, region));
                            answered.countDown();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogDatabase.error(mContext.getString(R.string.log_holiday_sync_fail), null);
                            // Ends the loop and makes the run retry, after the request's backoff
                            // policy.
                            loopError = true;
                            Log.e(TAG, "Error with response", error);
                            answered.countDown();
                        }
                    });

            HttpRequestSingleton.getInstance(mContext).addToRequestQueue(getRequest);
            // The listeners run on the main thread: wait for this region's answer before loopError is read
            try {
                answered.await();
            } catch (InterruptedException e) {
                // An interrupted wait is treated like a failed request, so the loop stops and the
                // run ends with retry.
                loopError = true;
            }

            if(loopError){
                Log.d(TAG, "Sync error");
                break;
            }
        }

        // A retry leaves the last-sync time unchanged, so timeForSync is asked again on the next
        // attempt.
        if(loopError){
            return Result.retry();
        }
        // Reached only when no region failed and the wait was never interrupted.
        HolidayModel.setLastSync(System.currentTimeMillis());
        return Result.success();
    }
}
