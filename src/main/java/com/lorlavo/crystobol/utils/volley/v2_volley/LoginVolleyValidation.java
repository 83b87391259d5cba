/*
 * showApiError holds all the logic; handleError, handleVolleyError, showCodeError and
 * showLoginError only forward to it, so a change there alters every caller. The message is worked
 * out first, and only then is the way of showing it chosen from the Context.
 */
package com.lorlavo.crystobol.utils.volley.v2_volley;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a failed request to the user. With no response a connectivity toast is shown; otherwise
 * the body's api_code_description (or error_description) is shown in a dialog on a live Activity,
 * or in a toast elsewhere.
 */
public class LoginVolleyValidation {

    public static void showApiError(Context ctx, VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        // There was no response at all, as on a timeout or with no connection, so there is no body
        // to read.
        if (networkResponse == null) {
            Toast.makeText(ctx, "Unable to connect! please check your internet connection and try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // This default is kept when the body is empty, is not JSON, or has neither key.
        String message = "Error occurred! please try again.";
        if (networkResponse.data != null) {
            try {
                // The bytes are decoded with the platform's default charset.
                JSONObject body = new JSONObject(new String(networkResponse.data));
                // api_code_description wins when both keys are present.
                if (body.has("api_code_description")) {
                    message = body.getString("api_code_description");
                } else if (body.has("error_description")) {
                    message = body.getString("error_description");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A dialog needs the window of a live Activity, so an application Context or a finishing
        // Activity falls back to a toast.
        if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
            // The dialog is not cancelable, so only the ok button closes it.
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } else {
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void handleError(Context ctx, VolleyError error) {
        showApiError(ctx, error);
    }

    public static void handleVolleyError(Context ctx, VolleyError error) {
        showApiError(ctx, error);
    }

    public static void showCodeError(Context ctx, VolleyError error) {
        showApiError(ctx, error);
    }

    public static void showLoginError(Context ctx, VolleyError error) {
        showApiError(ctx, error);
    }
}
