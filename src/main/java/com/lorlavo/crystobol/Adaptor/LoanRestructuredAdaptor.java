/*
 * Shows one card per restructured loan in a RecyclerView, reading each row from the shared Model
 * list. onCreateViewHolder and onBindViewHolder pass the work to createHolder and bindHolder.
 * Those two inflate the card, fill its text views, shorten the opening date and pick one
 * restructure detail by type code. Each card's detail block is opened and shut locally by the
 * expand and close buttons, and the model is not changed. The nested RecyclerTouchListener reports
 * row taps through the ClickListener interface.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LoanRestructuredAdaptor extends RecyclerView.Adapter {

    public Context mContext;
    /**
     * Held by reference, not copied; bindHolder reads it by position and getItemCount returns its
     * size.
     */
    public List<Model> models;

    public LoanRestructuredAdaptor(Context context, List<Model> models){
        this.mContext = context;
        this.models = models;
    }

    /**
     * Looks up the card's child views once per inflated layout, so binding a row does not repeat
     * findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView institutionName;
        public TextView institutionType;
        public TextView accountName;
        public TextView accountNumber;
        public TextView dateOpened;
        public TextView productName;
        public TextView principalAmount;
        public TextView instalmentAmount;
        public TextView data;
        public ImageView expandButton;
        public ImageView closeButton;
        public LinearLayout loanDetailsHouse;

        public MyViewHolder(View view) {
            super(view);

            institutionName = (TextView) view.findViewById(R.id.restructured_institution_name);
            institutionType = (TextView) view.findViewById(R.id.restructured_institution_type);
            accountName = (TextView) view.findViewById(R.id.restructured_account_name);
            accountNumber = (TextView) view.findViewById(R.id.restructured_account_number);
            dateOpened = (TextView) view.findViewById(R.id.restructured_date_opened);
            data = (TextView) view.findViewById(R.id.restructured_data);
            expandButton = (ImageView) view.findViewById(R.id.restructured_expand);
            closeButton = (ImageView) view.findViewById(R.id.restructured_close);
            loanDetailsHouse = (LinearLayout) view.findViewById(R.id.restructured_load_details_house);
            productName = (TextView) view.findViewById(R.id.restructured_product_name);
            principalAmount = (TextView) view.findViewById(R.id.restructured_principal_amount);
            instalmentAmount = (TextView) view.findViewById(R.id.restructured_instalment_amount);

        }
    }

    /**
     * Every row comes from createHolder, so the cast in onBindViewHolder always holds.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHolder((MyViewHolder) holder, position);
    }

    /**
     * Passing the parent with attachToRoot false lets the layout's own params apply while the
     * RecyclerView attaches the row itself.
     */
    public MyViewHolder createHolder(ViewGroup parent) {

        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.layout_loan_restructured, parent, false);

        return new MyViewHolder(view);
    }

    public void bindHolder(final MyViewHolder holder, int position) {
        final Model model = models.get(position);

        // The "" + prefix turns each value into a String, so a null getter result shows as the
        // text "null". The institution name is upper-cased first, so a null name there throws
        // instead.
        holder.institutionName.setText(""+model.getInstitutionName().toUpperCase());
        holder.institutionType.setText(""+model.getInstitutionType());
        holder.accountName.setText("" + model.getAccountName());
        holder.accountNumber.setText("" + model.getAccountNumber());
        String dateString = model.getDateOpened();

        // Keeps only the day part of the opening date: text starting in the yyyy-MM-dd'T'HH:mm
        // form is parsed and written back as yyyy-MM-dd. Text that does not parse raises
        // ParseException, and the field then shows "N/a".
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sourceFormat.parse(dateString);
            holder.dateOpened.setText(targetFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateOpened.setText("N/a");
        }
        holder.productName.setText(""+model.getProductName());
        holder.principalAmount.setText(""+model.getPrincipalAmount());
        holder.instalmentAmount.setText(""+model.getInstalmentAmount());

        // The restructure type decides which detail is shown
        if (model.getRestructureType().equals("1")){
            holder.data.setText("Installment amount : " +model.getRestructuredInstallmentAmount());
        }
        // Each type check stands alone. A type outside "1" to "4" sets nothing, so the data view
        // keeps the text it already held, which on a reused holder is the previous row's.
        if (model.getRestructureType().equals("2")){
            holder.data.setText("Payment period : " +model.getPaymentPeriod());
        }
        if (model.getRestructureType().equals("3")){
            holder.data.setText("Moratorium period : " +model.getMoratoriumPeriod());
        }
        if (model.getRestructureType().equals("4")){
            holder.data.setText("Interest holiday : " +model.getInterestHoliday());
        }

        // The expand and close buttons swap visibility, so only one of them shows at a time while
        // the detail block is open or shut. A bound row starts shut.
        holder.loanDetailsHouse.setVisibility(View.GONE);
        holder.expandButton.setVisibility(View.VISIBLE);
        holder.closeButton.setVisibility(View.GONE);
        // Both listeners are replaced on every bind and capture this holder, so a reused holder
        // does not keep old handlers. The open state lives only in the views and is lost when the
        // row is rebound.
        holder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.loanDetailsHouse.setVisibility(View.VISIBLE);
                holder.expandButton.setVisibility(View.GONE);
                holder.closeButton.setVisibility(View.VISIBLE);
            }
        });

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.loanDetailsHouse.setVisibility(View.GONE);
                holder.expandButton.setVisibility(View.VISIBLE);
                holder.closeButton.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Reports row taps without consuming them, because onInterceptTouchEvent returns false and
     * events still reach the row's buttons. A tap is passed on only when a row lies under the
     * touch point, a listener is set and gestureDetector.onTouchEvent returns true.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        public ClickListener clickListener;

        public GestureDetector gestureDetector;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(child != null && clickListener != null && gestureDetector.onTouchEvent(e)){
                // The position comes from the row view under the touch, as the RecyclerView
                // reports it.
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
    /**
     * Receives the tapped row view and its position from RecyclerTouchListener.
     */
    public interface ClickListener{
        void onItemClick(View v, int position);
    }
}
