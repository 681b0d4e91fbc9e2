/*
 * Holds one process-wide Volley RequestQueue, backed by a disk response cache and a plain HTTP
 * network, plus an ImageLoader with a small in-memory bitmap cache. The instance is created lazily
 * by whichever synchronized static method runs first, using that caller's Context for the cache
 * directory. sendRequest checks connectivity through ConnectionChangeReceiver, logs the request,
 * applies a retry policy and a tag, then enqueues it; the header builders supply the Map requests
 * send, reading the token and SapId from UserManagerSingleton.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public class NetworkCacheSingleton {

    private static NetworkCacheSingleton instance;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes of disk cache for responses.
     */
    private static final int REQUEST_CACHE_SIZE = 4 * 1024 * 1024;
    /**
     * LruCache counts entries by default, so this holds 32 bitmaps whatever their size.
     */
    private static final int IMAGE_CACHE_ENTRIES = 32;
    private static String CONTENT_TYPE = "application/json; charset=UTF-8";
    private static String DEVICE_TYPE="AND";
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Timeout of each try, in milliseconds: the 60 seconds that the Retrofit client allows a read.
     */
    private static final int REQUEST_TIMEOUT_TIME = 60 * 1000;
    private Cache mCache;
    /**
     * Initialized before the constructor body runs, so the queue built there can use it.
     */
    Network network = new BasicNetwork(new HurlStack());

    private NetworkCacheSingleton(Context context) {
        mCache = new DiskBasedCache(context.getCacheDir(), REQUEST_CACHE_SIZE);
        mRequestQueue = new RequestQueue(mCache, network);
        // Starting here means requests added later are dispatched without any further setup.
        mRequestQueue.start();

        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_ENTRIES);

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

    // Headers para usuarios que inician sesión.
    @Deprecated
    public static Map<String, String> getLoggedInHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", CONTENT_TYPE);
        params.put("AppID","<APP_ID>");
        params.put("Version","2.3.1");
        params.put("Token", UserManagerSingleton.getInstance().getToken());
        params.put("SapId", UserManagerSingleton.getInstance().getActiveUser().getSapId());
        params.put("DeviceType", DEVICE_TYPE);
        return params;
    }

    // Headers para realizar las operaciones en nombre del usuario seleccionado en la lista.
    public static Map<String, String> getSelectedUserHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", CONTENT_TYPE);
        params.put("AppID","<APP_ID>");
        params.put("Version","2.3.1");
        params.put("Token", UserManagerSingleton.getInstance().getToken());
        // Differs from the logged-in headers only in taking SapId from the selected user rather
        // than the active one.
        params.put("SapId", UserManagerSingleton.getInstance().getSelectedUser().getSapId());
        params.put("DeviceType", DEVICE_TYPE);
        return params;
    }

    // Headers para usuarios que aún no iniciaron sesión.
    public static Map<String, String> getLoggedOutHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", CONTENT_TYPE);
        params.put("DeviceType", DEVICE_TYPE);
        params.put("AppID","<APP_ID>");
        params.put("Version","2.3.1");
        // Before login no session exists, so Token and SapId are sent as -1.
        params.put("Token","-1");
        params.put("SapId","-1");
        return params;
    }

    public static synchronized RequestQueue getQueue(Context context) {
        if (instance == null)
            instance = new NetworkCacheSingleton(context);

        return instance.mRequestQueue;
    }

    public static synchronized void sendRequest(JsonObjectRequest request, Context context) throws NoConnectionException {

        if (instance == null)
            instance = new NetworkCacheSingleton(context);

        // A null active network fails fast with NoConnectionException instead of queueing a
        // request that cannot be sent.
        if(ConnectionChangeReceiver.getInstance().getActiveNetwork(context) == null) {
            throw new NoConnectionException(context);
        }

        Logger.logRequest(request, context);
        // With a 60 s initial timeout, one retry and multiplier 1.0, Volley adds timeout × 1.0
        // before retrying, so the first try waits 60 s and the retry 120 s; tagging with the
        // Context lets RequestQueue.cancelAll(context) drop every pending request from that
        // screen.
        instance.mRequestQueue
                .add(request
                        .setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_TIME, 1, 1.0f))
                        .setTag(context));

    }

    public static synchronized void sendRequest(JsonObjectRequest request, Context context, Object group) throws NoConnectionException {

        if (instance == null)
            instance = new NetworkCacheSingleton(context);

        if(ConnectionChangeReceiver.getInstance().getActiveNetwork(context) == null) {
            throw new NoConnectionException(context);
        }
        Logger.logRequest(request, context);

        // Same flow, but the caller's group object is the tag, so cancelAll(group) cancels a set
        // of requests across screens.
        instance.mRequestQueue
                .add(request
                        .setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_TIME, 1, 1.0f))
                        .setTag(group));

    }


    public static synchronized ImageLoader getImageLoader(Context context) {
        if (instance == null)
            instance = new NetworkCacheSingleton(context);

        return instance.mImageLoader;
    }

    /**
     * Returns null until one of the other static methods has created the instance.
     */
    public static synchronized NetworkCacheSingleton getInstance() {
        return instance;
    }

}
