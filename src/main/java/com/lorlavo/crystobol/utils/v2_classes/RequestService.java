/*
 * Wraps each member-API call the app makes. Every method fills a body map and a header map, builds
 * its endpoint URL under one fixed base, creates a fresh VolleyRequest and forwards onError or
 * onSuccess unchanged to the caller's VolleyCallBack. Responses are neither parsed nor stored
 * here. Identity number, member id, mobile number and tokens are read from Session at call time,
 * so methods taking the token from Session need it stored there first, since authenticate only
 * returns its response. The Context argument, not the context field, is what each method passes to
 * VolleyRequest.
 */
package com.lorlavo.crystobol.utils.v2_classes;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class RequestService {

    public Context context;
    public Session session;
    public Special special;

    /**
     * Session and Special are created once per RequestService. Session values are still read
     * inside each method, so they reflect whatever it holds when that call is made.
     */
    public RequestService(Context context) {
        this.context=context;
        this.session=new Session(this.context);
        this.special=new Special();
    }

    /**
     * Requests a client-credentials token. The response is handed straight to callBack and is not
     * kept by this class.
     */
    public void authenticate(final Context context, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();
        m.put("grant_type", "client_credentials");

        String auth = special.clientId+ ":" +special.clientSecret;
        byte[] bytes = new byte[0];
        try {
            // ISO-8859-1 is always present on the platform, so the catch is not expected to run.
            // If it did, bytes would stay empty and the header would carry an empty credential.
            bytes = auth.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HashMap<String, String> h = new HashMap<>();
        // NO_WRAP keeps the Base64 text on one line, because a line break would end the header
        // value early.
        h.put("Authorization", "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP));


        String url = "https://api.example:51511/api/v1/"+"authenticate";
        VolleyRequest myRequest = new VolleyRequest();

        // As in every method of this class, the wrapper callback adds no handling of its own and
        // only forwards the result.
        myRequest.sendAuthRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);



            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    /**
     * Uses the access_token argument directly, unlike the methods that build the header from the
     * token type and token held in Session.
     */
    public void getScore(final Context context, String access_token, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer " + access_token);
        h.put("Content-Type","application/json");

        // The identity number is appended to the query string as stored, without encoding.
        String url = "https://api.example:51511/api/v1/"+"member/score?identity_number=" + session.getIdentityNumber();


        // Hides MainActivity's refresh layout before the request goes out.
        // MainActivity.getInstance() must return a live instance or this line throws, and the
        // layout is not shown again here.
        MainActivity.getInstance().refreshScoreLayout.setVisibility(View.GONE);

        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendScoreRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);




            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    /**
     * Posts a service request with serviceId and serviceCode exactly as given, plus the member's
     * details from Session.
     */
    public void createServiceRequest(final Context context, String serviceId, String serviceCode, final VolleyCallBack callBack){

        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        // TextUtils.isEmpty treats null and "" alike, so either result falls back to the token
        // saved in Session.
        if (TextUtils.isEmpty(deviceToken)){
            deviceToken=session.getFirebaseToken();
        }

        Map<String, String> m = new HashMap<>();
        m.put("service_id", serviceId);
        m.put("service_code", serviceCode);
        m.put("source_id", "2");
        m.put("mobile_number", session.getMobileNumber());
        m.put("identity_number", session.getIdentityNumber());
        m.put("f_token", deviceToken);
        // institution_code is read from a static field on MainActivity, so it holds whatever value
        // was last set there.
        m.put("institution_code", MainActivity.cugCode);

        // email_address is added only in company mode; otherwise the key is absent from the body
        // entirely.
        if (session.isSwitchedToCompany()){
            m.put("email_address", session.getCompanyEmail());
        }




        HashMap<String, String> h = new HashMap<>();
        // The header value is "Bearer", the session's token type and the token, joined by single
        // spaces. Every method here that takes no access_token argument uses this same form.
        h.put("Authorization", "Bearer " + session.getTokenType()+" "+session.getAuthenticationToken());
        h.put("Content-Type","application/json");



        String url = "https://api.example:51511/api/v1/"+"services/create_service_request";

        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendPostRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);



            }

            @Override
            public void onSuccess(String response) {


                callBack.onSuccess(response);

            }
        });

    }
    /**
     * Identity and phone come from the arguments, not Session. String.valueOf(1) and
     * String.valueOf(true) put the text "1" and "true" in the body.
     */
    public void resetPin(final Context context, String phoneNumber, String identityNumber, String access_token, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        m.put("identity_number", identityNumber);
        m.put("source_id", "2");
        m.put("mobile_number", phoneNumber);
        m.put("notification_id", String.valueOf(1));
        m.put("pin_change_required", String.valueOf(true));



        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer " + access_token);
        h.put("Content-Type","application/json");
        String url = "https://api.example:51511/api/v1/"+"mobile/pinreset";

        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendPostRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);



            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }

    /**
     * Sends an empty body map; the member id travels in the query string instead.
     */
    public void getPhoto(final Context context, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"member/photo?member_id=" + session.getMemberId();



        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendGetRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);




            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    /**
     * photo carries base64String unchanged, and member_id is read from Session at call time.
     */
    public void updatePhoto(final Context context, String base64String, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();
        m.put("member_id",  session.getMemberId());
        m.put("photo", base64String);

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer " + session.getTokenType()+" "+session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"member/photo";

        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendPostRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);




            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    /**
     * Same shape as getPhoto, with an empty body and the member id passed in the query string.
     */
    public void getBalance(final Context context, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"balance?member_id=" + session.getMemberId();



        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendGetRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);



            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);
            }
        });


    }
    /**
     * Posts an empty body; the e-mail and source_id travel in the query string instead.
     */
    public void resetEmail(final Context context, String email, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        // the e-mail goes into the query string, so it is percent-encoded
        String url = "https://api.example:51511/api/v1/"+"email/reset?email="+Uri.encode(email)+"&source_id=2";



        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendPostRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);




            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }

    /**
     * Reads the stored e-mail for the session's member id through a GET with an empty body.
     */
    public void getEmail(final Context context, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"email?member_id=" + session.getMemberId();




        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendGetRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);



            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }

    /**
     * Keys the update on the session's mobile number. String.valueOf(2) gives "2", the same
     * source_id other methods write as a literal.
     */
    public void updateEmail(final Context context, String email, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();
        m.put("mobile_number", session.getMobileNumber());
        m.put("email", email);
        m.put("source_id", String.valueOf(2));

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"email";

        VolleyRequest myRequest = new VolleyRequest();



        myRequest.sendPostRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);



            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    public void getMember(final Context context, final VolleyCallBack callBack){



        // The long toast is shown before the request and is never cancelled here, so it stays up
        // for its full duration even after the response arrives.
        Toast toast = Toast.makeText(context,
                "Loading...", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"member?identity_number=" + session.getIdentityNumber();



        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendGetRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);





            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);
            }
        });


    }

    /**
     * Posts mobile_no as a non-primary number ("false") for the session's identity number.
     * updatePin sends a PUT to this same URL.
     */
    public void addMobile(final Context context, String mobile_no, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();
        m.put("identity_number",  session.getIdentityNumber());
        m.put("is_primary", String.valueOf(false));
        m.put("mobile_number", mobile_no);
        m.put("source_id", String.valueOf(2));

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"mobile";

        VolleyRequest myRequest = new VolleyRequest();


        myRequest.sendPostRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);




            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    /**
     * Like getScore, this takes its bearer token from the argument; the member id still comes from
     * Session.
     */
    public void getMobile(final Context context, String access_token, final VolleyCallBack callBack){

        Map<String, String> m = new HashMap<>();

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer " + access_token);
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"mobile?member_id=" + session.getMemberId();




        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendGetRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);





            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }
    /**
     * Sends a PUT to the mobile endpoint with the new pin and pin_change_required set to "false".
     * Identity and mobile number come from Session.
     */
    public void updatePin(final Context context, String pin_number, final VolleyCallBack callBack)
    {

        Map<String, String> m = new HashMap<>();
        m.put("identity_number",  session.getIdentityNumber());
        m.put("source_id", "2");
        m.put("mobile_number", session.getMobileNumber());
        m.put("pin_change_required", String.valueOf(false));
        m.put("pin_number", pin_number);

        HashMap<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer "+ session.getTokenType()+" " + session.getAuthenticationToken());
        h.put("Content-Type","application/json");

        String url = "https://api.example:51511/api/v1/"+"mobile";



        VolleyRequest myRequest = new VolleyRequest();

        myRequest.sendPutRequest(context, m, h, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {

                callBack.onError(error);




            }

            @Override
            public void onSuccess(String response) {

                callBack.onSuccess(response);

            }
        });


    }

}
