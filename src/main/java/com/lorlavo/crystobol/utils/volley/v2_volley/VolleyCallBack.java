/*
 * Each caller implements this; Volley delivers at most one of the two calls per request, on the
 * main thread.
 */
package com.lorlavo.crystobol.utils.volley.v2_volley;

import com.android.volley.VolleyError;

/**
 * Result of one VolleyRequest: the raw body of a 2xx response, or the Volley error (with
 * networkResponse set for any other status, null when no response arrived).
 */
public interface VolleyCallBack {
    void onSuccess(String response);

    void onError(VolleyError error);
}
