/*
 * Shows the signed-in member's account screen: profile details from the session, the profile
 * photo, the balance, and lists of the member's phone numbers and email addresses, with popups to
 * add new ones. Each network action goes through RequestService with a callback that parses the
 * JSON reply and branches on api_code. HTTP 409 and 402 error bodies are read the same way as
 * successful replies, and other statuses go to LoginVolleyValidation. Static helpers reach the
 * live screen through instance, which onCreate sets. onCreate must run first, because it sets the
 * session, requestService, container and views that every other method uses.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.lorlavo.crystobol.Adaptor.PhoneNumbersEmailsAdapter;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Validation;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static wrappers below take the screen as an argument and forward to its private methods, so
 * callers elsewhere can trigger popups, the camera or list loads on whichever instance they hold.
 */
public class MyAccountActivity extends AppCompatActivity {

    public LinearLayout addPhone,addEmail,companyFileHouse,companyMemberHouse,accountProfile,accountLayout;
    public CardView companyAccount,personalAccount;
    /**
     * GALLERY and CAMERA are the request codes passed to startActivityForResult and compared again
     * in onActivityResult. They must stay distinct, because equality alone decides whether a
     * result is decoded from a picked uri or from a camera thumbnail.
     */
    public int GALLERY = 1, CAMERA = 2;
    public CircleImageView profileImage;
    /**
     * onCreate sets this to the screen being created. getInstance returns it and only builds a new
     * MyAccountActivity when it is still null, and such an object has none of the fields that
     * onCreate assigns.
     */
    public static MyAccountActivity instance = null;
    public Context mContext;
    /**
     * Holds the most recent add-phone, add-email or list popup. Each show method replaces it, so
     * every close button and send handler dismisses whichever popup was created last.
     */
    public PopupWindow popupWindow;
    public Session session;
    /**
     * getEmailAddress and getPhoneNumber each replace items and adapter with fresh instances
     * before their request goes out. The adapter therefore always wraps the list being filled, and
     * showPhoneNumberPopup binds that adapter to its RecyclerView.
     */
    public ArrayList<Model> items;
    public PhoneNumbersEmailsAdapter adapter;
    public RequestService requestService;
    /**
     * container is the anchor view for every progress popup, so it must be looked up in onCreate
     * before any request method runs.
     */
    public View container;
    public TextView nameView,phoneView,profilePhoneView;
    public ImageView profileEditImage;
    public MaterialButton balanceButton;
    /**
     * Set to "myAccountActivity" in onCreate and onResume. Phone results go into
     * ValidationActivity's phoneItems only when this equals "validationActivity"; any other value
     * fills items.
     */
    public String source;
    /**
     * While false, onBackPressed swallows one back press and sets it back to true.
     * populateProfile's change-pin click clears it, and onResume restores it.
     */
    public boolean backEnabled = true;

