/*
 * Lists a member's companies in rows of layout_company and lets the user act as one of them or
 * view its details. Each row shows the company name and registration number. The switch action
 * overwrites the Session's identity fields with the company's name, registration number and member
 * id, flags the session as switched to a company, stores the last address from the company's email
 * list and then calls CompanyActivity's switchAccount. The settings icon opens the company details
 * through CompanyActivity.
 */
package com.lorlavo.crystobol.Adaptor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.CompanyActivity;
import com.lorlavo.crystobol.utils.ModelCompany;
import com.lorlavo.crystobol.utils.Session;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyAdaptor extends RecyclerView.Adapter<CompanyAdaptor.MyViewHolder> {

    public List<ModelCompany> models;
    public Context mContext;
    public Session session;

    public CompanyAdaptor(Context mContext, List<ModelCompany> models) {
        this.mContext = mContext;
        this.models = models;

        // One Session is built per adapter from the context and shared by every row's switch
        // listener.
        session = new Session(mContext);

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

    public class MyViewHolder extends RecyclerView.ViewHolder{

        public TextView refText, nameText, initialText, switchAccountText;
        public ImageView settingIcon;

        public MyViewHolder(View view){
            super(view);
            refText = view.findViewById(R.id.company_ref);
            nameText = view.findViewById(R.id.company_name);
            initialText = view.findViewById(R.id.company_initial);
            settingIcon = view.findViewById(R.id.company_setting);
            switchAccountText = view.findViewById(R.id.switch_my_account);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_company, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ModelCompany model = models.get(position);

        holder.initialText.setText(model.getCompanyName());
        holder.nameText.setText(model.getCompanyName());
        holder.refText.setText(model.getRegistrationNo());

        holder.switchAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other name parts and the photo are blanked so that the company name stands alone
                // as the first name and nothing from the previous identity remains.
                session.setFirstName(model.getCompanyName());
                session.setOtherName("");
                session.setLastName("");
                session.setIdentityNumber(model.getRegistrationNo());
                session.setMemberId(model.getMemberId());
                session.setSwitchedToCompany(true);
                session.setPhoto("");

                // Cleared first so a company without email entries stores an empty address;
                // otherwise each entry overwrites the last, so two addresses leave the second
                // stored, and an entry lacking email_address is logged and skipped, keeping the
                // earlier value.
                session.setCompanyEmail("");

                for(int i = 0; i < model.getEmailAddresses().length(); i++){
                    try {
                        JSONObject jsonObject = model.getEmailAddresses().getJSONObject(i);
                        session.setCompanyEmail(jsonObject.getString("email_address"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Called only after every session field is written, so the activity reads the
                // complete company identity.
                CompanyActivity.getInstance().switchAccount();
            }
        });

       holder.settingIcon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              // Approved rows carry no email of their own, only member_emails; the last entry is
              // shown, the same one the switch above stores as the company email.
              String email = model.getEmail();
              // Starts from getEmail() so that value is kept when the email list is empty.
              for(int i = 0; i < model.getEmailAddresses().length(); i++){
                  try {
                      email = model.getEmailAddresses().getJSONObject(i).getString("email_address");
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
              }
              CompanyActivity.getInstance().showCompanyDetails(model.getCompanyName(), model.getRegistrationNo(), email, model.getCompanyInfo(), model.getDocuments());
           }
       });

    }

    @Override
    public int getItemCount() {
        // One row per company in the list as it stands now.
        return models.size();
    }
}
