/*
 * Sends a Volley GET to ApiRequest.BASE_URL plus a path, decodes the body as UTF-8 JSON into clazz
 * with Gson, and passes the object to the listener; parsing failures go to the error listener
 * instead.
 */
package com.zentelix.deviceowner.license;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A GET to the licence server whose JSON answer Gson turns into the given class.
 */
public class GsonRequest<T> extends Request<T> {
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(String path, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ApiRequest.BASE_URL + path, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Any charset named in the response headers is ignored.
            String json = new String(response.data, StandardCharsets.UTF_8);
            // Cache headers are parsed so Volley's cache follows the server's. Bad JSON throws
            // into the catch below, while an empty body makes Gson return null, which the listener
            // then receives.
            return Response.success(new Gson().fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
