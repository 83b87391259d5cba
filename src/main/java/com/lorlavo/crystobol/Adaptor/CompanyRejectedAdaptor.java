/*
 * Shows companies whose registration was rejected, in rows of layout_company_rejected with an
 * expandable section of submitted details. onBindViewHolder fills the name, registration number,
 * email, registration date and the certificate, approval and CR12 document names, then shows a
 * valid or invalid mark for each of six checked fields from the model's flags. The error icon
 * opens a dialog with the rejection reason, and for at most one attempt an edit button that
 * expands the row. The edit icon hands the flags and editable fields to CompanyActivity's edit
 * popup and is hidden once four checks fail after two or more attempts.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.content.DialogInterface;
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
import com.lorlavo.crystobol.activites.CompanyActivity;
import com.lorlavo.crystobol.utils.ModelCompany;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyRejectedAdaptor extends RecyclerView.Adapter<CompanyRejectedAdaptor.MyViewHolder> {

    public List<ModelCompany> models;
    public Context mContext;

    /**
     * mContext is later used to build the rejection dialog, so it needs to be a context that can
     * show a dialog, such as an activity.
     */
    public CompanyRejectedAdaptor(Context mContext, List<ModelCompany> models) {
        this.mContext = mContext;
        this.models = models;

    }

    public interface ClickListener {
        void onItemClick(View childView, int position);
    }

    /**
     * Same touch hook as in the other adaptors: it reports the child under a tap that
     * gestureDetector accepts and never claims the event.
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
     * Each checked field has a pair of icons, one valid and one invalid, and onBindViewHolder
     * shows exactly one of each pair.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        public TextView refText, nameText, initialText, validNoText, validNameText, emailText, dateRegText, certText, approvalText, cr12Text;
        public ImageView expandIcon, closeIcon, errorIcon;
        public LinearLayout expandedLayout;
        public ImageView checkValidNameIcon, checkInvalidNameIcon, checkValidNoIcon, checkInvalidNoIcon, checkValidCertIcon,
                checkInvalidCertIcon, checkValidApprovalIcon, checkInvalidApprovalIcon, checkValidCr12Icon, checkInvalidCr12Icon,
                checkValidDateIcon, checkInvalidDateIcon;
        public ImageView editDataIcon;

        public MyViewHolder(View view){
            super(view);
            refText = (TextView) view.findViewById(R.id.company_ref);
            nameText = (TextView) view.findViewById(R.id.company_name);
            initialText = (TextView) view.findViewById(R.id.company_initial);
            validNoText = (TextView) view.findViewById(R.id.company_valid_no);
            validNameText = (TextView) view.findViewById(R.id.company_valid_name);
            certText = (TextView) view.findViewById(R.id.company_cert);
            approvalText = (TextView) view.findViewById(R.id.company_approval);
            cr12Text = (TextView) view.findViewById(R.id.company_cr12);
            emailText = (TextView) view.findViewById(R.id.company_email);
            dateRegText = (TextView) view.findViewById(R.id.company_date_reg);
            expandIcon = (ImageView) view.findViewById(R.id.image_expend);
            closeIcon = (ImageView) view.findViewById(R.id.image_close);
            expandedLayout = (LinearLayout) view.findViewById(R.id.expended);
            errorIcon = (ImageView) view.findViewById(R.id.company_error);

            checkValidNameIcon = (ImageView) view.findViewById(R.id.check_valid_name);
            checkInvalidNameIcon = (ImageView) view.findViewById(R.id.check_invalid_name);
            checkValidNoIcon = (ImageView) view.findViewById(R.id.check_valid_no);
            checkInvalidNoIcon = (ImageView) view.findViewById(R.id.check_invalid_no);
            checkValidCertIcon = (ImageView) view.findViewById(R.id.check_valid_cert);
            checkInvalidCertIcon = (ImageView) view.findViewById(R.id.check_invalid_cert);
            checkValidApprovalIcon = (ImageView) view.findViewById(R.id.check_valid_approval);
            checkInvalidApprovalIcon = (ImageView) view.findViewById(R.id.check_invalid_approval);
            checkValidCr12Icon = (ImageView) view.findViewById(R.id.check_valid_cr12);
            checkInvalidCr12Icon = (ImageView) view.findViewById(R.id.check_invalid_cr12);
            checkValidDateIcon = (ImageView) view.findViewById(R.id.check_valid_date);
            checkInvalidDateIcon = (ImageView) view.findViewById(R.id.check_invalid_date);
            editDataIcon = (ImageView) view.findViewById(R.id.edit_data);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_company_rejected, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ModelCompany model = models.get(position);

        holder.initialText.setText(model.getCompanyName());
        holder.nameText.setText(model.getCompanyName());
        holder.refText.setText(model.getRegistrationNo());

        // Values in the expanded section get a ": " prefix, so registration number R1 shows as ":
        // R1".
        holder.validNoText.setText(": " + model.getRegistrationNo());
        holder.validNameText.setText(": " + model.getCompanyName());

        // File types "1", "2" and "3" fill the certificate, approval and CR12 labels; a type with
        // no document stays empty. A later document of the same type replaces an earlier one. One
        // malformed entry ends the loop, so documents after it are not shown.
        holder.certText.setText("");
        holder.approvalText.setText("");
        holder.cr12Text.setText("");
        try {
            // getJSONObject throws if an element is not an object and getString throws when
            // file_type or file_name is absent; either case lands in the catch.
            for(int i = 0; i < model.getDocuments().length(); i++){
                JSONObject jsonObject = model.getDocuments().getJSONObject(i);

                // getString coerces the value to text, so a numeric 1 in the JSON also matches
                // "1".
                if(jsonObject.getString("file_type").equals("1")){
                    holder.certText.setText(": " + jsonObject.getString("file_name"));
                }

                if(jsonObject.getString("file_type").equals("2")){
                    holder.approvalText.setText(": " + jsonObject.getString("file_name"));
                }

                if(jsonObject.getString("file_type").equals("3")){
                    holder.cr12Text.setText(": " + jsonObject.getString("file_name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Values are shown as they come; a null would display as ": null".
        holder.emailText.setText(": " + model.getEmail());
        holder.dateRegText.setText(": " + model.getDateRegistered());

        // Expand and close swap visibility so only one of the two icons shows at a time. A bound
        // row starts closed.
        holder.expandIcon.setVisibility(View.VISIBLE);
        holder.closeIcon.setVisibility(View.GONE);
        holder.expandedLayout.setVisibility(View.GONE);
        // Expanding reveals expandedLayout; the dialog's edit button below reuses this handler
        // through performClick.
        holder.expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.expandIcon.setVisibility(View.GONE);
                holder.closeIcon.setVisibility(View.VISIBLE);
                holder.expandedLayout.setVisibility(View.VISIBLE);
            }
        });

        holder.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.expandIcon.setVisibility(View.VISIBLE);
                holder.closeIcon.setVisibility(View.GONE);
                holder.expandedLayout.setVisibility(View.GONE);
            }
        });

        holder.errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog appears only for a model that is not verified; for a verified one the
                // tap does nothing.
                if(model.isVerified() == false){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
                    // Prefixing with "" turns a null reason into the text "null" instead of
                    // passing null to setMessage.
                    builder.setMessage("" + model.getRejectionReason());
                    // Editing is only offered while fewer than two attempts were made
                    if(model.getAttempts() <= 1){
                        builder.setPositiveButton("edit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Cancels the dialog first, then simulates a tap on the expand
                                // icon so the row opens showing its details.
                                holder.expandIcon.performClick();
                            }
                        });
                    }

                    // Close has an empty handler because a dialog button press dismisses the
                    // dialog anyway; with setCancelable(false) the buttons are the only way out,
                    // as back and outside taps are ignored.
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });

        holder.editDataIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.getDocuments();
                model.getEmail();
                // Arguments go in a fixed order: the name, number, cert, approval, CR12 and date
                // flags, then name, registration number, date registered and company id; it must
                // match the popup's parameter order.
                CompanyActivity.getInstance().showEditCompanyPopup(model.isNameValid(), model.isNumberValid(), model.isCertValid(), model.isApprovalValid(), model.isCr12Valid(),
                        model.isDateValid(), model.getCompanyName(), model.getRegistrationNo(), model.getDateRegistered(), model.getCompanyId());
            }
        });

        // Approval and CR12 take no part here: name, number, cert and date all invalid with 2
        // attempts hides the icon, while the same with 1 attempt, or with any one of the four
        // valid, shows it.
        if(model.isNameValid() == false && model.isNumberValid() == false && model.isCertValid() == false && model.isDateValid() == false &&
                model.getAttempts() >= 2){
            holder.editDataIcon.setVisibility(View.GONE);
        }else{
            holder.editDataIcon.setVisibility(View.VISIBLE);
        }

        // Each branch sets both icons of the pair because a recycled holder may carry the opposite
        // state from an earlier row.
        if(model.isNameValid() == false){
            holder.checkValidNameIcon.setVisibility(View.GONE);
            holder.checkInvalidNameIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.checkValidNameIcon.setVisibility(View.VISIBLE);
            holder.checkInvalidNameIcon.setVisibility(View.GONE);
        }

        if(model.isNumberValid() == false){
            holder.checkValidNoIcon.setVisibility(View.GONE);
            holder.checkInvalidNoIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkValidNoIcon.setVisibility(View.VISIBLE);
            holder.checkInvalidNoIcon.setVisibility(View.GONE);
        }

        if(model.isCertValid() == false){
            holder.checkValidCertIcon.setVisibility(View.GONE);
            holder.checkInvalidCertIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkValidCertIcon.setVisibility(View.VISIBLE);
            holder.checkInvalidCertIcon.setVisibility(View.GONE);
        }

        if(model.isDateValid() == false){
            holder.checkValidDateIcon.setVisibility(View.GONE);
            holder.checkInvalidDateIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkValidDateIcon.setVisibility(View.VISIBLE);
            holder.checkInvalidDateIcon.setVisibility(View.GONE);
        }

        if(model.isApprovalValid() == false){
            holder.checkValidApprovalIcon.setVisibility(View.GONE);
            holder.checkInvalidApprovalIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkValidApprovalIcon.setVisibility(View.VISIBLE);
            holder.checkInvalidApprovalIcon.setVisibility(View.GONE);
        }

        if(model.isCr12Valid() == false){
            holder.checkValidCr12Icon.setVisibility(View.GONE);
            holder.checkInvalidCr12Icon.setVisibility(View.VISIBLE);
        }else{
            holder.checkValidCr12Icon.setVisibility(View.VISIBLE);
            holder.checkInvalidCr12Icon.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // One row per rejected company in the list as it stands now.
        return models.size();
    }
}
