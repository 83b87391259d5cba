/*
 * Shows a borrower's loan history in a RecyclerView. Each row gets the institution name and its
 * first letter, the amount prefixed with "KES. ", the date, the tid and an expired flag.
 * bindHolder also walks the model's loan-center JSON array in up to three passes. Which passes run
 * depends on whether the selected lender and the loan center id are the literal text "null". The
 * adapter methods delegate to createHolder and bindHolder. RecyclerTouchListener reports item taps
 * through a GestureDetector and ClickListener.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowMoneyHitoryAdaptor extends RecyclerView.Adapter {
    public Context mContext;
    public List<Model> models;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView amount;
        public TextView date;
        public TextView expired;
        public TextView initials;
        public TextView name;
        public TextView tid;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.initials = itemView.findViewById(R.id.loan_initials);
            this.name = itemView.findViewById(R.id.loan_name);
            this.amount = itemView.findViewById(R.id.loan_amount);
            this.date = itemView.findViewById(R.id.loan_date);
            this.expired = itemView.findViewById(R.id.has_expired);
            this.tid = itemView.findViewById(R.id.loan_tid);
        }
    }

    public static interface ClickListener {
        public void onItemClick(View view, int i);
    }

    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public BorrowMoneyHitoryAdaptor.ClickListener clickListener;

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A tap is reported only when a child lies under the touch point, a listener is set
            // and gestureDetector, which must already be assigned, accepts the event. Returning
            // false keeps the RecyclerView's own touch handling.
            if (!(child == null || this.clickListener == null || !this.gestureDetector.onTouchEvent(e))) {
                this.clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }
    }

    public BorrowMoneyHitoryAdaptor(Context mContext, List<Model> models) {
        this.mContext = mContext;
        this.models = models;
        mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    public MyViewHolder createHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_borrow_money_history, parent, false));
    }

    public void bindHolder(MyViewHolder holder, int position) {
        // j and obj are reused by all three passes over the loan centers.
        int j;
        JSONObject obj;
        Model model = models.get(position);
        // agentNames, agentIds and answers are filled in step, so index k refers to the same loan
        // center in all three.
        List<String> agentNames = new ArrayList<>();
        List<String> agentIds = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        // A literal "null" institution hides the name and initial, but the text is still set. An
        // empty name makes substring(0, 1) throw. A recycled row shows them again for a row that
        // has one.
        if (model.getInstitutionName().equals("null")) {
            holder.name.setVisibility(View.GONE);
            holder.initials.setVisibility(View.GONE);
        } else {
            holder.name.setVisibility(View.VISIBLE);
            holder.initials.setVisibility(View.VISIBLE);
        }
        holder.name.setText(model.getInstitutionName());
        holder.initials.setText(model.getInstitutionName().substring(0, 1));
        holder.amount.setText("KES. " + model.getAmount());
        holder.date.setText(model.getDate());
        holder.tid.setText(model.getTid());
        boolean expired = model.isExpired();
        // The spaces around YES and NO pad the text inside its view.
        holder.expired.setText(expired ? " YES " : " NO ");
        // This pass runs only when a lender is selected, meaning the value is not the literal
        // "null", and the array is non-empty. A missing key is printed and the loop continues.
        if (!model.getSelectedLender().equals("null")) {
            if (model.getLoanCenters().length() > 0) {
                for (j = 0; j < model.getLoanCenters().length(); j++) {
                    try {
                        obj = model.getLoanCenters().getJSONObject(0);
                        String status = obj.getString("status");
                        String agentName = obj.getString("loan_center_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Each center's loan_center_id is compared with the model's id. A JSONException on one
        // element is printed and the remaining elements are still checked.
        if (!model.getLoanCenterId().equals("null")) {
            if (model.getLoanCenters().length() > 0) {
                for (j = 0; j < model.getLoanCenters().length(); j++) {
                    try {
                        if (model.getLoanCenterId().equals(model.getLoanCenters().getJSONObject(j).getString("loan_center_id"))) {
                            obj = model.getLoanCenters().getJSONObject(j);
                            String status = obj.getString("status");
                            String lendarName = obj.getString("loan_center_name");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // This pass runs only when neither a lender nor a center id is set, and it collects
        // centers whose status is "1".
        if (model.getSelectedLender().equals("null") && model.getLoanCenterId().equals("null") && model.getLoanCenters().length() >= 1) {
            int count = 0;
            for (j = 0; j < model.getLoanCenters().length(); j++) {
                try {
                    JSONObject center = model.getLoanCenters().getJSONObject(j);
                    if (center.getString("status").equals("1")) {
                        agentNames.add(center.getString("loan_center_name"));
                        agentIds.add(center.getString("loan_center_id"));
                        // An interest_rate of "12" becomes "12%" and a duration of "3" becomes "3
                        // month(s)". The text "null" becomes NOT SPECIFIED.
                        String interestRate = center.getString("interest_rate").equals("null") ? "NOT SPECIFIED" : center.getString("interest_rate") + "%";
                        String duration = center.getString("duration").equals("null") ? "NOT SPECIFIED" : center.getString("duration") + " month(s)";
                        // For a center named "abc", this produces "ABC interest rate is (12%) and
                        // repayment duration is (3 month(s))".
                        answers.add(center.getString("loan_center_name").toUpperCase() + " interest rate is (" + interestRate
                                + ") and repayment duration is (" + duration + ")");
                        // count is incremented only after all three lists have received this
                        // center's entry.
                        count++;
                    }
                } catch (JSONException e) {
                    // A center with a missing key is printed and skipped, and the scan moves on to
                    // the next one.
                    e.printStackTrace();
                }
            }
            // The count goes last in agentNames, so agentNames holds one entry more than agentIds. With no
            // active centers, this still adds "0 lender interested".
            agentNames.add(count + " lender interested");
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MyViewHolder) holder, position);
    }
}
