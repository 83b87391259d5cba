/*
 * Checks a PIN typed twice, then picks a path from session.isValidationEnabled(). With validation
 * on, the PIN and the change-PIN service id go to ValidationActivity and this screen closes.
 * Otherwise a full-screen popup is stored in the shared static MyLoader.loadingPopup and the
 * update request runs. An api_code of 1010 closes the screen after a toast, 1035 shows a
 * reused-PIN toast, and 402 or 409 bodies are read the same way. Back is ignored while the popup
 * shows.
 */
package com.lorlavo.crystobol.activites;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a new PIN twice. It then either hands the PIN to ValidationActivity or sends it directly
 * through requestService.updatePin.
 */
public class ChangePinActivity extends AppCompatActivity {
    /**
     * Used only for isValidationEnabled, which picks the path on each tap.
     */
    public Session session;
    /**
     * Created once in onCreate and reused for each update request.
     */
    public RequestService requestService;
    public View container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        session = new Session(this);
        requestService = new RequestService(this);

        container = findViewById(R.id.container);

        TextInputEditText newPassword = findViewById(R.id.new_password);
        // Focus starts on the new-PIN field.
        newPassword.requestFocus();

        TextInputEditText confirmPassword = findViewById(R.id.confirm_password);

        MaterialButton changeButton = findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pin and password are both the trimmed text of the new-PIN field; password is
                // checked, and pin is what gets sent.
                String pin = newPassword.getText().toString().trim();

                String password = newPassword.getText().toString().trim();
                String confirmP = confirmPassword.getText().toString().trim();

                // Requires at least four characters after trimming and an exact match with the
                // confirmation. "1234"/"1234" passes, while "123"/"123" and "1234"/"1243" fail.
                // Digits are not checked in this method.
                Boolean isPasswordConfirmed = !password.equals("") && password.length() >= 4 && password.equals(confirmP);

                if (isPasswordConfirmed) {
                    if (session.isValidationEnabled()) {
                        // The PIN travels as the service_code extra along with the change-PIN
                        // service id.
                        Intent intent = new Intent(ChangePinActivity.this, ValidationActivity.class);
                        intent.putExtra("service_id", getString(R.string.service_id_change_pin));
                        intent.putExtra("service_code", pin);
                        startActivity(intent);
                        // finish() removes this screen from the back stack before validation
                        // starts, and return skips the direct update below.
                        finish();
                        return;

                    } else {
                        if (!ChangePinActivity.this.isFinishing()) {
                            // Full-screen progress popup shown while the request runs
                            View popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.layout_progress_popup, null, false);
                            // Storing the popup in the shared slot lets onBackPressed and
                            // onDestroy here see it.
                            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                MyLoader.loadingPopup.setElevation(5.0F);
                            }
                            MyLoader.loadingPopup.setFocusable(false);
                            MyLoader.loadingPopup.setOutsideTouchable(false);
                            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                        }
                    }

                    // Reached only on the no-validation path, because the validation path returned
                    // above.
                    requestService.updatePin(ChangePinActivity.this, pin, new VolleyCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            if (!ChangePinActivity.this.isFinishing()) {
                                MyLoader.loadingPopup.dismiss();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String code = jsonObject.getString("api_code");
                                // Only 1010 and 1035 give feedback. Any other api_code, or a body
                                // without api_code, leaves the screen open with no message once
                                // the popup closes.
                                if (code.equals("1010")) {
                                    Toast toast = Toast.makeText(ChangePinActivity.this, "Pin has been updated successfully.", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    // The screen closes only on 1010; on 1035 it stays open so a
                                    // different PIN can be entered.
                                    finish();

                                } else if (code.equals("1035")) {
                                    Toast toast = Toast.makeText(ChangePinActivity.this, "Error! pin has been used before, please use different pin number.", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (!ChangePinActivity.this.isFinishing()) {
                                MyLoader.loadingPopup.dismiss();
                            }
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.data != null) {
                                    // Decoded with the platform default charset.
                                    String response = new String(networkResponse.data);
                                    switch (networkResponse.statusCode) {
                                        // Bodies with status 402 or 409 are read exactly like a
                                        // success reply, so a 1010 here also counts as updated.
                                        case 402:
                                        case 409:
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                String code = jsonObject.getString("api_code");
                                                if (code.equals("1010")) {
                                                    Toast toast = Toast.makeText(ChangePinActivity.this, "Pin has been updated successfully.", Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();

                                                    ChangePinActivity.this.finish();

                                                } else if (code.equals("1035")) {
                                                    Toast toast = Toast.makeText(ChangePinActivity.this, "Error! pin has been used before, please use different pin number.", Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        default:
                                            // Other statuses with a body go to the shared handler.
                                            LoginVolleyValidation.handleError(ChangePinActivity.this, error);
                                    }
                                }
                            } else {
                                // With no response at all, the shared handler is used too. A
                                // response with a null body gets nothing beyond the popup closing.
                                LoginVolleyValidation.handleError(ChangePinActivity.this, error);
                            }
                        }
                    });
                } else {
                    // Both fields are marked because the check cannot tell which one is wrong, and
                    // focus returns to the first.
                    newPassword.setError("Invalid pin");
                    confirmPassword.setError("Invalid pin");
                    newPassword.requestFocus();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A PIN update still running leaves its progress popup showing; it goes with the screen.
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()) {
            MyLoader.loadingPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress popup is showing
        if (!(MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()))
            super.onBackPressed();
    }
}
