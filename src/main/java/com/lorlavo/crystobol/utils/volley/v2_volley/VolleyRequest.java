/*
 * Every public method reduces to send, with an HTTP method, a prepared byte body and a content
 * type; the aliases only forward to sendGetRequest, sendPostJsonRequest or sendByContentType. send
 * wraps the body in a RawRequest whose two listeners pass the outcome to the VolleyCallBack. It
 * then turns retries off and adds the request to the one static queue that all instances share.
 * That queue is built lazily from the application Context, so it outlives the Activity that first
 * used it.
 */
package com.lorlavo.crystobol.utils.volley.v2_volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one request through the process-wide queue. Headers go out exactly as given; the callback
 * gets the raw response body. GET sends no body (query strings are already in the url), the JSON
 * methods send the params as a JSON object (a null value becomes JSON null) and the form methods
 * send them url-encoded (a null value is left out). Nothing is retried, so a POST is sent once.
 */
public class VolleyRequest {

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    /**
     * Static and created only once, so every VolleyRequest in the process shares it.
     */
    private static RequestQueue requestQueue;

    public VolleyRequest() {
    }

    /**
     * synchronized so that two threads arriving together cannot each build their own queue.
     */
    private static synchronized RequestQueue getRequestQueue(Context ctx) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * params is not used, so the url must already carry any query.
     */
    public void sendGetRequest(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        send(ctx, Request.Method.GET, url, headers, null, null, callBack);
    }

    public void fetchRequest(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        sendGetRequest(ctx, params, headers, url, callBack);
    }

    public void sendScoreRequest(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        sendGetRequest(ctx, params, headers, url, callBack);
    }

    /**
     * JSON when the headers ask for a json Content-Type, a form otherwise.
     */
    public void sendPostRequest(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        sendByContentType(ctx, Request.Method.POST, params, headers, url, callBack);
    }

    public void sendAuthRequest(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        // Always sends a form body, whatever Content-Type the headers name.
        send(ctx, Request.Method.POST, url, headers, formBody(params), FORM_TYPE, callBack);
    }

    public void postWithHeaders(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        send(ctx, Request.Method.POST, url, headers, formBody(params), FORM_TYPE, callBack);
    }

    public void sendPostJsonRequest(Context ctx, Map<String, ?> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        // Values of any type go into the JSONObject, so numbers and booleans keep their JSON types
        // rather than becoming strings.
        send(ctx, Request.Method.POST, url, headers, jsonBody(params), JSON_TYPE, callBack);
    }

    public void submitRequest(Context ctx, Map<String, ?> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        sendPostJsonRequest(ctx, params, headers, url, callBack);
    }

    /**
     * JSON when the headers ask for a json Content-Type, a form otherwise.
     */
    public void sendPutRequest(Context ctx, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        sendByContentType(ctx, Request.Method.PUT, params, headers, url, callBack);
    }

    public void sendPutJsonRequest(Context ctx, Map<String, ?> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        send(ctx, Request.Method.PUT, url, headers, jsonBody(params), JSON_TYPE, callBack);
    }

    private void sendByContentType(Context ctx, int method, Map<String, String> params, Map<String, String> headers, String url, VolleyCallBack callBack) {
        // headers must be non-null. Only the Content-Type entry is consulted: "application/json"
        // gives a JSON body, while a missing entry or "text/plain" gives a form.
        String contentType = headers.get("Content-Type");
        if (contentType != null && contentType.contains("json")) {
            send(ctx, method, url, headers, jsonBody(params), JSON_TYPE, callBack);
        } else {
            send(ctx, method, url, headers, formBody(params), FORM_TYPE, callBack);
        }
    }

    private static byte[] jsonBody(Map<String, ?> params) {
        return new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Pairs are joined by '&' with none leading or trailing, in the map's iteration order.
     * URLEncoder turns a space into '+', so {"a": "x y", "b": null} becomes "a=x+y".
     */
    private static byte[] formBody(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            throw new RuntimeException(e);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void send(Context ctx, int method, String url, Map<String, String> headers, byte[] body, String contentType, final VolleyCallBack callBack) {
        // The listeners run on Volley's delivery thread, which is the main thread by default, and
        // only forward the result.
        RawRequest request = new RawRequest(method, url, headers, body, contentType,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callBack.onError(error);
                    }
                });
        // Zero retries with a backoff multiplier of 1 means one attempt at the default timeout. A
        // request that times out reaches onError with no networkResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
        // The request starts once it is on the queue; the Context is used only to build the queue
        // the first time.
        getRequestQueue(ctx).add(request);
    }

    /**
     * A StringRequest with the caller's headers and a prepared body, so the listener gets the raw
     * response text whatever it holds.
     */
    private static class RawRequest extends StringRequest {
        private final Map<String, String> headers;
        private final byte[] body;
        private final String contentType;

        RawRequest(int method, String url, Map<String, String> headers, byte[] body, String contentType,
                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.headers = headers;
            this.body = body;
            this.contentType = contentType;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Returns the caller's map as given, replacing the empty map the base class would
            // supply.
            return headers;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // This is null for GET, so no body is written.
            return body;
        }

        @Override
        public String getBodyContentType() {
            // A null type, as on GET, falls back to StringRequest's default.
            return contentType != null ? contentType : super.getBodyContentType();
        }
    }
}