    /**
     * Authenticates, reads access_token from the reply, and loads phone numbers with it, or, for
     * emails, stores it in the session (which getEmail reads) and loads the emails again.
     * Authentication failures go to showLoginError.
     */
    private void getAccessToken(final boolean emails) {

        // The progress popup is only built and shown while the activity is not finishing, because
        // showing a window on a finishing activity can fail. The request itself is sent either
        // way.
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            // Assigning a new popup to the shared static field replaces any earlier reference. The
            // callbacks below dismiss whatever popup the field holds when the reply arrives.
            MyLoader.loadingPopup = new PopupWindow(
                    customView,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            // Not focusable and not dismissed by outside touches, so it stays up until a callback
            // dismisses it. While it shows, onBackPressed ignores the back key.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

        // Runs asynchronously. The popup shown above stays until one of the two callbacks
        // dismisses it.
        requestService.authenticate(MyAccountActivity.this, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!MyAccountActivity.this.isFinishing())
                    MyLoader.loadingPopup.dismiss();
                // Every authentication failure ends here, whatever its status. Neither list is
                // reloaded, so the caller's earlier request is dropped.
                LoginVolleyValidation.showLoginError(MyAccountActivity.this, error);
            }

            @Override
            public void onSuccess(String response) {
                if (!MyAccountActivity.this.isFinishing())
                    MyLoader.loadingPopup.dismiss();

                try {
                    JSONObject authObj = new JSONObject(response);
                    // If access_token is missing, getString throws. The JSONException is printed
                    // and no list is loaded.
                    String jwt = authObj.getString("access_token");
                    // The phone branch passes the fresh token straight to getPhoneNumber and
                    // leaves the stored session token unchanged. A later tap on the phone view-all
                    // link therefore still sends session.getJwt().
                    if (emails) {
                        session.setJwt(jwt);
                        loadEmailAddresses(MyAccountActivity.this);
                    } else {
                        loadPhoneNumbers(MyAccountActivity.this, jwt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Uploads an already encoded photo. Only when the server answers with api_code 1010 does it
     * store the same string in the session and show it, so the session photo changes only after
     * the server accepts it.
     */
    private void initiateSaveImage(String encodedImage) {

        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            MyLoader.loadingPopup = new PopupWindow(
                    customView,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

            // The callback runs later on reply. Until then the progress popup shown above stays
            // up.
            requestService.updatePhoto(MyAccountActivity.this, encodedImage, new VolleyCallBack() {
                @Override
                public void onError(VolleyError error){
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    // Volley leaves networkResponse null when no HTTP reply arrived. In that case,
                    // and when the body is null, the error ends after the popup is dismissed, with
                    // no message.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.data != null) {
                            // The raw body bytes are decoded with the platform default charset
                            // before JSON parsing.
                            String data = new String(networkResponse.data);
                            // 409 and 402 fall through to one case, and their body is handled
                            // exactly like a successful reply.
                            switch (networkResponse.statusCode) {
                                case 409:
                                case 402:

                                    try {
                                        JSONObject resObj = new JSONObject(data);
                                        // getString throws JSONException when api_code is absent.
                                        // The catch then prints it and leaves the photo as it was.
                                        if (resObj.getString("api_code").equals("1010")) {
                                            // The session is written before the view, so a later
                                            // onCreate for a personal account shows the same photo
                                            // through setProfileImage(session.getPhoto()).
                                            session.setPhoto(encodedImage);
                                            setProfileImage(encodedImage);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                default:
                                    // Any other status with a body is handed to showApiError, and
                                    // the photo is left unchanged.
                                    LoginVolleyValidation.showApiError(MyAccountActivity.this, error);
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(String response) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    try {

                        JSONObject resObj = new JSONObject(response);
                        // Same rule as the 409/402 path: only api_code 1010 stores and shows the
                        // new photo.
                        if (resObj.getString("api_code").equals("1010")) {
                            session.setPhoto(encodedImage);
                            setProfileImage(encodedImage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }


    /**
     * Produces the upload string. The bitmap is encoded as full-quality JPEG base64 and measured
     * in KB. Below 500 KB that text is sent as it is. Otherwise the bitmap is scaled so its longer
     * side becomes 500, rotated, and encoded again.
     */
    private void saveImage(Bitmap photoBitmap) {
        String picture = imageEncode(photoBitmap);
        // Integer division truncates. For example, 511,999 bytes gives 499 KB and is sent
        // unscaled, while 512,000 gives 500 KB and takes the resize branch. Base64 text is ASCII,
        // so the byte count equals the character count.
        long kb = (picture.getBytes().length / 1024);

        String encImage;
       if (kb < 500) {
           encImage = picture.trim();
       } else {

           // resize photoBitmap
           float scale = Math.min(500 / (float) photoBitmap.getWidth(), 500 / (float) photoBitmap.getHeight()); // where 500 is ref size (max width or height)
           Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, Math.round(photoBitmap.getWidth() * scale), Math.round(photoBitmap.getHeight() * scale), true);

           // rotate, then convert to base64
           Matrix matrix = new Matrix();
           // A -90 rotation swaps width and height, so 500x375 becomes 375x500. Only this
           // large-image branch rotates; photos under 500 KB keep their orientation.
           matrix.postRotate(-90);
           Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

           String base64String = imageEncode(rotatedBitmap);

           // trim only removes the leading and trailing whitespace, such as the final newline
           // Base64.DEFAULT appends. Line breaks inside the text stay.
           encImage =base64String.trim();
       }

        // Both branches reach the same upload, which shows its own progress popup.
        initiateSaveImage(encImage);
    }

    /**
     * Asks the server, through resetEmail, to send a verification link to email. Code 1010 opens a
     * dialog pointing the user to the inbox, and 1023 shows a toast. A successful reply shows only
     * the dialog, while a 409/402 body shows a confirmation toast before it.
     */
    public void sendEmailVerification(String email) {

        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            MyLoader.loadingPopup = new PopupWindow(
                    customView,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

            // The email string is captured by the callbacks, so the messages name the address the
            // user asked for.
            requestService.resetEmail(MyAccountActivity.this, email, new VolleyCallBack() {
                @Override
                public void onSuccess(String response) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    try {
                        JSONObject responseObj = new JSONObject(response);

                        String api_code = responseObj.getString("api_code");
                        // Codes other than 1010 and 1023 show nothing beyond dismissing the popup.
                        if (api_code.equals("1010")) {
                            dialogShow("Please find a link in your email address " + email + " for verification.");
                        }

                        if (api_code.equals("1023")) { //email exists
                            Toast toast = Toast.makeText(MyAccountActivity.this,
                                    "Email address already exists.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.data != null) {
                            String data = new String(networkResponse.data);
                            // 409 and 402 share one case and parse their body for api_code like a
                            // success reply. Other statuses go to showApiError.
                            switch (networkResponse.statusCode) {
                                case 409:
                                case 402:
                                    try {
                                        JSONObject errorObj = new JSONObject(data);
                                        String api_code = errorObj.getString("api_code");
                                        if (api_code.equals("1010")) {
                                            Toast toast = Toast.makeText(MyAccountActivity.this,
                                                    "Email address " + email + " was successfully received.", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            dialogShow("Please find a link in your email address " + email + " for verification.");
                                        }

                                        if (api_code.equals("1023")) { //email exists
                                            Toast toast = Toast.makeText(MyAccountActivity.this,
                                                    "Email address already exists.", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                default:
                                        LoginVolleyValidation.showApiError(MyAccountActivity.this, error);
                                    break;
                            }
                        }
                    }

                }
            });
    }




    //add email
    public void addEmail(String email) {

        // Mirrors sendEmailVerification but calls updateEmail. Here a successful 1010 reply shows
        // the toast and then the dialog, while a 1010 inside a 409/402 body shows only the dialog.
        // The method shares its name with the addEmail LinearLayout field, which Java keeps apart
        // from methods.
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            MyLoader.loadingPopup = new PopupWindow(
                    customView,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

            // Runs after the add-email popup has already been dismissed, so all feedback comes
            // from toasts and dialogs.
            requestService.updateEmail(MyAccountActivity.this, email, new VolleyCallBack() {
                @Override
                public void onSuccess(String response) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        String api_code = responseObj.getString("api_code");
                        // Both the toast and the dialog name the address exactly as it was sent
                        // after trimming.
                        if (api_code.equals("1010")) {
                            Toast toast = Toast.makeText(MyAccountActivity.this,
                                    "Email address " + email + " was successfully received.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            dialogShow("Please find a link in your email address " + email + " for verification.");
                        }

                        if (api_code.equals("1023")) { //email exists
                            Toast toast = Toast.makeText(MyAccountActivity.this,
                                    "Email address already exists.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        if (networkResponse.data != null) {
                            String data = new String(networkResponse.data);
                            switch (networkResponse.statusCode) {
                                case 409:
                                case 402:
                                    try {
                                        JSONObject errorObj = new JSONObject(data);
                                        String api_code = errorObj.getString("api_code");
                                        // The same api_code branches as the success path, minus
                                        // the toast.
                                        if (api_code.equals("1010")) {
                                            dialogShow("Please find a link in your email address " + email + " for verification.");
                                        }

                                        if (api_code.equals("1023")) { //email exists
                                            Toast toast = Toast.makeText(MyAccountActivity.this,
                                                    "Email address already exists.", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    break;

                                default:
                                    LoginVolleyValidation.showApiError(MyAccountActivity.this, error);
                                    break;
                            }
                        }
                    }

                }
            });
    }


    /**
     * While the progress popup is showing, back is ignored so the screen cannot be left
     * mid-request. Otherwise a false backEnabled swallows exactly one press and re-arms itself; a
     * true one leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (MyLoader.loadingPopup != null) {
            if (MyLoader.loadingPopup.isShowing())
                return;
        }
        if (backEnabled)
            super.onBackPressed();
        else
            backEnabled = true;
    }

    /**
     * Opens the gallery-or-camera chooser on the given screen.
     */
    public static void openPictureDialog(MyAccountActivity accountActivity) {
        accountActivity.showPictureDialog();
    }

    /**
     * Loads phone numbers with whichever token the caller supplies: the session's from the
     * view-all link, or a fresh one after re-authentication.
     */
    public static void loadPhoneNumbers(MyAccountActivity accountActivity, String jwt) {
        accountActivity.getPhoneNumber(jwt);
    }

    /**
     * Wires the balance and profile buttons, then immediately requests the member record and the
     * photo. onCreate calls it for both account types, so these two requests go out on every
     * creation.
     */
    private void accountAction() {

        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An expired local session or a required password change sends the user to
                // ValidationActivity with the balance service id instead of requesting the balance
                // here.
                if(session.isLocalSessionExpired() || session.isPasswordChangeRequired()){
                    Intent intent = new Intent(MyAccountActivity.this, ValidationActivity.class);
                    intent.putExtra("service_id",getString(R.string.service_id_balance));
                    startActivity(intent);
                }else{

                    // The balance comes from data.balance, is trimmed, and is shown twice: as an
                    // indefinite snackbar and as a dialog.
                    requestService.getBalance(MyAccountActivity.this, new VolleyCallBack() {
                        @Override
                        public void onError(VolleyError error) {
                            if (!MyAccountActivity.this.isFinishing())
                                MyLoader.loadingPopup.dismiss();
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.data != null) {
                                    String data = new String(networkResponse.data);
                                    switch (networkResponse.statusCode) {
                                        case 409:
                                        case 402:
                                            try {
                                                JSONObject errorObj = new JSONObject(data);
                                                String api_code = errorObj.getString("api_code");

                                                if (api_code.equals("1010")) {

                                                    // The 409/402 body is expected to carry the same
                                                    // data.balance shape as a successful reply. A
                                                    // missing key throws, and the catch prints it.
                                                    JSONObject dataObj = errorObj.getJSONObject("data");
                                                    String balance = dataObj.getString("balance").trim();

                                                    // LENGTH_INDEFINITE keeps the snackbar until it is
                                                    // dismissed or replaced, so the balance stays
                                                    // visible after the dialog closes.
                                                    showBalanceSnackbar(balance);
                                                    showBalanceDialog(balance);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            break;

                                        default:
                                            LoginVolleyValidation.showApiError(MyAccountActivity.this, error);
                                            break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String response) {
                            if (!MyAccountActivity.this.isFinishing())
                                MyLoader.loadingPopup.dismiss();
                            try {
                                JSONObject resObj = new JSONObject(response);

                                String api_code = resObj.getString("api_code");
                                if (api_code.equals("1010")) {
                                    JSONObject dataObj = resObj.getJSONObject("data");
                                    String balance = dataObj.getString("balance").trim();

                                    showBalanceSnackbar(balance);
                                    showBalanceDialog(balance);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        // Tapping the profile area re-reads the session into the profile views without a new
        // request.
        accountProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populateProfile();
            }
        });

        // Fills the session from the member record, then the profile views from the session, or
        // hands the reply to populateCompanyDetails for company members. 409/402 bodies are read
        // the same way.
        requestService.getMember(MyAccountActivity.this, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject repObj = new JSONObject(response);
                    String api_code = repObj.getString("api_code");

                    // Entries are read in order. The first one whose member_type_id is "2" hands
                    // the whole reply to populateCompanyDetails and stops the loop. Every other
                    // entry writes the name, date of birth and gender into the session, so later
                    // entries overwrite earlier ones.
                    if (api_code.equals("1010")) {
                        JSONArray dataArray = repObj.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject member = dataArray.getJSONObject(i);
                            String member_type_id = member.getString("member_type_id");
                            if (member_type_id.equals("2")) {
                                populateCompanyDetails(response);
                                break;
                            } else {
                                // org.json's getString turns a JSON null into the text "null",
                                // which is why populateProfile checks the date of birth, gender
                                // and two of the names for "null".
                                String firstName = member.getString("iprs_first_name");
                                String lastName = member.getString("iprs_last_name");
                                String otherName = member.getString("iprs_other_name");
                                String dob = member.getString("date_of_birth");
                                String gender = member.getString("gender");

                                session.setFirstName(firstName);
                                session.setLastName(lastName);
                                session.setOtherName(otherName);
                                session.setDob(dob);
                                session.setGender(gender);

                                JSONArray emailArray = member.getJSONArray("member_emails");

                                // Every active address is written in turn, so the last one wins.
                                // For example, with emails A (active), B (inactive) and C
                                // (active), the session keeps C. With no active address, the
                                // session email stays unchanged.
                                for (int mails = 0; mails < emailArray.length(); mails++) {
                                    JSONObject eObj = emailArray.getJSONObject(mails);
                                    String isActive = eObj.getString("is_active");
                                    if (isActive.equals("true")) {
                                        session.setEmail(eObj.getString("email_address"));
                                    }
                                }
                            }
                        }
                        // Runs after the loop even when a company entry ended it, so the personal
                        // profile views are refreshed from the session in both cases.
                        populateProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!MyAccountActivity.this.isFinishing())
                    MyLoader.loadingPopup.dismiss();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    if (networkResponse.data != null) {
                        String data = new String(networkResponse.data);
                        // 409/402 bodies go through the same member parsing as a success reply,
                        // including the company hand-off with the raw body text.
                        switch (networkResponse.statusCode) {
                            case 409:
                            case 402:

                                try {
                                    JSONObject repObj = new JSONObject(data);
                                    String api_code = repObj.getString("api_code");

                                    if (api_code.equals("1010")) {
                                        JSONArray dataArray = repObj.getJSONArray("data");
                                        for (int i = 0; i < dataArray.length(); i++) {

                                            JSONObject member = dataArray.getJSONObject(i);
                                            String member_type_id = member.getString("member_type_id");
                                            if (member_type_id.equals("2")) {
                                                populateCompanyDetails(data);
                                                break;
                                            } else {
                                                String firstName = member.getString("iprs_first_name");
                                                String lastName = member.getString("iprs_last_name");
                                                String otherName = member.getString("iprs_other_name");
                                                String dob = member.getString("date_of_birth");
                                                String gender = member.getString("gender");

                                                session.setFirstName(firstName);
                                                session.setLastName(lastName);
                                                session.setOtherName(otherName);
                                                session.setDob(dob);
                                                session.setGender(gender);

                                                JSONArray emailArray = member.getJSONArray("member_emails");

                                                for (int mails = 0; mails < emailArray.length(); mails++) {
                                                    JSONObject eObj = emailArray.getJSONObject(mails);
                                                    String isActive = eObj.getString("is_active");
                                                    if (isActive.equals("true")) {
                                                        session.setEmail(eObj.getString("email_address"));
                                                    }
                                                }
                                            }
                                        }
                                        populateProfile();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                // Other statuses go to showApiError, and the session keeps its
                                // earlier member data.
                                LoginVolleyValidation.showApiError(MyAccountActivity.this, error);
                                break;
                        }
                    }
                }

            }
        });

        // Requested for both account types. For a company account, onCreate does not call
        // setProfileImage, so this reply is the only source of the shown photo.
        requestService.getPhoto(MyAccountActivity.this, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    String api_code = jsonObject.getString("api_code");

                    // data.photo is stored and shown without a branch on api_code. A missing data
                    // or photo key throws, and the session photo stays as it was.
                    JSONObject pObj = jsonObject.getJSONObject("data");
                    String photo = pObj.getString("photo");

                    session.setPhoto(photo);
                    setProfileImage(photo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors are ignored here, so the photo set from the session earlier stays on screen.
            @Override
            public void onError(VolleyError error) {
            }
        });

    }

    /**
     * Opens the add-phone popup on the given screen.
     */
    public static void showAddPhone(MyAccountActivity accountActivity) {
        accountActivity.showAddPhonePopup();
    }

    public static void showAddEmail(MyAccountActivity accountActivity) {

        accountActivity.showAddEmailPopup();
    }

    public static void launchCamera(MyAccountActivity accountActivity) {
        accountActivity.takePhotoFromCamera();
    }

    /**
     * Loads the emails through getEmailAddress, which uses the session's stored token from
     * RequestService.
     */
    public static void loadEmailAddresses(MyAccountActivity activity) {
        activity.getEmailAddress();
    }

    /**
     * Always takes the phone path of getAccessToken, so the token it obtains goes straight into a
     * phone load.
     */
    public static void fetchAccessToken(MyAccountActivity activity) {
        activity.getAccessToken(false);
    }

    /**
     * Called once every entry of a mobile reply is read. The list that source names (the
     * validation screen's or this screen's) shows in one popup when it holds any number; with none
     * at all the toast says so.
     */
    public static void showPhoneNumbers(Context context) {
        // Reads source from the static instance rather than from context, so the list choice
        // follows whichever screen instance last set it.
        boolean validation = getInstance().source.equals("validationActivity");
        if ((validation ? ValidationActivity.getInstance().phoneItems : getInstance().items).isEmpty()) {
            Toast toast = Toast.makeText(context, "No mobile number was found.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (validation) {
            ValidationActivity.getInstance().showPhoneNumberPopup();
            // The popup binds the adapter first, and notifyDataSetChanged then makes the
            // RecyclerView draw the items already added.
            ValidationActivity.getInstance().phoneAdapter.notifyDataSetChanged();
        } else {
            getInstance().showPhoneNumberPopup();
            getInstance().adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the member's emails and fills items with those not marked deleted. Any non-empty
     * result opens the list popup; an empty one shows a toast asking the user to add an email.
     */
    private void getEmailAddress() {

        // Fresh list and adapter before each request, so the popup built from a previous load
        // keeps its own data.
        items = new ArrayList<>();
        adapter = new PhoneNumbersEmailsAdapter(this, items);

            // The callbacks write through getInstance(), which onCreate sets to this screen, so
            // they fill the list created just above.
            requestService.getEmail(MyAccountActivity.this, new VolleyCallBack() {

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String api_code = jsonObject.getString("api_code");

                        if (api_code.equals("1010")) {

                            // Cleared before filling, so the list holds only this reply's entries.
                            MyAccountActivity.getInstance().items.clear();

                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Model model = new Model();
                                JSONObject emailObj = jsonArray.getJSONObject(i);
                                // Only entries whose is_deleted text is exactly "false" are kept.
                                // "true", a JSON null read as "null", or any other text is
                                // skipped.
                                String is_deleted = emailObj.getString("is_deleted");
                                if (is_deleted.equals("false")) {

                                    String email_address = emailObj.getString("email_address");
                                    String is_active = emailObj.getString("is_active");

                                    model.setEmailAddress(email_address);
                                    // is_active is kept as text; the adapter receives it as it
                                    // came.
                                    model.setActive(is_active);
                                    model.setType("email");
                                    MyAccountActivity.getInstance().items.add(model);

                                }
                            }
                            if (MyAccountActivity.getInstance().items.size() > 0) {
                                MyAccountActivity.getInstance().showPhoneNumberPopup();
                            } else {
                                Toast toast = Toast.makeText(MyAccountActivity.this,
                                        "No email address was found. Please add email.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                            // Runs after the popup binds the adapter, so the new rows appear in
                            // it.
                            MyAccountActivity.getInstance().adapter.notifyDataSetChanged();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        if (networkResponse.data != null) {
                            String data = new String(networkResponse.data);
                            switch (networkResponse.statusCode) {
                                case 409:
                                case 402:
                                    try {
                                        JSONObject jsonObject = new JSONObject(data);
                                        String api_code = jsonObject.getString("api_code");

                                        // A 409/402 body carrying 1010 fills the list exactly like
                                        // a successful reply.
                                        if (api_code.equals("1010")) {

                                            MyAccountActivity.getInstance().items.clear();

                                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                Model model = new Model();
                                                JSONObject emailObj = jsonArray.getJSONObject(i);
                                                String is_deleted = emailObj.getString("is_deleted");
                                                if (is_deleted.equals("false")) {

                                                    String email_address = emailObj.getString("email_address");
                                                    String is_active = emailObj.getString("is_active");

                                                    model.setEmailAddress(email_address);
                                                    model.setActive(is_active);
                                                    model.setType("email");
                                                    MyAccountActivity.getInstance().items.add(model);

                                                }
                                            }
                                            if (MyAccountActivity.getInstance().items.size() > 0) {
                                                MyAccountActivity.getInstance().showPhoneNumberPopup();
                                            } else {
                                                Toast toast = Toast.makeText(MyAccountActivity.this,
                                                        "No email address was found. Please add email.", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }

                                            MyAccountActivity.getInstance().adapter.notifyDataSetChanged();

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    break;

                                // On 401, getAccessToken authenticates again; on success it loads
                                // the emails again with the new token.
                                case 401:

                                    getAccessToken(true);

                                    break;

                                default:
                                    // Unlike most other error paths here, unknown statuses go to
                                    // showCodeError rather than showApiError.
                                    LoginVolleyValidation.showCodeError(MyAccountActivity.this,error);
                                    break;
                            }
                        }
                    }

                }
            });
    }

    /**
     * Requests mobiles with the given token and appends every mobile of every data entry to the
     * list that source selects. After the loop, showPhoneNumbers decides between the popup and a
     * toast. A 401 fetches a new token and repeats the phone load.
     */
    private void getPhoneNumber(String jwt) {

        // items is replaced even when source points at ValidationActivity, so this screen's list
        // is left empty in that case.
        items = new ArrayList<>();
        adapter = new PhoneNumbersEmailsAdapter(this, items);

        //append jwt
            requestService.getMobile(MyAccountActivity.this, jwt,new VolleyCallBack() {
                @Override
                public void onSuccess(String response) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();

                    try {
                        JSONObject resObj = new JSONObject(response);
                        String api_code = resObj.getString("api_code");
                        if (api_code.equals("1010")) {

                            // The target list is chosen once and cleared, so earlier numbers do
                            // not remain in it.
                            ArrayList<Model> phoneItems = MyAccountActivity.getInstance().source.equals("validationActivity") ?ValidationActivity.getInstance().phoneItems:MyAccountActivity.getInstance().items;
                            phoneItems.clear();

                            JSONArray dataObj = resObj.getJSONArray("data");
                            for (int i = 0; i < dataObj.length(); i++) {

                                JSONObject entry = dataObj.getJSONObject(i);

                                // Each entry holds a member_id object with a member_mobiles array.
                                // All numbers are appended, and duplicates across entries are
                                // kept. For example, entries with two and one mobiles give three
                                // items.
                                JSONObject memberIdObj = entry.getJSONObject("member_id");
                                JSONArray mobileObj = memberIdObj.getJSONArray("member_mobiles");
                                for (int mobData = 0; mobData < mobileObj.length(); mobData++) {
                                    Model model = new Model();
                                    JSONObject jsonObject = mobileObj.getJSONObject(mobData);
                                    String phone = jsonObject.getString("mobile_number");
                                    model.setMobileNumber(phone);
                                    model.setType("phone");

                                    // Chosen again for each number. source does not change between
                                    // these statements, so this is the same list that was cleared
                                    // above.
                                    phoneItems = MyAccountActivity.getInstance().source.equals("validationActivity") ?ValidationActivity.getInstance().phoneItems:MyAccountActivity.getInstance().items;
                                    phoneItems.add(model);
                                }
                            }

                            // Decided once every entry of data is read.
                            MyAccountActivity.showPhoneNumbers(MyAccountActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (!MyAccountActivity.this.isFinishing())
                        MyLoader.loadingPopup.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        if (networkResponse.data != null) {
                            String data = new String(networkResponse.data);
                            switch (networkResponse.statusCode) {
                                case 409:
                                case 402:
                                    try {

                                        // The body is decoded again from the raw bytes, which
                                        // gives the same text as data.
                                        JSONObject resObj = new JSONObject(new String(networkResponse.data));
                                        String api_code = resObj.getString("api_code");
                                        if (api_code.equals("1010")) {

                                            ArrayList<Model> phoneItems = MyAccountActivity.getInstance().source.equals("validationActivity") ?ValidationActivity.getInstance().phoneItems:MyAccountActivity.getInstance().items;
                                            phoneItems.clear();

                                            JSONArray dataObj = resObj.getJSONArray("data");
                                            for (int i = 0; i < dataObj.length(); i++) {

                                                JSONObject entry = dataObj.getJSONObject(i);

                                                JSONObject memberIdObj = entry.getJSONObject("member_id");
                                                JSONArray mobileObj = memberIdObj.getJSONArray("member_mobiles");
                                                for (int mobData = 0; mobData < mobileObj.length(); mobData++) {
                                                    Model model = new Model();
                                                    JSONObject jsonObject = mobileObj.getJSONObject(mobData);
                                                    String phone = jsonObject.getString("mobile_number");
                                                    model.setMobileNumber(phone);
                                                    model.setType("phone");

                                                    phoneItems = MyAccountActivity.getInstance().source.equals("validationActivity") ?ValidationActivity.getInstance().phoneItems:MyAccountActivity.getInstance().items;
                                                    phoneItems.add(model);
                                                }
                                            }

                                            // Decided once every entry of data is read.
                                            MyAccountActivity.showPhoneNumbers(MyAccountActivity.this);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                case 401:
                                    // A 401 authenticates again, and on success getAccessToken
                                    // passes the new token back into getPhoneNumber.
                                    fetchAccessToken(MyAccountActivity.this);
                                    break;

                                default:
                                    // Other statuses are shown through showCodeError, and the
                                    // popup is not opened.
                                    LoginVolleyValidation.showCodeError(MyAccountActivity.this,error);
                                    break;
                            }
                        }
                    }

                }
            });
    }

    /**
     * Compresses at JPEG quality 100, the highest, so the size check in saveImage measures the
     * largest encoding. Base64.DEFAULT inserts line breaks in long output.
     */
    private String imageEncode(Bitmap photoBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Builds and shows a popup with one email field. A valid trimmed address is sent through
     * addEmail, and the popup is dismissed at once without waiting for the reply.
     */
    private void showAddEmailPopup() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = layoutInflater.inflate(R.layout.layout_add_email, null, false);

        final TextInputEditText emailField = (TextInputEditText) customView.findViewById(R.id.add_email_address);
        final Button sendButton = (MaterialButton) customView.findViewById(R.id.add_email_send);
        ImageView closePopup = (ImageView) customView.findViewById(R.id.add_phone_close);

        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs on the trimmed text, and the same trimmed text is what gets
                // sent.
                if (!Validation.isValidEmail(emailField.getText().toString().trim())) {
                    emailField.requestFocus();
                    Toast toast = Toast.makeText(mContext,
                            "Invalid email address.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    String email = emailField.getText().toString().trim();

                    addEmail(email);
                    popupWindow.dismiss();
                }
            }
        });

                    // A new popup is created and shown on every call, replacing the field's
                    // earlier reference.
                    popupWindow = new PopupWindow(customView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.setElevation(5.0f);
                    }
                    popupWindow.isFocusable();
                    // Focusable so the text field can take keyboard input. Outside touches do not
                    // dismiss it; only the close button or a successful send does.
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.showAtLocation(accountLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Builds the add-phone popup. A valid number is converted to international form, sent with its
     * own progress popup, and the input popup is closed straight away; the outcome appears later
     * as a toast.
     */
    private void showAddPhonePopup() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = layoutInflater.inflate(R.layout.layout_add_phone_number, null, false);

        final TextInputEditText phoneField = (TextInputEditText) customView.findViewById(R.id.add_phone_number);
        final Button sendButton = (MaterialButton) customView.findViewById(R.id.add_phone_send);
        ImageView closePopup = (ImageView) customView.findViewById(R.id.add_phone_close);

        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Validation.isValidPhoneNumber(phoneField.getText().toString().trim())) {
                    phoneField.requestFocus();
                    Toast toast = Toast.makeText(mContext,
                            "Invalid mobile number.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {

                    // The converted number is what is sent and what the success toast shows.
                    String phoneNumber = Validation.toInternationalNumber(phoneField.getText().toString().trim());

                    if (!isFinishing()) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View customView = inflater.inflate(R.layout.layout_progress_popup, null, false);

                        MyLoader.loadingPopup = new PopupWindow(
                                customView,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        );

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            MyLoader.loadingPopup.setElevation(5.0f);
                        MyLoader.loadingPopup.setFocusable(false);
                        MyLoader.loadingPopup.setOutsideTouchable(false);
                        MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                    }

                    // The reply arrives after the input popup has already been dismissed.
                    requestService.addMobile(MyAccountActivity.this, phoneNumber, new VolleyCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            if (!MyAccountActivity.this.isFinishing())
                                MyLoader.loadingPopup.dismiss();
                            try {
                                JSONObject responseObj = new JSONObject(response);

                                String api_code = responseObj.getString("api_code");
                                // Each of the three api_codes has its own toast. Any other code
                                // shows nothing beyond dismissing the progress popup.
                                if (api_code.equals("1010")) {
                                    Toast toast = Toast.makeText(MyAccountActivity.this,
                                            "Phone number " + phoneNumber + " was successfully added.", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                }
                                if (api_code.equals("1022")) {
                                    Toast toast = Toast.makeText(MyAccountActivity.this,
                                            "Phone number already exists.", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                if (api_code.equals("1023")) {
                                    Toast toast = Toast.makeText(MyAccountActivity.this,
                                            "Phone number already exists with another account.", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (!MyAccountActivity.this.isFinishing())
                                MyLoader.loadingPopup.dismiss();
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.data != null) {
                                    String data = new String(networkResponse.data);
                                    switch (networkResponse.statusCode) {
                                        case 409:
                                        // A 409/402 body gets the same three toasts as a
                                        // successful reply.
                                        case 402:
                                            try {
                                                JSONObject responseObj = new JSONObject(data);

                                                String api_code = responseObj.getString("api_code");
                                                if (api_code.equals("1010")) {
                                                    Toast toast = Toast.makeText(MyAccountActivity.this,
                                                            "Phone number " + phoneNumber + " was successfully added.", Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();

                                                }
                                                if (api_code.equals("1022")) {
                                                    Toast toast = Toast.makeText(MyAccountActivity.this,
                                                            "Phone number already exists.", Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                                if (api_code.equals("1023")) {
                                                    Toast toast = Toast.makeText(MyAccountActivity.this,
                                                            "Phone number already exists with another account.", Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            break;
                                        default:
                                            LoginVolleyValidation.showApiError(MyAccountActivity.this, error);
                                            break;
                                    }
                                }
                            }

                        }
                    });
                    // Dismissed right after the request is queued, not when it completes.
                    popupWindow.dismiss();
                }
            }
        });

                    popupWindow = new PopupWindow(customView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.setElevation(5.0f);
                    }
                    popupWindow.isFocusable();
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.showAtLocation(accountLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * The item order must match the switch: index 0 opens the gallery and index 1 the camera. The
     * dialog cannot be cancelled by tapping outside; only an item or the cancel button closes it.
     */
    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        pictureDialog.setTitle("Select Photo");
        String[] pictureDialogItems = {
                "Select from gallery",
                "Capture from camera"};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        switch (which) {
                            case 0:
                                openGallery();
                                break;
                            case 1:
                                launchCamera(MyAccountActivity.this);
                                break;
                        }
                    }
                });
        pictureDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog closes itself on a button click, so the cancel handler has nothing
                // more to do.
                return;
            }
        });
        pictureDialog.setCancelable(false);
        pictureDialog.show();
    }

    /**
     * Without EXTRA_OUTPUT, the camera app returns only a small thumbnail in the "data" extra,
     * which onActivityResult reads.
     */
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Returns the instance that onCreate stored.
     */
    public static MyAccountActivity getInstance() {
        if (instance == null) {
            instance = new MyAccountActivity();
        }
        return instance;
    }

    /**
     * Returns the DATA column of the first row the resolver gives back for uri. Recent systems may
     * give no cursor or leave that column empty; the uri's own path is returned then.
     */
    public String getRealPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        // The cursor is closed before returning, and the path is kept as a plain String.
        cursor.close();
        return path != null ? path : uri.getPath();
    }

    /**
     * Shows the balance in a dialog that only its close button can dismiss.
     */
    public void showBalanceDialog(String balance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setMessage("My Balance : " + "KES." + " " + balance);

        builder.setPositiveButton("close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Anchored on the account_profile view, which must exist in the current layout.
     */
    public void showBalanceSnackbar(String balance) {
        Snackbar.make(findViewById(R.id.account_profile),
                "My Balance : " + "KES." + " " + balance, Snackbar.LENGTH_INDEFINITE)
                .show();
    }


    /**
     * String concatenation turns a null text into "null" rather than throwing.
     */
    public void dialogShow(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setMessage("" + text);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Parses the whole member reply again and fills the company views. With several entries, later
     * ones overwrite the name, registration and email text. File and member names are added as new
     * TextViews, and nothing removes earlier rows, so each call adds its rows after any already
     * there.
     */
    public void populateCompanyDetails(String response) {

        TextView cName = (TextView) findViewById(R.id.company_view_name);
        TextView cReg = (TextView) findViewById(R.id.company_view_reg);
        TextView cEmail = (TextView) findViewById(R.id.company_view_email);
        TextView cKra = (TextView) findViewById(R.id.company_view_kra);
        try {
            JSONObject resObj = new JSONObject(response);
            String api_code = resObj.getString("api_code");

            if (api_code.equals("1010")) {
                JSONArray data = resObj.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject dataObj = data.getJSONObject(i);
                    String r_name = dataObj.getString("registered_name");
                    // Values are prefixed with ": " to follow the labels in the layout.
                    cName.setText(": " + r_name);


                    String identity_number = dataObj.getString("identity_number");
                    cReg.setText(": " + identity_number);

                    JSONArray emailArray = dataObj.getJSONArray("member_emails");


                    // As with the personal record, the last active email wins; with none active,
                    // the view keeps its earlier text.
                    for (int mail = 0; mail < emailArray.length(); mail++) {
                        JSONObject eObj = emailArray.getJSONObject(mail);
                        String isActive = eObj.getString("is_active");
                        if (isActive.equals("true")) {
                            cEmail.setText(": " + eObj.getString("email_address"));
                        }
                    }

                    JSONArray fileObj = dataObj.getJSONArray("company_files");
                    for (int j = 0; j < fileObj.length(); j++) {
                        JSONObject fObj = fileObj.getJSONObject(j);
                        TextView tv = new TextView(MyAccountActivity.this);
                        tv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        tv.setText("" +fObj.getString("file_name"));
                        tv.setPadding(20,20,20,20);
                        tv.setTextColor(Color.parseColor("#663366"));
                        companyFileHouse.addView(tv);
                    }

                    JSONArray memberObj = dataObj.getJSONArray("company_members");
                    for (int k = 0; k < memberObj.length(); k++) {
                        JSONObject mObj = memberObj.getJSONObject(k);
                        TextView tv = new TextView(MyAccountActivity.this);
                        tv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        tv.setText(""+mObj.getString("member_name"));
                        tv.setPadding(20,20,20,20);
                        companyMemberHouse.addView(tv);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProfileImage(String profile) {
        if (profile.equals("")) {   // profile is a base64 string
            profileImage.setBackgroundResource(R.mipmap.ic_launcher_icon);
        }

        // BitmapFactory returns null for bytes it cannot decode, and setImageBitmap(null) then
        // clears the image so only the background shows.
        byte[] decodedBytes = Base64.decode(profile, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        profileImage.setImageBitmap(bitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gallery pick or camera capture changes nothing.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == GALLERY) {
            if (data != null) {

                Bitmap bitmap = null;
                Uri dataPath = data.getData();

                try {
                    // Loads the picked image at full resolution; an IOException is printed and
                    // nothing is uploaded.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), dataPath);
                    new File(getRealPathFromUri(dataPath));
                    saveImage(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        } else if (requestCode == CAMERA) {
            // Reads the thumbnail bitmap from the "data" extra and passes it to saveImage like a
            // gallery image.
            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
            saveImage(thumbnail);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("My Account");

        // Set before any load so that phone results fill this screen's items.
        source = "myAccountActivity";
        requestService = new RequestService(MyAccountActivity.this);
        container = findViewById(R.id.container);
        // Published early so that static helpers and callbacks reach this screen.
        instance = this;
        mContext = this;
        // The session must exist before the views are filled from it and before accountAction's
        // listeners use it.
        session = new Session(this);

        nameView = (TextView) findViewById(R.id.acc_my_name);
        phoneView = (TextView) findViewById(R.id.acc_my_phone);
        balanceButton = (MaterialButton) findViewById(R.id.my_balance);
        accountProfile = (LinearLayout) findViewById(R.id.account_profile);
        accountLayout = (LinearLayout) findViewById(R.id.account_layout);
        addPhone = (LinearLayout) findViewById(R.id.add_phone);
        addEmail = (LinearLayout) findViewById(R.id.add_email);
        companyFileHouse = (LinearLayout) findViewById(R.id.company_file_name_house);
        companyMemberHouse = (LinearLayout) findViewById(R.id.company_member_name_house);
        companyAccount = (CardView) findViewById(R.id.company_account);
        personalAccount = (CardView) findViewById(R.id.personal_account);
        profileEditImage = (ImageView) findViewById(R.id.profile_edit_image);
        profileImage = (CircleImageView) findViewById(R.id.my_image);
        nameView.setText(session.getFirstName());
        phoneView.setText(session.getMobileNumber());

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPictureDialog(MyAccountActivity.this);
            }
        });

        profileEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPictureDialog(MyAccountActivity.this);
            }
        });

        // A company account shows only the company card and runs accountAction. A personal account
        // also wires the add buttons, fills the profile from the session, and shows the stored
        // photo.
        boolean isCompanyAccount = session.isSwitchedToCompany();
        if (isCompanyAccount) {
            companyAccount.setVisibility(View.VISIBLE);
            personalAccount.setVisibility(View.GONE);
            accountAction();
        } else {
            companyAccount.setVisibility(View.GONE);
            personalAccount.setVisibility(View.VISIBLE);

            addPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddPhone(MyAccountActivity.this);
                }
            });
            addEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddEmail(MyAccountActivity.this);
                }
            });

            accountAction();
            populateProfile();
            // Shows the photo cached in the session straight away; getPhoto, started by
            // accountAction, replaces it when its reply arrives.
            setProfileImage(session.getPhoto());

        }
    }

        @Override
        public void onDestroy () {
            super.onDestroy();
        }


    @Override
    public void onResume() {
        // Runs on every return to the screen, including from ChangePinActivity.
        super.onResume();
        // Re-arms back navigation after the change-pin screen cleared it.
        backEnabled = true;
        // Points phone loads back at this screen's items.
        source = "myAccountActivity";
        nameView.setText(session.getFirstName());
        phoneView.setText(session.getMobileNumber());
        // Refreshes the profile views with whatever the session holds now.
        populateProfile();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar arrow follows the same popup and backEnabled rules as the hardware back key.
        onBackPressed();
        return true;
    }

    /**
     * ACTION_PICK from external images returns a content uri, which onActivityResult loads as a
     * bitmap.
     */
    public void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * Shows the shared list popup for both phones and emails, bound to the current adapter.
     */
    public void showPhoneNumberPopup() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = layoutInflater.inflate(R.layout.layout_get_phone_number, null, false);
        RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_phone);

        ImageView closePopup = (ImageView) customView.findViewById(R.id.get_phone_close);
        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter must already wrap the list being filled; the caller notifies it after this
        // returns.
        recyclerView.setAdapter(adapter);

        // Full-screen popup; only its close button dismisses it.
        popupWindow = new PopupWindow(customView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        popupWindow.isFocusable();
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(accountLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Looks up the profile views on every call and sets their click listeners again.
     * setOnClickListener replaces the earlier listener, so repeated calls do not stack handlers.
     */
    public void populateProfile() {
        TextView pName = (TextView) findViewById(R.id.profile_name);
        profilePhoneView = (TextView) findViewById(R.id.profile_phone);
        TextView pEmail = (TextView) findViewById(R.id.profile_email);
        TextView pDob = (TextView) findViewById(R.id.profile_dob);
        TextView pGender = (TextView) findViewById(R.id.profile_gender);
        TextView pView = (TextView) findViewById(R.id.phone_view_all);
        TextView eView = (TextView) findViewById(R.id.email_view_all);
        TextView pResident = (TextView) findViewById(R.id.profile_resident);
        LinearLayout pChange = (LinearLayout) findViewById(R.id.change_pin);
        ImageView pClose = (ImageView) findViewById(R.id.profile_close);
        CardView changeRes = (CardView) findViewById(R.id.change_resident);
        LinearLayout upperPart = (LinearLayout) findViewById(R.id.upper_part);
        Button pUpdateLocationButton = (Button) findViewById(R.id.updatePhysicalLocation);
        EditText pAddressField = (EditText) findViewById(R.id.address);
        EditText pAddressTownField = (EditText) findViewById(R.id.address_town);
        EditText pPlaceField = (EditText) findViewById(R.id.place);
        CalendarView pCalenderView = (CalendarView) findViewById(R.id.calender_now);

        pView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the token stored in the session. If that token is rejected with a 401,
                // getPhoneNumber fetches a new one.
                loadPhoneNumbers(MyAccountActivity.this, session.getJwt());
            }
        });

        eView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEmailAddresses(MyAccountActivity.this);
            }
        });


        // The session getters must return non-null strings here, because equals is called on them
        // directly.
        if (session.getMobileNumber().equals("")) {
            profilePhoneView.setText("NA");
        } else {
            profilePhoneView.setText(session.getMobileNumber());
        }

        if (session.getEmail().equals("")) {
            pEmail.setText("NA");
        } else {
            pEmail.setText(session.getEmail());
        }

        if (session.getFirstName().equals("")) {
            pName.setText("NA");
        } else {

            String firstName = session.getFirstName().isEmpty()?"":session.getFirstName();
            String lastName = session.getLastName().isEmpty()?"":session.getLastName();
            // "null" parts are blanked, but their separators stay. For example, first "A", other
            // "null" and last "B" give "A  B", with two spaces.
            lastName = lastName.equals("null")?"":lastName;
            String otherName = session.getOtherName().isEmpty()?"":session.getOtherName();
            otherName = otherName.equals("null")?"":otherName;

            pName.setText(firstName + " " + otherName + " " + lastName);
        }

        // Both an empty value and the text "null" from a JSON null show as NA.
        if (session.getDob().equals("") || session.getDob().equals("null")) {
            pDob.setText("NA");
        } else {
            pDob.setText(session.getDob());
        }

        if (session.getGender().equals("") || session.getGender().equals("null")) {
            pGender.setText("NA");
        } else {
            // Only "M" and "F" are mapped; any other value leaves the view's earlier text.
            if (session.getGender().equals("M")) {
                pGender.setText("Male");
            }
            if (session.getGender().equals("F")) {
                pGender.setText("Female");
            }
        }

        pChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before leaving, so onBackPressed swallows one press if it runs before
                // onResume sets this back to true.
                backEnabled = false;
                Intent intent = new Intent(MyAccountActivity.this, ChangePinActivity.class);
                startActivity(intent);
            }
        });
    }

}
