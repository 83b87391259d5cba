/*
 * Lists the user's notifications and turns each one into an action card. bindHolder first hides
 * all four action buttons. It then compares the notification code and service id against string
 * resources to decide which button to show, and for finished reports it replaces the body with a
 * greeting built from the session's first name. Button handlers open other screens, or reach the
 * running NotifyActivity through NotifyActivity.getInstance() to download a file, delete a
 * notification or close that screen. The session, created once from the same context, supplies the
 * user's name, phone, identity number and login state.
 */
package com.lorlavo.crystobol.Adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.BorrowMoneyHistoryMyApplicationActivity;
import com.lorlavo.crystobol.activites.NotifyActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class NotifyAdaptor extends RecyclerView.Adapter {

    public Context mContext;
    public List<Model> models;
    public Session session;

    public NotifyAdaptor(Context context, List<Model> models){
        this.mContext = context;
        this.models = models;
        session=new Session(context);

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView date;
        public TextView body;
        public Button downloadButton;
        public Button payButton;
        public Button listedByButton;
        public Button viewLoanRequestButton;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.notification_title);
            date = view.findViewById(R.id.notification_date);
            body = view.findViewById(R.id.notification_body);
            downloadButton = view.findViewById(R.id.buttonDownload);
            payButton = view.findViewById(R.id.buttonPay);
            listedByButton = view.findViewById(R.id.buttonListedBy);
            viewLoanRequestButton = view.findViewById(R.id.buttonViewLoanRequest);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHolder((MyViewHolder) holder, position);
    }

    public MyViewHolder createHolder(ViewGroup parent) {

        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.layout_notification, parent, false);

        return new MyViewHolder(view);
    }

    public void bindHolder(final MyViewHolder holder, int position) {
        final Model model = models.get(position);

        holder.title.setText(model.getTitle());
            holder.date.setText(model.getDate());
            holder.body.setText(model.getBody());

        // Hiding every button before the code checks matters because holders are reused; without
        // it a row could still show a button left over from the previous notification. Rows whose
        // code is neither "1010" nor "1026" end with no buttons.
        holder.downloadButton.setVisibility(View.GONE);
        holder.payButton.setVisibility(View.GONE);
        holder.listedByButton.setVisibility(View.GONE);
        holder.viewLoanRequestButton.setVisibility(View.GONE);

        // Code "1010" marks a finished request, and the service id picks the action. A credit or
        // company report, a certificate of clearance or a loan balance report shows only the
        // download button and swaps the body for a ready-to-download greeting. Listing status
        // shows only the listed-by button, and borrow money shows only the loan request button. A
        // service id matching none of these leaves all buttons hidden and the body unchanged.
        if (model.getCode().equals("1010")) {

            if (model.getServiceId().equals(mContext.getString(R.string.service_id_credit_report))) {

                holder.body.setText("Dear "+session.getFirstName()+" your credit Report is ready to download.");
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.GONE);
                holder.viewLoanRequestButton.setVisibility(View.GONE);
            }
            if (model.getServiceId().equals(mContext.getString(R.string.service_id_company_report))) {

                holder.body.setText("Dear "+session.getFirstName()+" your credit Report is ready to download.");
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.GONE);
                holder.viewLoanRequestButton.setVisibility(View.GONE);
            }
            if (model.getServiceId().equals(mContext.getString(R.string.service_id_coc))) {

                holder.body.setText("Dear "+session.getFirstName()+" your certificate of clearance is ready to download.");
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.GONE);
                holder.viewLoanRequestButton.setVisibility(View.GONE);
            }
            if (model.getServiceId().equals(mContext.getString(R.string.service_id_loan_balance_report))) {

                holder.body.setText("Dear "+session.getFirstName()+" your loan balance report is ready to download.");
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.GONE);
                holder.viewLoanRequestButton.setVisibility(View.GONE);
            }
            if (model.getServiceId().equals(mContext.getString(R.string.service_id_loan_balance_company_report))) {

                holder.body.setText("Dear "+session.getFirstName()+" your loan balance report is ready to download.");
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.GONE);
                holder.viewLoanRequestButton.setVisibility(View.GONE);
            }
            if (model.getServiceId().equals(mContext.getString(R.string.service_id_listing_status))) {

                holder.downloadButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.VISIBLE);
                holder.viewLoanRequestButton.setVisibility(View.GONE);
            }
            if (model.getServiceId().equals(mContext.getString(R.string.service_id_borrow_money))) {

                holder.downloadButton.setVisibility(View.GONE);
                holder.payButton.setVisibility(View.GONE);
                holder.listedByButton.setVisibility(View.GONE);
                holder.viewLoanRequestButton.setVisibility(View.VISIBLE);
            }
        }

        // Code "1026" shows only the pay button and keeps the body text the model supplied.
        if (model.getCode().equals("1026")) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.payButton.setVisibility(View.VISIBLE);
            holder.listedByButton.setVisibility(View.GONE);
            holder.viewLoanRequestButton.setVisibility(View.GONE);
        }

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is read from the model's body, not from the shown text, because for
                // report rows the displayed body was replaced by the greeting.
                final String link = model.getBody();

                // Anything URLUtil does not accept as a URL only raises a toast, and no dialog
                // opens.
                if (!URLUtil.isValidUrl(link)){
                    Toast.makeText(mContext, "Invalid pdf link...", Toast.LENGTH_SHORT).show();
                }else {

                    // The dialog offers three choices. setCancelable(false) below stops back
                    // presses and outside taps from closing it, so the user has to pick one.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("View or Download your report, \n requested on date " + model.getDate());
                    builder.setPositiveButton("View Report", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            // Hands the link to whatever app handles ACTION_VIEW for it, started
                            // from the adapter's context.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            mContext.startActivity(intent);

                        }
                    });
                    builder.setNegativeButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            // A link that passed URLUtil can still fail java.net.URI parsing. In
                            // that case the error is logged and the download is dropped.
                            URI uri = null;
                            try {
                                uri = new URI(link);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                            if (uri == null) {
                                return;
                            }
                            // The file name is the last segment of the link's path
                            String[] segments = uri.getPath().split("/");
                            // For a path such as "/files/report.pdf", split gives "", "files" and
                            // "report.pdf", so the file name is "report.pdf". split drops trailing
                            // empty parts, so "/files/" gives "files".
                            String fileName = segments[segments.length - 1];

                            // The download itself is carried out by the NotifyActivity instance
                            // returned by getInstance, which gets the full link and the derived
                            // file name.
                            NotifyActivity.getInstance().downloadPdf(model.getBody(), fileName);
                        }
                    });

                    builder.setNeutralButton("cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }

            }
        });
        holder.listedByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens validation for the listed-by service id and code, then asks NotifyActivity
                // to finish through its instance.
                Intent intent = new Intent(mContext, ValidationActivity.class);
                intent.putExtra("service_id", mContext.getString(R.string.service_id_listed_by));
                intent.putExtra("service_code", mContext.getString(R.string.service_code_listed_by));
                mContext.startActivity(intent);
                NotifyActivity.getInstance().finishActivity();
            }
        });

        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the literal text "null" and an empty string count as an absent amount or
                // payment channel. Either case shows an error toast and deletes this notification
                // by id through NotifyActivity instead of starting a payment.
                if (model.getAmount().equals("null") || model.getAmount().equals("")){
                    Toast.makeText(mContext,"System error try again later",Toast.LENGTH_SHORT).show();
                    NotifyActivity.getInstance().deleteNotification(model.getId());
                }else if (model.getPaymentChannel().equals("null") || model.getPaymentChannel().equals("")){
                    Toast.makeText(mContext,"System error try again later",Toast.LENGTH_SHORT).show();
                    NotifyActivity.getInstance().deleteNotification(model.getId());

                }else {
                    // PaymentActivity receives the notification's title, service id, amount and
                    // channel, plus the session's phone and identity number. For title "Credit
                    // Report" and amount "500", the title extra reads "Credit Report Fee KES.
                    // 500".
                    Intent intent = new Intent(mContext, PaymentActivity.class);
                    intent.putExtra("title", model.getTitle() + " Fee KES. " + model.getAmount());
                    intent.putExtra("body", "To get the service " + model.getTitle() + " , please make a payment of KES. " + model.getAmount());
                    intent.putExtra("payment_type", model.getTitle());
                    intent.putExtra("phone", session.getMobileNumber());
                    intent.putExtra("id_no", session.getIdentityNumber());
                    intent.putExtra("service_id", model.getServiceId());
                    intent.putExtra("amount", model.getAmount());
                    intent.putExtra("payment_channel", model.getPaymentChannel());
                    // After the payment screen starts, the host screen is finished. This needs the
                    // adapter's context to be an Activity, because any other context fails the
                    // cast.
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                }
            }
        });
        holder.viewLoanRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An expired local session or a pending password change first sends the user
                // through ValidationActivity with the borrow-history service id and code;
                // otherwise the history screen opens directly.
                if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()){
                    Intent intent = new Intent(mContext, ValidationActivity.class);
                    intent.putExtra("service_id", mContext.getString(R.string.service_id_borrow_history));
                    intent.putExtra("service_code", mContext.getString(R.string.service_code_borrow_history));
                    mContext.startActivity(intent);
                }else {
                    Intent intent = new Intent(mContext,BorrowMoneyHistoryMyApplicationActivity.class);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Relays row taps without consuming them, since it returns false. A row is reported only when
     * one lies under the touch point, a listener is set and gestureDetector accepts the event.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        public ClickListener clickListener;

        public GestureDetector gestureDetector;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(child != null && clickListener != null && gestureDetector.onTouchEvent(e)){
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
        public void onItemClick(View v, int position);
    }
}
