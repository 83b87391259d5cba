/*
 * Lists a borrower's disbursed loans in a RecyclerView. Each row shows the institution name and
 * its first letter, the amount prefixed with "KES. ", the date, the tid and a status line naming
 * the lender. A help view on each row opens SupportActivity with fixed msg and error extras. The
 * adapter methods delegate to createHolder and bindHolder. RecyclerTouchListener reports item taps
 * to a ClickListener through a GestureDetector.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.SupportActivity;
import com.lorlavo.crystobol.utils.Model;

import java.util.List;

public class BorrowMoneyHistoryLoansAdaptor extends RecyclerView.Adapter {
    public Context mContext;
    /**
     * Held by reference. getItemCount and bindHolder read the same list the caller passed in.
     */
    public List<Model> models;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView amount;
        public TextView date;
        public LinearLayout help;
        public TextView initials;
        public TextView institutionName;
        public TextView status;
        public TextView tid;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.initials = itemView.findViewById(R.id.institution_initials);
            this.institutionName = itemView.findViewById(R.id.institution_name);
            this.amount = itemView.findViewById(R.id.loan_amount);
            this.date = itemView.findViewById(R.id.loan_date);
            this.status = itemView.findViewById(R.id.loan_status);
            this.tid = itemView.findViewById(R.id.loan_tid);
            this.help = itemView.findViewById(R.id.loan_help);
        }
    }

    public static interface ClickListener {
        public void onItemClick(View view, int i);
    }

    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public BorrowMoneyHistoryLoansAdaptor.ClickListener clickListener;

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
            // and gestureDetector, which must be assigned beforehand, accepts the event. The
            // method always returns false, so the RecyclerView still handles the touch.
            if (!(child == null || this.clickListener == null || !this.gestureDetector.onTouchEvent(e))) {
                this.clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }
    }

    public BorrowMoneyHistoryLoansAdaptor(Context mContext, List<Model> models) {
        this.mContext = mContext;
        this.models = models;
        mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    public MyViewHolder createHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the inflated row itself.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_borrow_money_loan, parent, false));
    }

    public void bindHolder(MyViewHolder holder, final int position) {
        final Model model = models.get(position);
        // A new listener is set on every bind, so a recycled row never keeps an older row's
        // handler.
        holder.help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent starts from the adapter's Context, and the two extras are fixed
                // strings, the same for every row.
                Intent intent = new Intent(mContext, SupportActivity.class);
                intent.putExtra("msg", "Please contact customer support.");
                intent.putExtra("error", "customer_support");
                mContext.startActivity(intent);
            }
        });
        // The comparison is against the literal text "null", not a Java null. Only that text
        // triggers the fallback lender name.
        String lendarName = model.getLenderName().equals("null") ? model.getFallbackLenderName() : model.getLenderName();
        // The text is still set below even when the views are hidden. The string "null" itself
        // yields the initial "n". A recycled row shows them again for a row that has one.
        if (model.getInstitutionName().equals("null")) {
            holder.institutionName.setVisibility(View.GONE);
            holder.initials.setVisibility(View.GONE);
        } else {
            holder.institutionName.setVisibility(View.VISIBLE);
            holder.initials.setVisibility(View.VISIBLE);
        }
        holder.institutionName.setText(model.getInstitutionName());
        // An empty institution name makes substring(0, 1) throw during binding.
        holder.initials.setText(model.getInstitutionName().substring(0, 1));
        holder.amount.setText("KES. " + model.getAmount());
        holder.date.setText(model.getDate());
        holder.tid.setText(model.getTid());
        // Every row gets the same background, and padding is reapplied because setting a
        // background can replace it. setPadding takes pixels, so 8 and 3 are not density-scaled.
        holder.status.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_layout_score_excellent));
        holder.status.setText("Loan Disbursed by " + lendarName);
        holder.status.setPadding(8, 3, 8, 3);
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
