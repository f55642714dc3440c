/*
 * Builds a Volley GET from BASE_URL plus a path and lets StringRequest decode the body into text
 * for the listener.
 */
package com.zentelix.deviceowner.license;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A GET to the licence server; the answer is handed on as text.
 */
public class ApiRequest extends StringRequest {
    /** The licence server's base URL (a setting); paths start with "/". */
    public static String BASE_URL = "http://127.0.0.1:8090";

    private final Map<String, String> headers;

    public ApiRequest(String path, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // BASE_URL is read here, once per request built.
        super(Method.GET, BASE_URL + path, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With null headers Volley's own defaults are sent; a given map replaces them wholly.
        return headers != null ? headers : super.getHeaders();
    }
}
