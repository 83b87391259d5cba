/*
 * Binds transaction-history rows in a RecyclerView. populateView turns each Model's service type
 * into a title and icon, then bindAction turns its transaction status into a progress label and an
 * action link. Tapping the link either asks HistoryActivity to fetch that transaction's result or,
 * when the link reads "Pay Now", confirms in a dialog, shows a full-screen loading popup held in
 * MyLoader, and sends a service request through RequestService. The success and error callbacks
 * both read an api_code from the JSON answer, then show a message or open PaymentActivity with the
 * fee details, saving paybill and amount into Session. The code relies on
 * HistoryActivity.getInstance() returning the live history screen and on mContext being an
 * Activity.
 */
package com.lorlavo.crystobol.Adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.HistoryActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;

import common.text.builder.helpers.AuthHeaderHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Untyped RecyclerView.Adapter, so onBindViewHolder must cast each holder back to MyViewHolder.
 * That cast holds because onCreateViewHolder only ever returns holders built by createHolder.
 */
public class HistoryAdatptor extends RecyclerView.Adapter {

    /**
     * Used for string resources, dialogs and starting activities. It is also cast to Activity when
     * finishing or checking isFinishing, so it must be an Activity, not an application context.
     */
    public Context mContext;
    /**
     * Held by reference, not copied, so getItemCount and populateView always read the caller's
     * current list.
     */
    public List<Model> models;
    /**
     * Answers the expiry and password-change checks before a payment. It also stores the paybill
     * number and the whole-number amount from a 1026 answer.
     */
    public Session session;
    /**
     * Sends the service request once the user confirms a payment in the dialog.
     */
    public RequestService requestService;

    public HistoryAdatptor(Context mContext, List<Model> items) {

        this.mContext = mContext;
        this.models = items;
        this.session = new Session(mContext);
        requestService = new RequestService(mContext);
    }

