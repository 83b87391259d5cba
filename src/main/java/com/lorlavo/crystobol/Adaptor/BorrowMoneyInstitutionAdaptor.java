/*
 * Binds a list of loan offers into rows of layout_borrow_money_institution, one row per entry in
 * models. onBindViewHolder turns the cost of credit, amount payable and APR text into numbers
 * shown with thousands separators, shortens long institution names, stripes alternate rows and
 * decodes an optional icon. Tapping a row's view-more area copies the offer's fields into a
 * HashMap and passes it to the BorrowMoneyInstitutionsFragment instance's showLoanTerms.
 * RecyclerTouchListener is a separate hook that reports the tapped child and its position to a
 * ClickListener when its gesture detector accepts the event.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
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
import com.lorlavo.crystobol.fragment.BorrowMoneyInstitutionsFragment;
import com.lorlavo.crystobol.utils.Model;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * The list is kept as passed, not copied, and getItemCount and onBindViewHolder read it each time,
 * so a caller that changes it must notify the adapter for rows to update.
 */
public class BorrowMoneyInstitutionAdaptor extends RecyclerView.Adapter<BorrowMoneyInstitutionAdaptor.MyViewHolder> {

    public List<Model> models;
    public Context mContext;

    public BorrowMoneyInstitutionAdaptor(Context mContext, List<Model> models) {
        this.mContext = mContext;
        this.models = models;

        mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();

        mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    public interface ClickListener {
        void onItemClick(View childView, int position);
    }

    /**
     * Both fields are public and set by whoever creates the listener; once clickListener is
     * non-null, gestureDetector must also be set, because it is called whenever a child lies under
     * the touch.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        public GestureDetector gestureDetector;
        public ClickListener clickListener;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if(childView != null && clickListener != null && gestureDetector.onTouchEvent(e)){
                clickListener.onItemClick(childView, rv.getChildPosition(childView));
            }
            // Returning false never claims the gesture, so the list still scrolls and its rows
            // still get their own clicks; for the same reason RecyclerView does not route later
            // events to onTouchEvent, which stays empty.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        public TextView institutionName, costOfCreditText, aprText, amountRepayable;
        public LinearLayout viewMoreLayout;
        public ImageView icon;
        public LinearLayout backgroundLine;

        public MyViewHolder(View view){
            super(view);
            institutionName = view.findViewById(R.id.institution_name);
            amountRepayable = view.findViewById(R.id.loan_amount_repayable);
            costOfCreditText = view.findViewById(R.id.loan_COC);
            aprText = view.findViewById(R.id.loan_APR);
            viewMoreLayout = view.findViewById(R.id.loan_view_more);
            icon = view.findViewById(R.id.my_icon);
            backgroundLine = view.findViewById(R.id.backGroundLine);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_borrow_money_institution, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // RecyclerView only binds positions below getItemCount, so the index stays within models.
        final Model model = models.get(position);

        // Odd positions (1, 3, 5, ...) get the darker stripe colour; a recycled row is cleared.
        if(position % 2 != 0){
            holder.backgroundLine.setBackgroundColor(Color.parseColor("#16173D"));
        } else {
            holder.backgroundLine.setBackgroundColor(Color.TRANSPARENT);
        }

        // Each amount may arrive as the literal text "null", which is turned into "0" so
        // Double.parseDouble below succeeds; any other non-numeric text still throws
        // NumberFormatException.
        final String cost;
        if(model.getCostOfCredit().equals("null")){
            cost = "0";
        }else{
            cost = model.getCostOfCredit().toString();
        }

        String payables;
        if(model.getAmountPayable().equals("null")){
            payables = "0";
        }else{
            payables = model.getAmountPayable();
        }

        String apr;
        if(model.getApr().equals("null")){
            apr = "0";
        }else{
            apr = model.getApr().toString();
        }

         double costD = Double.parseDouble(cost);
         double payableD = Double.parseDouble(payables);
        double aprD = Double.parseDouble(apr);

        // The "#,###" pattern groups thousands and drops the fraction with half-even rounding:
        // 12345.67 shows as 12,346 and an APR of 12.5 shows as "12 % ".
        DecimalFormat format = new DecimalFormat("#,###");

        // Upper-cases the first letter and lower-cases the rest, so "NORTH BANK" becomes "North
        // bank"; an empty institution makes substring throw.
        String institution = model.getInstitution().substring(0, 1).toUpperCase() + model.getInstitution().substring(1).toLowerCase();
        String actualInstitution = "";

        // Names over 12 characters keep their first 12 (first letter plus characters 1 to 11) and
        // gain "...", so a 15-character name shows 12 characters and the dots.
        if(institution.length() > 12){
            actualInstitution = model.getInstitution().substring(0, 1).toUpperCase() + model.getInstitution().substring(1, 12).toLowerCase() + "...";
        }else{
            actualInstitution = institution;
        }

        holder.institutionName.setText(actualInstitution);
        holder.costOfCreditText.setText(format.format(costD));
        holder.aprText.setText(format.format(aprD) + " % ");
        holder.amountRepayable.setText(format.format(payableD));

        if(model.getIcon().equals("null")){
            holder.icon.setVisibility(View.GONE);
        }else{
            // VISIBLE is set again because a recycled holder may still be hidden from a row that
            // had no icon.
            holder.icon.setVisibility(View.VISIBLE);
            // The icon arrives as a Base64-encoded image
            byte[] imageByteArray = Base64.decode(model.getIcon(), Base64.DEFAULT);
            // If the bytes are not a decodable image, decodeByteArray returns null and the icon is
            // left blank.
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            holder.icon.setImageBitmap(decodedImage);
        }

        holder.viewMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map holds the raw model values, including any literal "null" text, not the
                // zero-substituted or formatted strings shown in the row.
                HashMap myData = new HashMap();
                myData.put("loan_title", model.getLoanTitle());
                myData.put("loan_institution", model.getInstitution());
                myData.put("loan_amount_applied", model.getAmountApplied());
                myData.put("loan_amount_payable", model.getAmountPayable());
                myData.put("loan_cost_of_credit", model.getCostOfCredit());
                myData.put("loan_duration", model.getDuration());
                myData.put("loan_ir_type", model.getInterestRateType());
                myData.put("loan_ir", model.getInterestRate());

                myData.put("loan_t_interest", model.getTotalInterest());
                myData.put("loan_security", model.getSecurity());
                myData.put("loan_financing", model.getFinancing());
                myData.put("loan_insurance", model.getInsurance());

                myData.put("loan_negotiation", model.getNegotiation());
                myData.put("loan_brokerage", model.getBrokerage());
                myData.put("loan_motor", model.getMotor());
                myData.put("loan_property", model.getProperty());
                myData.put("loan_valuation", model.getValuation());
                myData.put("loan_duty", model.getDuty());

                myData.put("loan_other_internal", model.getOtherInternal());
                myData.put("loan_other_external", model.getOtherExternal());

                myData.put("loan_total_internal", model.getTotalInternal());
                myData.put("loan_total_external", model.getTotalExternal());

                myData.put("product_code", model.getProductCode());
                myData.put("loan_center_code", model.getCenterCode());
                myData.put("apr", model.getApr());

                BorrowMoneyInstitutionsFragment.getInstance().showLoanTerms(myData);
            }
        });

    }

    @Override
    public int getItemCount() {
        return models.size();
    }
}
