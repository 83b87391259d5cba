/*
 * Lists the member's subscription packages, one card per SubscriptionModel, with actions to
 * activate, extend, unsubscribe or reload. Only models whose renewal date field is the string
 * "package" are filled in. For those, the description field, "true" or "false", chooses between an
 * active card (expiry details, extend and unsubscribe) and an inactive one (refresh, and an
 * activation or payment prompt). Every server action goes through SubscribeActivity.getInstance(),
 * so these rows need that activity to provide an instance. Session supplies the member's identity
 * and mobile number for the activate and unsubscribe requests; both use sendUnsubscribeRequest and
 * differ only by the is_active flag.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.SubscribeActivity;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.SubscriptionModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionAdaptor  extends RecyclerView.Adapter{

    public Context mContext;
    public List<SubscriptionModel> models;
    /**
     * Created from mContext in the constructor and read inside click handlers, so requests carry
     * the identity and mobile number the session returns at the moment of the click.
     */
    public Session session;

    public GetSubscriptionAdaptor(Context mContext, List<SubscriptionModel> models){
        this.mContext           =  mContext;
        this.models = models;
        session = new Session(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MyViewHolder) holder,position);
    }

    public MyViewHolder createHolder(ViewGroup parent) {
        View itemView   = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_view_subscriptios_list, parent, false);
        return  new MyViewHolder(itemView);
    }

    public void bindItem(MyViewHolder holder, int position) {
        final SubscriptionModel subscription = models.get(position);

        // Models whose renewal date is anything other than "package" get no text and no listeners
        // set here.
        if(subscription.getRenewalDate().equals("package")){

            holder.nameText.setText(subscription.getName());
            // The price shown comes from the type field, prefixed with the currency label.
            holder.costText.setText("KES. " + subscription.getType());

            // Description acts as a status flag; the two blocks are separate ifs, so a value other
            // than "true" or "false" runs neither.
            if(subscription.getDescription().equals("false")) {

                holder.statusText.setTextColor(Color.parseColor("#AF1A1A"));
                // Resource 0 removes the background, clearing the rounded drawable that a recycled
                // holder may still carry from an active card.
                holder.statusText.setBackgroundResource(0);
                holder.statusText.setText("Inactive");
                holder.moreActionLayout.setVisibility(View.GONE);
                holder.refreshButton.setVisibility(View.VISIBLE);


                holder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Needs a date with time to the minute; parse ignores trailing text, so a
                        // value with seconds still parses, but a date with no time throws and
                        // leaves endDate null.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        Date endDate = null;

                        try {
                            endDate = formatter.parse(subscription.getEndDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // A missing, unparseable or past end date leads to the payment message,
                        // because a null endDate short-circuits the check; only a future end date
                        // offers activation.
                        if(endDate != null && endDate.after(new Date()))
                            showActivateDialog( subscription.getName() + " is inactive! \n activate today and enjoy the service.", subscription.getCode());
                        else
                            showMessage(subscription.getName() + " is inactive! please ensure you have paid subscription fee of KES. " + subscription.getType());
                    }
                });

            }

            // On an active card the status label becomes a coloured chip that opens the expiry
            // details, and the extend and unsubscribe area replaces the refresh button.
            if(subscription.getDescription().equals("true")){
                holder.statusText.setText("Expiry Date");
                holder.statusText.setBackgroundResource(R.drawable.rounded_button_colored);
                holder.statusText.setTextColor(Color.parseColor("#FFFFFF"));
                holder.moreActionLayout.setVisibility(View.VISIBLE);
                holder.refreshButton.setVisibility(View.GONE);


                holder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The balance lines show the amount, currency, period, channel and
                        // reference fields, in that order, under fixed labels.
                        String more = "\n\n Subscription Balance \n" +
                                "  - Listing Status :" + subscription.getAmount() +
                                "\n  - Credit Score :" + subscription.getCurrency() +
                                "\n  - Credit Report :" + subscription.getPeriod() +
                                "\n  - CRB Certificate :" + subscription.getChannel()+
                                "\n  - Who has listed me :" + subscription.getReference();


                        showMessage( subscription.getName() + " Expiry Date is on : " + subscription.getEndDate()  + more);
                    }
                });


                holder.extendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The extend request carries a one-element array holding the package code
                        // as a string, and an empty array as the first argument.
                        JSONArray subArray = new JSONArray();
                        JSONObject subObject = new JSONObject();

                        try {
                            subObject.put("code", subscription.getCode() + "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        subArray.put(subObject);

                        SubscribeActivity.getInstance().sendSubscribeRequest( new JSONArray(), subArray);

                    }
                });

                holder.unsubscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Sends the same fields as activation in showActivateDialog but with
                        // is_active false; the "subscribed" argument is passed through unchanged.
                        Map<String, Object> parameter =  new HashMap<>();
                        parameter.put("identity_number", session.getIdentityNumber());
                        parameter.put("mobile_number", session.getMobileNumber());
                        // The Firebase token is read at click time; getToken() returns null until
                        // a token has been issued, and the map then holds null for f_token.
                        parameter.put("f_token", FirebaseInstanceId.getInstance().getToken());
                        parameter.put("package_code", subscription.getCode());
                        parameter.put("is_active",false);
                        parameter.put("source_id", "2");


                        SubscribeActivity.getInstance().sendUnsubscribeRequest(parameter, "subscribed");

                    }
                });
            }

            // Set on every "package" card, but the button is visible only on inactive ones.
            holder.refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SubscribeActivity.getInstance().loadMemberSubscriptions();
                }
            });
        }
    }

    /**
     * Used by both status-label click paths; appending "" turns a null message into the text
     * "null".
     */
    public void showMessage(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message + "");

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * packageCode is final so the Activate listener can capture it; the request it builds mirrors
     * the unsubscribe one, with is_active true.
     */
    public void showActivateDialog( String message, final String packageCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message + "");

        builder.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before the request is handed to SubscribeActivity.
                dialog.cancel();

                Map<String, Object> parameter =  new HashMap<>();
                parameter.put("identity_number", session.getIdentityNumber());
                parameter.put("mobile_number", session.getMobileNumber());
                parameter.put("f_token", FirebaseInstanceId.getInstance().getToken());
                parameter.put("package_code", packageCode);
                parameter.put("is_active",true);
                parameter.put("source_id", "2");

                SubscribeActivity.getInstance().sendUnsubscribeRequest(parameter, "subscribed");

            }
        });

        builder.setNegativeButton("Close",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Not cancelable, so only Activate or Close dismisses it.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Callback for RecyclerTouchListener, given the touched row view and its position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Detects row taps without consuming touches, since onInterceptTouchEvent always returns
     * false; gestureDetector must be set whenever clickListener is, as only the listener is
     * null-checked.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public ClickListener clickListener;
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is consulted only for events over a row while a listener is set; a tap
            // is reported when it returns true.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
    }

    /**
     * Finds each view once per inflated card; bindItem always shows one of moreActionLayout and
     * refreshButton and hides the other.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        public TextView nameText, costText, statusText;
        public Button unsubscribeButton, extendButton, refreshButton;
        public LinearLayout moreActionLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            nameText      = itemView.findViewById(R.id.subscription_name);
            costText     = itemView.findViewById(R.id.subscription_cost);
            statusText     = itemView.findViewById(R.id.subscription_status);
            unsubscribeButton     = itemView.findViewById(R.id.unsubscribe);
            extendButton     = itemView.findViewById(R.id.extend_subscription);
            moreActionLayout         = itemView.findViewById(R.id.more_action_layout);
            refreshButton         = itemView.findViewById(R.id.subscription_refresh);

        }
    }
}
