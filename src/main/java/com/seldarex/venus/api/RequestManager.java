/*
 * Holds one lazily created Volley RequestQueue behind a singleton, and BaseRequest queues every
 * call through it with a tag. The queue uses the application context and an HurlStack over a
 * socket factory from an "SSL" SSLContext.
 */
package com.seldarex.venus.api;

import android.text.TextUtils;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.seldarex.venus.VenusApplication;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();

    private RequestQueue mRequestQueue;
    private static RequestManager sInstance = null;

    public static synchronized RequestManager getInstance() {
        if (null == sInstance) {
            sInstance = new RequestManager();
        }

        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (null == mRequestQueue) {
            mRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(VenusApplication.getContext(), createSSLSocketFactory());
        }

        // Built on the first call; later calls return the same queue.
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    private static HttpStack createSSLSocketFactory() {
        SSLSocketFactory sSLSocketFactory = null;
        try {
            final SSLContext sc = SSLContext.getInstance("SSL");
            // the default trust managers verify the server certificate
            sc.init(null, null, new SecureRandom());
            sSLSocketFactory = sc.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null if setting up the context throws, and Volley's newRequestQueue then builds
        // its default stack.
        return sSLSocketFactory != null ? new HurlStack(null, sSLSocketFactory) : null;

    }
}
