/*
 * Gives process-wide access through getInstance, which returns the object that onCreate stores.
 * onCreate builds each helper once on the application context, together with a Volley RequestQueue
 * on HurlStack with a disk cache and an ImageLoader backed by a small in-memory cache. Callers use
 * the getters only after onCreate has run. trackException and trackEvent write to the log and
 * nowhere else.
 */
package mellevel.app.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import mellevel.app.R;
import mellevel.app.util.AccountUtil;
import mellevel.app.util.AppUpdateAndMessageUtil;
import mellevel.app.util.AppUsageUtil;
import mellevel.app.util.NotificationUtil;
import mellevel.app.util.PrefManager;

/**
 * The Application. It holds one of each helper, built in onCreate with the application context,
 * and the Volley request queue that every API call and image load uses.
 */
public class MyApplication extends Application {
    /**
     * Log tag shared by both tracking methods.
     */
    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Null until onCreate runs. Android creates content providers before Application.onCreate, so
     * a provider's own onCreate cannot rely on it.
     */
    private static MyApplication instance;

    private PrefManager prefManager;
    private AppUsageUtil appUsageUtil;
    private NotificationUtil notificationUtil;
    private AppUpdateAndMessageUtil appUpdateAndMessageUtil;
    private AccountUtil accountUtil;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * The field is written once per process in onCreate; synchronized here only guards this read.
     */
    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance already returns this while the helpers below are
        // constructed.
        instance = this;
        // AppUpdateAndMessageUtil builds its AppCompat AlertDialog on this context, which does not
        // take the manifest's theme by itself.
        setTheme(R.style.AppTheme);

        // The application context lasts as long as the process, so helpers can keep it without
        // holding on to a screen.
        Context context = getApplicationContext();
        prefManager = new PrefManager(context);
        appUsageUtil = new AppUsageUtil(context);
        notificationUtil = new NotificationUtil(context);
        appUpdateAndMessageUtil = new AppUpdateAndMessageUtil(context);
        accountUtil = new AccountUtil(context);

        // HurlStack only: Volley.newRequestQueue would reach for the org.apache.http stack.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // The queue dispatches nothing until start runs its cache and network threads.
        requestQueue.start();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts entries, so this keeps at most 20 bitmaps whatever
            // their byte size, and drops the least recently used one first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public PrefManager getPrefManager() {
        return prefManager;
    }

    public AppUsageUtil getAppUsageUtil() {
        return appUsageUtil;
    }

    public NotificationUtil getNotificationUtil() {
        return notificationUtil;
    }

    public AppUpdateAndMessageUtil getAppUpdateAndMessageUtil() {
        return appUpdateAndMessageUtil;
    }

    public AccountUtil getAccountUtil() {
        return accountUtil;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * No analytics service here: the exception is only logged.
     */
    public void trackException(Exception e) {
        Log.e(TAG, "Tracked exception", e);
    }

    /**
     * Logged at info level as "Event category / action / label"; a null part prints as "null".
     */
    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, "Event " + category + " / " + action + " / " + label);
    }
}
