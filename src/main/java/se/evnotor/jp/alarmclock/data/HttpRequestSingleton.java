package se.evnotor.jp.alarmclock.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

/**
 * Holds the app's one Volley RequestQueue, started on first use and kept for the life of the
 * process.
 */
public class HttpRequestSingleton {

    private static final String TAG = HttpRequestSingleton.class.getName();

    /** Size of the response cache in the app's cache directory: 1 MiB */
    private static final int CACHE_SIZE_BYTES = 1024 * 1024;

    private static HttpRequestSingleton sInstance;

    private final RequestQueue mRequestQueue;

    private HttpRequestSingleton(Context context) {
        mRequestQueue = new RequestQueue(new DiskBasedCache(context.getCacheDir(), CACHE_SIZE_BYTES),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * Synchronized because it is also called from WorkManager threads.
     * @param context Any context; only the application context is kept
     * @return the single instance
     */
    public static synchronized HttpRequestSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpRequestSingleton(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Queues a request. Its listeners are called on the main thread.
     * @param request The request to send
     */
    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