    /**
     * Caches the row views found in layout_history so each bind sets text without searching the
     * view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText, dateText, refText, progressText,actionText,sourceText;
        public ImageView imageView;
        public LinearLayout houseLayout;


        public MyViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.transaction_name);
            dateText = view.findViewById(R.id.transaction_date);
            refText = view.findViewById(R.id.transaction_ref);
            progressText = view.findViewById(R.id.transaction_progress);
            actionText = view.findViewById(R.id.transaction_action);
            imageView = view.findViewById(R.id.transaction_image);
            sourceText = view.findViewById(R.id.transaction_source);
            // Container that populateView shows for known service types and hides for unknown
            // ones.
            houseLayout = view.findViewById(R.id.history_house);

        }
    }


    /**
     * Sets the progress text and the action link from the transaction status ("1" processing, "2"
     * processed, "3" awaiting payment, "4" canceled) and the numeric service type, then attaches
     * the link's click handler. Any other status changes neither view, but the click handler is
     * still attached.
     */
    private void bindAction(final Model model, final MyViewHolder holder, final int serviceType){
        if (model.getTransactionStatus().equals("1")){
            holder.actionText.setVisibility(View.GONE);
            holder.progressText.setText("Processing...");
        }

        // Processed rows show the link unless the type is 1, 7 or 14. For example, type 3 reads
        // "View Transaction" and type 4 reads "Download Report".
        if (model.getTransactionStatus().equals("2")){
            holder.actionText.setVisibility(View.VISIBLE);
            holder.progressText.setText("Processed");

                if(serviceType ==1){
                    holder.actionText.setVisibility(View.GONE);
                }

                if(serviceType ==7){
                    holder.actionText.setVisibility(View.GONE);
                }

                if(serviceType ==14){
                    holder.actionText.setVisibility(View.GONE);
                }

            if (serviceType ==2 || serviceType ==3 || serviceType ==6 ){
                holder.actionText.setText("View Transaction");
            }
            if (serviceType ==4 || serviceType ==5 || serviceType ==16 || serviceType ==17){
                holder.actionText.setText("Download Report");
            }
        }

        // The link is made visible first, then hidden again for types 7 and 14. Its text is "Pay
        // Now" for every type, and that text is what the click handler tests for.
        if (model.getTransactionStatus().equals("3")){
            holder.actionText.setVisibility(View.VISIBLE);
            if(serviceType ==7){
                holder.actionText.setVisibility(View.GONE);
            }
            if(serviceType ==14){
                holder.actionText.setVisibility(View.GONE);
            }
            holder.actionText.setText("Pay Now");
            holder.progressText.setText("Awaiting for payment");
        }

        if (model.getTransactionStatus().equals("4")){
            holder.actionText.setVisibility(View.GONE);
            holder.progressText.setText("Canceled");
        }

        // The handler picks its branch from the link's current text, not from the status. "Pay
        // Now" starts the payment flow, and any other visible link fetches the transaction's
        // result.
        holder.actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.actionText.getText().equals("Pay Now")){
                    String serviceId = null, serviceCode= null;

                    // Types 1 to 6, 16 and 17 map to a service id and code. Any other type leaves
                    // both null.
                    if (serviceType ==1){
                        serviceId = mContext.getString(R.string.service_id_register);
                        serviceCode = mContext.getString(R.string.service_code_register);
                    }

                    if (serviceType ==2){
                        serviceId = mContext.getString(R.string.service_id_listing_status);
                        serviceCode = mContext.getString(R.string.service_code_listing_status);
                    }

                    if (serviceType ==3){
                        serviceId = mContext.getString(R.string.service_id_credit_score);
                        serviceCode = mContext.getString(R.string.service_code_credit_score);
                    }

                    if (serviceType ==4){
                        serviceId = mContext.getString(R.string.service_id_credit_report);
                        serviceCode = mContext.getString(R.string.service_code_credit_report);
                    }

                    if (serviceType ==5){
                        serviceId = mContext.getString(R.string.service_id_coc);
                        serviceCode = mContext.getString(R.string.service_code_coc);
                    }

                    if (serviceType ==6){
                        serviceId = mContext.getString(R.string.service_id_listed_by);
                        serviceCode = mContext.getString(R.string.service_code_listed_by);
                    }

                    if (serviceType ==16){
                        serviceId = mContext.getString(R.string.service_id_loan_balance_report);
                        serviceCode = mContext.getString(R.string.service_code_loan_balance_report);
                    }

                    if (serviceType ==17){
                        serviceId = mContext.getString(R.string.service_id_loan_balance_company_report);
                        serviceCode = mContext.getString(R.string.service_code_loan_balance_company_report);
                    }

                    // Final copies so the dialog and network callbacks can capture the id and code
                    // chosen above.
                    final String finalServiceCode = serviceCode;
                    final String finalServiceId = serviceId;

                    // An expired local session or a required password change sends the user to
                    // ValidationActivity with the service id and code instead of paying. The
                    // current activity is then finished, which takes it off the back stack.
                    if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {
                        Intent i = new Intent(mContext, ValidationActivity.class);
                        i.putExtra("service_id", serviceId);
                        i.putExtra("service_code", serviceCode);
                        mContext.startActivity(i);
                        ((Activity) mContext).finish();
                    } else {
                        // The dialog is made non-cancelable further down, so only the continue or
                        // Cancel buttons close it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
                        builder.setMessage("Confirm to complete payment?");

                                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The confirmation dialog is closed before the loading
                                        // popup appears over the screen.
                                        dialog.cancel();
                                        // The popup is anchored to the container view of the
                                        // HistoryActivity held in its static instance, not to a
                                        // view of this row.
                                        View rootView = HistoryActivity.getInstance().container;

                                        // A popup cannot be shown over a finishing activity, so
                                        // the loader is skipped in that case. The request below is
                                        // still sent.
                                        if (!((Activity)mContext).isFinishing()) {
                                            //show loading popup
                                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            View layout = inflater.inflate(R.layout.layout_progress_popup, null, false);

                                            // Kept in MyLoader's static field so the error and
                                            // success callbacks can dismiss it later.
                                            MyLoader.loadingPopup = new PopupWindow(
                                                    layout,
                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.MATCH_PARENT);

                                            // setElevation exists only from Lollipop onward, hence
                                            // the version check.
                                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                                            {
                                                MyLoader.loadingPopup.setElevation(5.0f);
                                            }

                                            // Touches outside the popup do not dismiss it. Only
                                            // the request callbacks close it.
                                            MyLoader.loadingPopup.setFocusable(false);
                                            MyLoader.loadingPopup.setOutsideTouchable(false);
                                            MyLoader.loadingPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                                        }

                                        // The activity stays open for the answer's message and is
                                        // finished only when the payment screen opens.
                                        requestService.createServiceRequest(mContext, finalServiceId, finalServiceCode, new VolleyCallBack() {
                                            @Override
                                            public void onError(VolleyError error) {
                                                // The loader is dismissed first. After that, only
                                                // errors that carry a response body are handled, so
                                                // a failure without one, such as a timeout, shows
                                                // the user nothing further.
                                                MyLoader.loadingPopup.dismiss();
                                                NetworkResponse response = error.networkResponse;
                                                if (response != null && response.data != null) {
                                                    String errorBody = new String(response.data);
                                                    AuthHeaderHelper.log("", errorBody);

                                                    int resCode = response.statusCode;
                                                    // 402 and 409 bodies carry an api_code and are
                                                    // handled like a success answer. Any other status
                                                    // goes to the shared LoginVolleyValidation handler.
                                                    if (resCode == 402 || resCode == 409){
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(errorBody);
                                                            String api_code = jsonObject.getString("api_code");

                                                            String message = "";
                                                            if (api_code.equals("1010")){
                                                                //Request has been received. Please wait as we process the request, we will notify you once done.
                                                                message+="Request has been received. \nPlease wait as we process the request, we will notify you once done.";
                                                                HistoryActivity.getInstance().showMessage(message);
                                                            }

                                                            if (api_code.equals("1037")){

                                                            }


                                                            // 1026 means a payment is due. The data object's
                                                            // amount, name, payment_channel and paybill_no build
                                                            // the payment screen, and a missing key ends in the
                                                            // JSONException catch.
                                                            if (api_code.equals("1026")){
                                                                JSONObject data = jsonObject.getJSONObject("data");
                                                                String amount = data.getString("amount").trim();
                                                                String paymentTitle = data.getString("name").trim();
                                                                String payment_chanel = data.getString("payment_channel").trim();
                                                                String paybill = data.getString("paybill_no").trim();

                                                                // An amount of "1500.75" gives parsedAmount 1500.75
                                                                // and wholeAmount 1500. Session stores "1500", while
                                                                // the intent extras keep "1500.75". The cast drops
                                                                // the fraction instead of rounding, and a
                                                                // non-numeric amount throws NumberFormatException,
                                                                // which the JSONException catch does not cover.
                                                                double parsedAmount = Double.parseDouble(amount);
                                                                int wholeAmount = (int) parsedAmount;

                                                                session.setPaybillNo(paybill);
                                                                session.setRegistrationAmount(String.valueOf(wholeAmount));

                                                                Intent i = new Intent(mContext, PaymentActivity.class);
                                                                // With name "credit report" and amount "1500.75",
                                                                // the title reads "CREDIT REPORT Fee KES. 1500.75".
                                                                i.putExtra("title", paymentTitle.toUpperCase() + " Fee KES. "+amount);
                                                                i.putExtra("body", "To get the service " + paymentTitle.toUpperCase() + " , please make a payment of KES. "+amount.toUpperCase());
                                                                i.putExtra("payment_type", paymentTitle.toUpperCase());
                                                                i.putExtra("phone", session.getMobileNumber());
                                                                i.putExtra("id_no", session.getIdentityNumber());
                                                                i.putExtra("service_id", finalServiceId);
                                                                i.putExtra("amount", amount);
                                                                i.putExtra("payment_channel", payment_chanel);
                                                                mContext.startActivity(i);
                                                                ((Activity) mContext).finish();
                                                            }



                                                            // 1024 reports an earlier request still waiting for
                                                            // payment. The data object and its amount are still
                                                            // read, so if either is missing, the JSONException
                                                            // skips the message.
                                                            if (api_code.equals("1024")){
                                                                //Payment Waiting
                                                                JSONObject data = jsonObject.getJSONObject("data");
                                                                String amount = data.getString("amount").trim();
                                                                amount = " "+amount;
                                                                message+= "You have similar request waiting for payment.";
                                                                HistoryActivity.getInstance().showMessage(message);
                                                            }

                                                        } catch (JSONException e) {
                                                            // Malformed JSON or a missing key only prints the
                                                            // stack trace. The user sees no message, and the
                                                            // loader is already closed.
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    else {
                                                        // Statuses other than 402 and 409 are left entirely
                                                        // to the shared validation handler.
                                                        LoginVolleyValidation.handleError(mContext, error);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onSuccess(String res) {
                                                // Dismisses the loader only while HistoryActivity is
                                                // not finishing. The answer is parsed either way.
                                                if (!HistoryActivity.getInstance().isFinishing()) {
                                                    MyLoader.loadingPopup.dismiss();
                                                }

                                                AuthHeaderHelper.log("", res);
                                                try {
                                                    // The success body goes through the same api_code
                                                    // branches as a 402 or 409 error body. 1010 and 1024
                                                    // show a message in HistoryActivity, 1026 opens
                                                    // PaymentActivity, and other codes do nothing.
                                                    JSONObject jsonObject = new JSONObject(res);
                                                    String api_code = jsonObject.getString("api_code");

                                                    String message = "";
                                                    if (api_code.equals("1010")){
                                                        //Request has been received. Please wait as we process the request, we will notify you once done.
                                                        message+="Request has been received. \nPlease wait as we process the request, we will notify you once done.";
                                                        HistoryActivity.getInstance().showMessage(message);
                                                    }

                                                    if (api_code.equals("1037")){

                                                    }


                                                    if (api_code.equals("1026")){
                                                        JSONObject data = jsonObject.getJSONObject("data");
                                                        String amount = data.getString("amount").trim();
                                                        String paymentTitle = data.getString("name").trim();
                                                        String payment_chanel = data.getString("payment_channel").trim();
                                                        String paybill = data.getString("paybill_no").trim();

                                                        // As in the error path, an amount of "2000" parses
                                                        // to 2000.0 and is saved in Session as "2000". The
                                                        // extras carry the trimmed original text.
                                                        double parsedAmount = Double.parseDouble(amount);
                                                        int wholeAmount = (int) parsedAmount;

                                                        session.setPaybillNo(paybill);
                                                        session.setRegistrationAmount(String.valueOf(wholeAmount));

                                                        Intent i = new Intent(mContext, PaymentActivity.class);
                                                        i.putExtra("title", paymentTitle.toUpperCase() + " Fee KES. "+amount);
                                                        i.putExtra("body", "To get the service " + paymentTitle.toUpperCase() + " , please make a payment of KES. "+amount.toUpperCase());
                                                        i.putExtra("payment_type", paymentTitle.toUpperCase());
                                                        i.putExtra("phone", session.getMobileNumber());
                                                        i.putExtra("id_no", session.getIdentityNumber());
                                                        i.putExtra("service_id", finalServiceId);
                                                        i.putExtra("amount", amount);
                                                        i.putExtra("payment_channel", payment_chanel);
                                                        mContext.startActivity(i);
                                                        ((Activity) mContext).finish();
                                                    }



                                                    if (api_code.equals("1024")){
                                                        //Payment Waiting
                                                        JSONObject data = jsonObject.getJSONObject("data");
                                                        String amount = data.getString("amount").trim();
                                                        amount = " "+amount;
                                                        message+= "You have similar request waiting for payment.";
                                                        HistoryActivity.getInstance().showMessage(message);
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setCancelable(false).show();
                    }

                }else {
                    // Every link other than "Pay Now" asks HistoryActivity to load this
                    // transaction's result by its id.
                    HistoryActivity.getInstance().fetchServiceResponse(model.getTransactionId());
                }
            }
        });

    }

    /**
     * Inflates layout_history without attaching it, because RecyclerView attaches the returned
     * holder's view itself.
     */
    public MyViewHolder createHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_history, parent, false);
        return new MyViewHolder(v);
    }

    /**
     * Parses the transaction date before anything else. A ParseException skips the rest, so no
     * text, icon, action or visibility is set for that row in this call.
     */
    public void populateView(MyViewHolder holder, final int position) {
        final Model model = models.get(position);
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = inputFormat.parse(model.getTransactionDate());
            // Input of the form yyyy-MM-dd'T'HH:mm:ss is shown as month/day/year, two spaces, then
            // hours and minutes. Both formats use the default locale and time zone.
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy  HH:mm");
            String formatedDate = outputFormat.format(date);

            // The ref is wrapped in parentheses. A null ref shows as "(null)" and a null source as
            // "null", through string concatenation.
            holder.refText.setText("("+model.getTransactionRef()+")");
            holder.dateText.setText(""+formatedDate);
            holder.sourceText.setText(""+model.getTransactionSource());
            // Set visible for every row first, because a recycled holder may have been hidden by
            // an earlier row of unknown type.
            holder.houseLayout.setVisibility(View.VISIBLE);

            // Service types "1" to "7", "14", "16" and "17" each set a title and icon and pass the
            // same number to bindAction. That number also selects the service id and code when
            // paying.
            if (model.getServiceType().equals("1")){
                bindAction(model, holder, 1);
                holder.nameText.setText("Registration");
                holder.imageView.setImageResource(R.drawable.ic_manage_acc);

            }
            else if (model.getServiceType().equals("2")){
                bindAction(model, holder, 2);
                holder.nameText.setText("Listing Status");
                holder.imageView.setImageResource(R.drawable.ic_assessment);

            }
            else if (model.getServiceType().equals("3")){
                bindAction(model, holder, 3);
                holder.nameText.setText("Credit Score");
                holder.imageView.setImageResource(R.drawable.ic_score);

            }
            else if (model.getServiceType().equals("4")){
                bindAction(model, holder, 4);
                holder.nameText.setText("Credit Report");
                holder.imageView.setImageResource(R.drawable.ic_picture_as_pdf);

            }
            else if (model.getServiceType().equals("5")){
                bindAction(model, holder, 5);
                holder.nameText.setText("CRB Certificate");
                holder.imageView.setImageResource(R.drawable.ic_book);

            }
            else if (model.getServiceType().equals("6")){
                bindAction(model, holder, 6);
                holder.nameText.setText("Who Has Listed Me");
                holder.imageView.setImageResource(R.drawable.ic_list_alt);

            }

            else if (model.getServiceType().equals("7")){
            bindAction(model, holder, 7);
            holder.nameText.setText("Give Consent");
            holder.imageView.setImageResource(R.drawable.ic_lock_open_blue_24dp);

            }

            else if (model.getServiceType().equals("14")){
            bindAction(model, holder, 14);
            holder.nameText.setText("Subscription");
            holder.imageView.setImageResource(R.drawable.ic_info_outline_black_14dp);
            }

            else if (model.getServiceType().equals("16")){
                bindAction(model, holder, 16);
                holder.nameText.setText("Loan balance report");
                holder.imageView.setImageResource(R.drawable.ic_picture_as_pdf);

            }
            else if (model.getServiceType().equals("17")){
                bindAction(model, holder, 17);
                holder.nameText.setText("Company loan balance report");
                holder.imageView.setImageResource(R.drawable.ic_picture_as_pdf);

            }
            else {
                // Unknown types hide the row's content and skip bindAction, so no action text or
                // click handler is set for them.
                holder.houseLayout.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts every model, including those of unknown types whose content populateView hides.
        return models.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe cast, since onCreateViewHolder only creates MyViewHolder instances.
        populateView((MyViewHolder) holder, position);
    }


    /**
     * Item-touch listener that reports taps to clickListener along with the touched child's
     * position, without consuming the event. Both public fields must be set by the caller, since
     * nothing here assigns them.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public HistoryAdatptor.ClickListener clickListener;
        public GestureDetector gestureDetector;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Short-circuit order means gestureDetector is only consulted when a child is under
            // the touch and clickListener is set. The detector decides whether this event
            // completes a click.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false never intercepts, so the RecyclerView and its rows handle the touch
            // as usual and onTouchEvent below is not called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
    /**
     * Callback for RecyclerTouchListener. It receives the touched row view and its position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
    }
}
