package com.seldarex.venus.api;

import android.text.TextUtils;

import com.a.a.a.f;
import com.a.a.a.g;
import com.a.a.k;
import com.a.a.l;
import com.seldarex.venus.VenusApplication;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();

    private l mRequestQueue;
    private static RequestManager sInstance = null;

    /**
     * Lazily created single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized RequestManager getInstance() {
        if (null == sInstance) {
            sInstance = new RequestManager();
        }

        return sInstance;
    }

    public l getRequestQueue() {
        if (null == mRequestQueue) {
            // Built on first use with the application context and the socket factory below.
            mRequestQueue = com.a.a.a.k.a(VenusApplication.getContext(), createSSLSocketFactory());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(k<T> req, String tag) {
        // set the default tag if tag is empty
        req.a(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().a(req);
    }

    private static f createSSLSocketFactory() {
        SSLSocketFactory sSLSocketFactory = null;
        try {
            final SSLContext sc = SSLContext.getInstance("SSL");
            // the default trust managers verify the server certificate
            sc.init(null, null, new SecureRandom());
            sSLSocketFactory = sc.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the SSL context could not be created.
        return sSLSocketFactory != null ? new g(null, sSLSocketFactory) : null;

    }
}
