/*
 * Shows loan accounts as cards with institution, principal, product type and instalment. Tapping
 * Apply or View more opens BottomSheetApplyLoanReFragment with that account's details.
 * populateView parses the amount strings into doubles, treating null or the text "null" as zero,
 * and passes those values plus the raw model fields to the sheet in a Bundle. mContext must be a
 * FragmentActivity, whose fragment manager shows the sheet.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.fragment.BottomSheetApplyLoanReFragment;
import com.lorlavo.crystobol.utils.Model;

import common.text.builder.helpers.AuthHeaderHelper;

import java.util.List;

/**
 * Untyped adapter. onBindViewHolder casts back to MyViewHolder, which createHolder always
 * supplies.
 */
public class LoanRestructureAdaptor extends RecyclerView.Adapter {

    public Context mContext;
    public List<Model> models;

    public LoanRestructureAdaptor(Context mContext, List<Model> items) {

        this.mContext = mContext;
        this.models = items;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView institutionTitle,
                principalText,
                productTypeText,
                instalmentText,
                viewMoreText;
        public MaterialButton applyButton;


        public MyViewHolder(View view) {
            super(view);

            institutionTitle = view.findViewById(R.id.loan_restructure_institution_title);
            principalText = view.findViewById(R.id.loan_restructure_principal_amount);
            productTypeText = view.findViewById(R.id.loan_restructure_product_type_name);
            instalmentText = view.findViewById(R.id.loan_restructure_instalment_amount);
            applyButton = view.findViewById(R.id.loan_restructure_apply);
            viewMoreText = view.findViewById(R.id.loan_restructure_view_more);

        }
    }

    /**
     * Reports taps to clickListener without consuming the touch. The caller must set both public
     * fields, and gestureDetector is only used once a child is found under the touch and
     * clickListener is set.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public LoanRestructureAdaptor.ClickListener clickListener;
        public GestureDetector gestureDetector;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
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


    /**
     * Inflates layout_apply_loan_restructure without attaching it, since RecyclerView attaches the
     * view itself.
     */
    public MyViewHolder createHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_apply_loan_restructure, parent, false);
        return new MyViewHolder(v);
    }

    public void populateView(MyViewHolder holder, final int position) {
        final Model model = models.get(position);

        //check double has null
        Double installmentAmount = 0D;
        // Null or the literal text "null" leaves 0. For example, "2500.5" becomes 2500.5 and later
        // shows as "2500.50". Any other non-numeric text makes Double.valueOf throw
        // NumberFormatException.
        if(model.getInstallmentAmount() != null && !"null".equals(model.getInstallmentAmount())){
            //actual amount
            installmentAmount = Double.valueOf(model.getInstallmentAmount());
        }
        //installment

        Double currentBalance = 0D;
        if(model.getCurrentBalance() != null && !"null".equals(model.getCurrentBalance())){
            //actual amount
            currentBalance = Double.valueOf(model.getCurrentBalance());
        }
        //current balance

        Double principalAmount = 0D;
        if(model.getPrincipalAmount() != null && !"null".equals(model.getPrincipalAmount())){
            //actual amount
            principalAmount = Double.valueOf(model.getPrincipalAmount());
        }
        //principle amount

        holder.institutionTitle.setText(model.getInstitutionName().toUpperCase());
        // Two decimals in the default locale, so 1500 shows as "1500.00" and 12345678 as
        // "12345678.00".
        holder.principalText.setText(" : KES. "+String.format("%.2f", principalAmount));
        // The product type gets the same " : " prefix as the amount lines, built through the
        // helper's builder.
        holder.productTypeText.setText(AuthHeaderHelper.builderOf(" : ").append(model.getProductTypeName()).toString());
        holder.instalmentText.setText(" : KES. "+String.format("%.2f", installmentAmount));

        // Effectively final copies so the click listener can capture the parsed, zero-defaulted
        // amounts.
        Double finalPrincipalAmount = principalAmount;
        Double finalInstallmentAmount = installmentAmount;
        // The two amounts go into the Bundle as doubles. Every other field is concatenated with
        // "", so a null field arrives in the sheet as the text "null".
        holder.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("institution_name", AuthHeaderHelper.builderOf("").append(model.getInstitutionName()).toString());
                bundle.putDouble("principal_amount", finalPrincipalAmount);
                bundle.putString("current_balance", ""+model.getCurrentBalance());
                bundle.putDouble("installment_amount", finalInstallmentAmount);
                bundle.putString("account_number", ""+model.getAccountNumber());
                bundle.putString("account_status", ""+model.getAccountStatus());
                bundle.putString("date_opened", ""+model.getDateOpened());
                bundle.putString("product_type_id", ""+model.getProductTypeId());
                bundle.putString("product_type_name", ""+model.getProductTypeName());
                bundle.putString("mcrb_code", ""+model.getMcrbCode());
                bundle.putString("cug_name", ""+model.getCugName());
                bundle.putString("institution_code", ""+model.getInstitutionCode());
                bundle.putString("pre_covid_default", ""+model.getPreCovidDefault());
                // Requires mContext to be a FragmentActivity. Each tap creates and shows a new
                // sheet.
                FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
                BottomSheetApplyLoanReFragment bsFragment = new BottomSheetApplyLoanReFragment();
                bsFragment.setArguments(bundle);
                bsFragment.show(fm, bsFragment.getTag());
            }
        });

        holder.viewMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // View more opens the same sheet by simulating a tap on Apply, so both paths send
                // identical arguments.
                holder.applyButton.performClick();
            }
        });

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
        // Safe cast, since onCreateViewHolder only creates MyViewHolder instances.
        populateView((MyViewHolder) holder, position);
    }
}
