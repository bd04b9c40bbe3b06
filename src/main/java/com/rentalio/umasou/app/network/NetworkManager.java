/*
 * Builds the queue lazily. The first getInstance call builds it from that caller's application
 * context, and later calls ignore their context and return the same object, so every request
 * shares one queue and its threads.
 */
package com.rentalio.umasou.app.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue of the app, built on the application context.
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    private final RequestQueue mRequestQueue;

    private NetworkManager(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkManager(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
