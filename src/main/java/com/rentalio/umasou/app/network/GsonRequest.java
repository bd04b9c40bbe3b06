/*
 * Sends a Volley request and decodes the response body into the requested class with a Gson
 * instance built in the constructor, where MatchaCards gets its own deserializer created from the
 * given Context. The constructor picks GET or POST. getHeaders and getParams hand back the
 * caller's maps. parseNetworkResponse turns the raw bytes into T or a ParseError, and
 * deliverResponse passes the parsed T on to the listener.
 */
package com.rentalio.umasou.app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.rentalio.umasou.app.card.MatchaCards;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request that parses the response body with Gson into the given class.
 * Uses POST when post parameters are given or isPost is set, otherwise GET.
 */
public class GsonRequest<T> extends Request<T> {

	private static final String PROTOCOL_CHARSET = "utf-8";

	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

	private final Class<T> mClazz;
	private final Map<String, String> mHeaders;
	private final Map<String, String> mPostParams;
	private final Response.Listener<T> mListener;
	private final Gson mGson;
	private final Context mContext;

	public GsonRequest(Context context, String url, Class<T> clazz, Map<String, String> headers,
			 Map<String, String> postParams, boolean isPost, Response.Listener<T> listener, Response.ErrorListener errorListener) {

		// POST is chosen whenever postParams is non-null or isPost is true; only postParams null
		// with isPost false gives GET.
		super((postParams == null && !isPost) ? Method.GET : Method.POST, url, errorListener);
		mContext = context;
		mClazz = clazz;
		mHeaders = headers;
		mPostParams = postParams;
		mListener = listener;

		GsonBuilder gb = new GsonBuilder();
		// Gson here writes nulls, allows NaN and Infinity, leaves HTML characters unescaped and
		// writes object map keys as arrays; the MatchaCards adapter takes mContext, so mContext
		// must be assigned before this line.
		mGson = gb.serializeNulls().enableComplexMapKeySerialization().serializeSpecialFloatingPointValues()
				.disableHtmlEscaping().registerTypeAdapter(MatchaCards.class, new MatchaCards.CardsDeserializer(mContext))
				.create();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A null headers map falls back to Volley's default headers.
		return (mHeaders != null) ? mHeaders : super.getHeaders();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {

		Response<T> rsp = null;
		try {

			// The charset comes from the response's Content-Type header, with Volley's default
			// used when none is declared.
			String json = new String(
					response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// Parsing the cache headers lets Volley cache this response under its own rules.
			rsp = Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both caught failures become a ParseError for the error listener; other runtime
			// exceptions thrown by a deserializer are not caught here.
			rsp = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			rsp = Response.error(new ParseError(e));
		}
		return rsp;
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// May be null, and then the request is sent without form parameters.
		return mPostParams;
	}

	@Override
	protected String getParamsEncoding() {
		// Form parameters are encoded as UTF-8.
		return PROTOCOL_CHARSET;
	}
}
