/*
 * Runs a Volley call whose answer is parsed into a JSONObject. The constructor sets caching, retry
 * and the cancelled state. Volley then calls getParams to build the form body and
 * parseNetworkResponse on its worker thread to turn the bytes into JSON. It calls deliverResponse
 * on the main thread to hand the object to the listener. A parse failure becomes a ParseError and
 * goes to the error listener passed to super.
 */
package com.rentalio.umasou.app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request whose answer is a JSONObject. POST params go in the form body; entries with a
 * null key or value are left out. A null url (BaseApi.requestUrl mutes a URL that way) makes a
 * request that starts cancelled, so the queue drops it without a network call or a callback.
 */
public class CustomRequest extends Request<JSONObject> {

    private final Map<String, String> mParams;
    private final Response.Listener<JSONObject> mListener;

    public CustomRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
        // Answers change with every action, so nothing is served from Volley's cache. No retry:
        // a repeated POST would act twice.
        setShouldCache(false);
        // Each attempt waits 10000 ms and none is repeated, so a slow answer fails once, after ten
        // seconds.
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        // Cancelling before the request is queued lets a muted URL go through the same add path as
        // a live one.
        if (url == null) {
            cancel();
        }
    }

    @Override
    protected Map<String, String> getParams() {
        // No params means no form body is written.
        if (mParams == null) {
            return null;
        }
        // A fresh map on every call leaves the caller's map untouched, e.g. {a=1, b=null} is sent
        // as {a=1}.
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and UTF-8 is used when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures end the same way: the error listener gets a ParseError and the success
            // listener is not called.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // With a null listener the answer is parsed and then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
