/*
 * Shows a scrolling list of companies, one expandable card per ModelCompany, and flags those not
 * yet validated or not active. RecyclerView calls onCreateViewHolder, which inflates the card and
 * caches its views in MyViewHolder. It then calls onBindViewHolder, which fills that card from the
 * list entry at its position and wires the card's click handlers. Each bind resets the card's file
 * text, expansion and error state, because the same holder is reused for different companies as
 * the list scrolls. Tapping the error icon opens a dialog that depends on which check failed, and
 * an inactive company's dialog can open SupportActivity.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.SupportActivity;
import com.lorlavo.crystobol.utils.ModelCompany;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyUnApprovedAdaptor extends RecyclerView.Adapter{

    /**
     * Used to build the error dialogs and to start SupportActivity, so it must be a context that
     * can host dialogs and launch activities; inflation uses the parent view's context instead.
     */
    public Context mContext;
    /**
     * The adapter keeps the caller's list, not a copy, so changes to it appear only after the
     * caller notifies the adapter.
     */
    public List<ModelCompany> models;

    public CompanyUnApprovedAdaptor(Context mContext, List<ModelCompany> models){
        this.mContext     =  mContext;
        this.models = models;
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
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's own layout parameters are applied.
        View itemView   = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_company_unregisted, parent, false);
        return  new MyViewHolder(itemView);
    }

    public void bindItem(final MyViewHolder holder, int position) {
        // RecyclerView supplies a position in 0..size-1 of models, read from the live list at bind
        // time.
        final ModelCompany company = models.get(position);

        holder.nameText.setText(company.getName());
        holder.initialText.setText(company.getName());
        holder.refText.setText(company.getRefNo());
        // Detail values get a ": " prefix; the name, initial and reference fields are set without
        // it.
        holder.emailText.setText(": " + company.getEmailAddress());
        holder.mobileText.setText(": " + company.getMobileNo());
        holder.idNoText.setText(": " + company.getIdNo());
        holder.dateRegText.setText(": " + company.getDateReg());
        // The three file fields are cleared before the loop because holders are recycled: without
        // this, a company with no type "2" file would show the approval file name left by the
        // previous company bound to this holder.
        holder.certText.setText("");
        holder.approvalText.setText("");
        holder.cr12Text.setText("");

        try {
            // Each file entry is routed by its "file_type" string: "1" goes to certText, "2" to
            // approvalText, "3" to cr12Text. Other types are ignored, and a type with no entry stays
            // empty. If two entries share a type, the later one wins.
            for(int d = 0 ; d < company.getFiles().length(); d++){
                JSONObject obj = company.getFiles().getJSONObject(d);


                if(obj.getString("file_type").equals("1"))
                    holder.certText.setText(": " + obj.getString("file_name"));

                if(obj.getString("file_type").equals("2"))
                    holder.approvalText.setText(": " + obj.getString("file_name"));

                if(obj.getString("file_type").equals("3"))
                    holder.cr12Text.setText(": " + obj.getString("file_name"));

            }

        } catch (JSONException e) {
            // A malformed entry, for example one without file_type, ends the loop there: names
            // already placed stay, later entries are skipped, and the rest of the card still
            // binds.
            e.printStackTrace();
        }

        // The expand and close icons are mutually exclusive: exactly one is visible, and the close
        // icon shows only while the detail layout is open. A bound row starts closed.
        holder.expandImage.setVisibility(View.VISIBLE);
        holder.closeImage.setVisibility(View.GONE);
        holder.expandedLayout.setVisibility(View.GONE);
        // Listeners are replaced on each bind, so the ones set for an earlier company on this
        // holder are dropped and these capture the current company.
        holder.expandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.expandImage.setVisibility(View.GONE);
                holder.closeImage.setVisibility(View.VISIBLE);
                holder.expandedLayout.setVisibility(View.VISIBLE);
            }
        });

        holder.closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.expandImage.setVisibility(View.VISIBLE);
                holder.closeImage.setVisibility(View.GONE);
                holder.expandedLayout.setVisibility(View.GONE);
            }
        });

        // The icon is hidden only when both flags are true; for example, an active but unvalidated
        // company shows it.
        holder.errorImage.setVisibility( company.isActive() && company.isValidated() ? View.GONE : View.VISIBLE);

        holder.errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validation is checked first, so a company that is both unvalidated and inactive
                // sees only the validation message; when both flags are true neither branch runs.
                if (!company.isValidated()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Company (" + company.getRefNo() + ") is not validated yet! please wait as we finalize on validation process. This usually takes few hours.");

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    // Not cancelable, so only the button closes the dialog, not back or a tap
                    // outside it.
                    builder.setCancelable(false);
                    builder.show();
                }else if(!company.isActive()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Company account (" + company.getRefNo() + ") is inactive! please contact customer service");

                    builder.setPositiveButton("Get Help", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // The dialog is closed before SupportActivity starts, and the activity
                            // receives a message and an error key as extras.
                            Intent helpIntent = new Intent(mContext, SupportActivity.class);
                            helpIntent.putExtra("msg","Please contact customer support.");
                            helpIntent.putExtra("error", "customer_support");
                            mContext.startActivity(helpIntent);
                        }
                    });
                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });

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
     * Reports taps on rows without consuming touches: onInterceptTouchEvent always returns false,
     * so scrolling and the rows' own views still get every event. Both fields are public and set
     * by the caller; clickListener is null-checked but gestureDetector is not, so it must be set
     * whenever clickListener is.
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
            // Because && stops at the first false check, the detector sees only events that land
            // on a row while a listener is set; a tap is reported when the detector returns true.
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
     * Finds each view once when a card is inflated, so later binds reuse these references.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        public TextView refText,nameText,initialText,emailText,mobileText,idNoText,
                certText, approvalText, cr12Text, dateRegText;
        public ImageView  expandImage, closeImage, errorImage;
        public LinearLayout expandedLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            refText      = (TextView) itemView.findViewById(R.id.company_ref);
            nameText      = (TextView) itemView.findViewById(R.id.company_name);
            initialText     = (TextView) itemView.findViewById(R.id.company_initial);
            emailText      = (TextView) itemView.findViewById(R.id.company_email_address);
            mobileText     = (TextView) itemView.findViewById(R.id.company_mobile_no);
            idNoText    = (TextView) itemView.findViewById(R.id.company_id_no);
            certText     = (TextView) itemView.findViewById(R.id.company_cert);
            approvalText    = (TextView) itemView.findViewById(R.id.company_approval);
            cr12Text   = (TextView) itemView.findViewById(R.id.company_cr12);
            dateRegText     = (TextView) itemView.findViewById(R.id.company_date_reg);
            expandImage = (ImageView) itemView.findViewById(R.id.image_expend);
            closeImage     = (ImageView) itemView.findViewById(R.id.image_close);
            expandedLayout = (LinearLayout) itemView.findViewById(R.id.expended);
            errorImage = (ImageView) itemView.findViewById(R.id.company_error);

        }
    }
}
