/*
 * Lists the user's phone numbers and email addresses so that one can be picked or an email
 * activated. How each row binds depends on MyAccountActivity.getInstance().source. When the list
 * is opened from the validation screen, only phone rows are filled, and picking one updates
 * ValidationActivity. Otherwise phone rows update MyAccountActivity's phone fields and email rows
 * show their activation state. A picked number is written to the Session first, and the screens
 * then read it back from there.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.MyAccountActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;

import java.util.List;

public class PhoneNumbersEmailsAdapter extends RecyclerView.Adapter {

    public Context mContext;
    public List<Model> models;
    public Session session;

    public PhoneNumbersEmailsAdapter(Context context, List<Model> models){
        this.mContext = context;
        this.models = models;
        session = new Session(context);
    }

    /**
     * One layout serves both row types: phoneNumber shows either the number or the email address,
     * usePhoneButton serves phone rows and emailActiveText serves email rows.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView phoneNumber;
        public TextView usePhoneButton;
        public TextView emailActiveText;

        public MyViewHolder(View view) {
            super(view);

            phoneNumber = view.findViewById(R.id.phone_number);
            usePhoneButton = view.findViewById(R.id.use_phone);
            emailActiveText = view.findViewById(R.id.email_active);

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

    public PhoneNumbersEmailsAdapter.MyViewHolder createHolder(ViewGroup parent) {

        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.layout_get_phone_number_list, parent, false);

        return new MyViewHolder(view);
    }

    public void bindHolder(final PhoneNumbersEmailsAdapter.MyViewHolder holder, int position) {
        final Model model = models.get(position);
        // Opened from the validation screen: only phone numbers can be picked
        if (MyAccountActivity.getInstance().source.equals("validationActivity")){
            // In this mode, non-phone rows return without setting any view, so they keep the
            // layout's defaults or a reused holder's previous content.
            if (model.getType().equals("phone")) {

                holder.phoneNumber.setText(model.getPhoneNumber());
                holder.emailActiveText.setVisibility(View.GONE);
                holder.usePhoneButton.setVisibility(View.VISIBLE);

                holder.usePhoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        session.setMobileNumber(model.getPhoneNumber());
                         // The popup and the phone field belong to the running ValidationActivity
                         // instance. The number shown is read back from the session just written.
                         ValidationActivity.getInstance().popupWindow.dismiss();
                        ValidationActivity.getInstance().phoneText.setText("" + session.getMobileNumber());
                    }
                });

            }
            return;
        }


        // Outside the validation flow, "phone" and "email" rows are handled by separate checks,
        // and any other type sets nothing.
        if (model.getType().equals("phone")) {

            holder.phoneNumber.setText(model.getPhoneNumber());
            holder.emailActiveText.setVisibility(View.GONE);
            holder.usePhoneButton.setVisibility(View.VISIBLE);

            holder.usePhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    session.setMobileNumber(model.getPhoneNumber());
                    // Both phone views on MyAccountActivity are refreshed from the session, so
                    // they show the same value that was just stored.
                    MyAccountActivity.getInstance().popupWindow.dismiss();
                    MyAccountActivity.getInstance().phoneView.setText(session.getMobileNumber());
                    MyAccountActivity.getInstance().profilePhoneView.setText(session.getMobileNumber());
                }
            });

        }
        if (model.getType().equals("email")) {

            holder.phoneNumber.setText(model.getEmail());
            holder.emailActiveText.setVisibility(View.VISIBLE);
            holder.usePhoneButton.setVisibility(View.GONE);
            // Only the exact text "false" marks an inactive email, which then shows an activation
            // prompt in a fixed colour. Any other value hides the status text.
            if (model.getEmailActive().equals("false")) {
                holder.emailActiveText.setTextColor(Color.parseColor("#AF1A1A"));
                holder.emailActiveText.setText("Inactive! Activate Now");
            } else {
                holder.emailActiveText.setVisibility(View.GONE);
            }
            // The listener is set even when the text is hidden. A hidden view takes no taps, so
            // within this adapter verification starts only from an inactive email's prompt.
            holder.emailActiveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyAccountActivity.getInstance().sendEmailVerification(model.getEmail());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Relays row taps without consuming them. A tap is reported only when a row lies under the
     * touch point, a listener is set and gestureDetector accepts the event.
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
