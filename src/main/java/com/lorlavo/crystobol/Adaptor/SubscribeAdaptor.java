/*
 * Renders subscription packages as RecyclerView rows and turns taps on them into subscribe,
 * activate or deactivate requests. onCreateViewHolder and onBindViewHolder hand off to
 * inflateHolder and bindHolder, and bindHolder fills each row from the SubscriptionModel at that
 * position and attaches two click listeners. The "view more" click and each dialog's Continue
 * button rely on the static SubscribeActivity.getInstance() returning the running activity. The
 * model's state and note strings pick both the button label and the dialog it opens, using the
 * same two tests in both places. A nested touch listener and the ClickListener interface report
 * item taps confirmed by a gesture detector.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.SubscribeActivity;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.SubscriptionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAdaptor extends RecyclerView.Adapter {

    /**
     * Used for toasts and as the context of every AlertDialog.Builder, so it has to be a context
     * that can show a themed dialog.
     */
    public Context mContext;

    /**
     * Backing list: getItemCount reads its size and bindHolder indexes into it, so any change to
     * it needs a notify call before the rows update.
     */
    public List<SubscriptionModel> models;

    /**
     * Built from the context in the constructor; it supplies the identity and mobile numbers sent
     * with activate and deactivate requests.
     */
    public Session session ;


    /**
     * Looks up each row view once per inflated layout_subscriptions item, so rebinding a recycled
     * row costs no further findViewById calls.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, costView, viewMoreView, durationView, productNameView;
        public MaterialButton subscribeButton;

        public MyViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.alert_title);
            costView = view.findViewById(R.id.alert_Cost);
            viewMoreView = view.findViewById(R.id.view_more);
            subscribeButton = view.findViewById(R.id.subscribe_save);
            durationView = view.findViewById(R.id.alert_duration);
            productNameView = view.findViewById(R.id.sub_product_name);

        }
    }


    public SubscribeAdaptor(Context mContext, List<SubscriptionModel> models) {
        this.mContext = mContext;
        this.models = models;
        session = new Session(mContext);

    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself; parent is
     * passed only so the layout params resolve.
     */
    public MyViewHolder inflateHolder(ViewGroup parent) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_subscriptions, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Runs again each time a row is recycled onto a new position, so both click listeners are
     * replaced on every bind and capture the model for that position.
     */
    public void bindHolder(MyViewHolder holder, final int position) {

        final SubscriptionModel model = models.get(position);

        holder.titleView.setText(model.getProvider() + " " + model.getCategory().toUpperCase());

        holder.costView.setText(new StringBuilder("KES. ").append(model.getLabel()).toString());

        // Captured for the "view more" click; an empty list there stands for details that have not
        // loaded yet.
        final ArrayList items = model.getItems();

        // a package without any report features only carries alerts
        int total = model.getCount() + model.getDuration() + model.getRank() + model.getLevel() + model.getLimit();

        String features = " - Contains alerts only ";

        // Only the sum is tested, so a package with counts 1, 0, 0, 0, 0 sums to 1 and prints all
        // five lines, with 0 beside each absent feature.
        if (total > 0) {

            features = new StringBuilder(" - Listing Status : ").append(model.getCount())
                    .append("\n - Credit Score : ").append(model.getDuration())
                    .append("\n - Credit Report : ").append(model.getRank())
                    .append("\n - CRB Certificate : ").append(model.getLevel())
                    .append("\n - Who Has listed Me : ").append(model.getLimit())
                    .toString();

        }

        holder.productNameView.setText(features);

        holder.viewMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty item list shows a toast instead of opening the details with nothing in
                // them.
                if (items.size() > 0) {

                    // The category is lowercased here but uppercased in the row title; summary,
                    // state, note and identifier go along so the details view can act on the
                    // package.
                    SubscribeActivity.getInstance().showPackageDetails(items,

                            model.getLabel(), model.getCategory().toLowerCase(),

                            model.getSummary(), model.getState(),model.getNote(),model.getIdentifier());
                } else {

                    Toast.makeText(mContext, "Data not loaded! please refresh...", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Only identifier "1" drops the suffix; every other identifier shows "/yearly" beside the
        // cost.
        String period = "/yearly";

        if (model.getIdentifier().equals("1")) {

            period = "";
        }

        holder.durationView.setText("" + period);


        // State and note are compared as the strings "true" and "false". Any other combination,
        // such as state "true" with note "false", is labelled "Subscribe Now", as its click opens
        // the subscribe dialog.
        if (model.getState().equals("false") && model.getNote().equals("true")) {

            holder.subscribeButton.setText("Activate");


        } else if (model.getState().equals("true") && model.getNote().equals("true")) {

            holder.subscribeButton.setText("Deactivate");


        } else {

            holder.subscribeButton.setText("Subscribe Now");
        }

        holder.subscribeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Used for every branch below, so back presses and outside taps never dismiss the
                // dialog; only Continue or Cancel closes it.
                boolean cancelable = false;

                AlertDialog.Builder builder;

                // Same test as the label above, so a button reading "Activate" always opens this
                // dialog.
                if (model.getState().equals("false") && model.getNote().equals("true")) {

                    builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);

                    builder.setMessage("Subscription is deactivated. \nactivate to receive notifications.");

                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The dialog is closed before the request is built, so it is already
                            // gone when the request is sent.
                            dialogInterface.cancel();

                            Map<String, Object> params = new HashMap<>();

                            params.put("identity_number", session.getIdentityNumber());

                            params.put("mobile_number", session.getMobileNumber());

                            params.put("f_token", FirebaseInstanceId.getInstance().getToken());

                            // The package code sent to the server is the model's summary value.
                            params.put("package_code", model.getSummary());

                            params.put("is_active", true);

                            params.put("source_id", "2");

                            // Activation goes through sendUnsubscribeRequest, like deactivation;
                            // the two payloads differ only in is_active.
                            SubscribeActivity.getInstance().sendUnsubscribeRequest(params, model.getIdentifier());


                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                        }
                    });


                } else if (model.getState().equals("true") && model.getNote().equals("true")) {

                    builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);

                    builder.setMessage("You have already subscribed. \nDeactivating will stop notifications.");

                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.cancel();

                            Map<String, Object> params = new HashMap<>();

                            params.put("identity_number", session.getIdentityNumber());

                            params.put("mobile_number", session.getMobileNumber());

                            params.put("f_token", FirebaseInstanceId.getInstance().getToken());

                            params.put("package_code", model.getSummary());

                            // false here against true in the activate branch; every other field is
                            // built the same way.
                            params.put("is_active", false);

                            params.put("source_id", "2");

                            SubscribeActivity.getInstance().sendUnsubscribeRequest(params, model.getIdentifier());


                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                        }
                    });


                } else {

                    // Reached for any state and note pair other than the two above, matching the
                    // "Subscribe Now" label.
                    builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);


                    builder.setMessage(new StringBuilder("Please confirm to subscribe to ")

                            .append(model.getProvider()).append(" ")

                            .append(model.getCategory().toUpperCase()).append(".").toString());

                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                            dialog.cancel();

                            try {

                                // services goes out empty; selections holds one object carrying
                                // the package code, giving [{"code": <summary>}].
                                JSONArray services = new JSONArray();
                                JSONArray selections = new JSONArray();
                                JSONObject selection = new JSONObject();
                                selection.put("code", model.getSummary());
                                selections.put(selection);
                                SubscribeActivity.getInstance().sendSubscribeRequest(services,selections);


                            } catch (JSONException e) {
                                // A failed put is only logged: no request is sent, and the dialog
                                // has already been cancelled.
                                e.printStackTrace();
                            }

                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();

                        }
                    });

                }

                // Applied after whichever branch built the builder, so all three dialogs share it.
                builder.setCancelable(cancelable);
                builder.show();

            }
        });

    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MyViewHolder) holder, position);
    }

    /**
     * Forwards taps to a ClickListener with the adapter position of the row under the touch. Both
     * fields are public and assigned from outside; the gesture detector is consulted only when a
     * row is under the touch and a listener is set.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        public GestureDetector gestureDetector;
        public ClickListener clickListener;


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());

            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                // getChildPosition maps the touched child view back to its adapter position.
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false never claims the gesture, so rows and their buttons still receive
            // every event; this listener only observes.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

    }

    public interface ClickListener {

        void onItemClick(View view, int position);
    }

}
