/*
 * Shows a list of agents in a RecyclerView, one row per Model with name, location, the name's
 * first letter and phone number. Call and SMS icons hand the row's phone to the shared
 * AgentActivity.instance, creating one when it is null. onCreateViewHolder and onBindViewHolder
 * delegate to createHolder and bindHolder. RecyclerTouchListener is a separate helper that reports
 * item taps to a ClickListener when its GestureDetector accepts the event.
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
import com.lorlavo.crystobol.activites.AgentActivity;
import com.lorlavo.crystobol.utils.Model;

import java.util.List;

public class AgentAdaptor extends RecyclerView.Adapter {
    public Context mContext;
    /**
     * The list is stored by reference, so getItemCount and binding see later changes made to the
     * same list.
     */
    public List<Model> models;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView call;
        public TextView initialValue;
        public TextView location;
        public TextView name;
        public TextView phone;
        public ImageView sms;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.agent_name);
            this.location = itemView.findViewById(R.id.agent_location);
            this.initialValue = itemView.findViewById(R.id.agent_initialValue);
            this.phone = itemView.findViewById(R.id.agent_phone);
            this.call = itemView.findViewById(R.id.agent_call);
            this.sms = itemView.findViewById(R.id.agent_sms);
        }
    }

    public static interface ClickListener {
        public void onItemClick(View view, int i);
    }

    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Both fields have no constructor and are assigned from outside. gestureDetector must be
         * set whenever a child is under the touch and clickListener is set.
         */
        public GestureDetector gestureDetector;
        public AgentAdaptor.ClickListener clickListener;

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A tap is reported only when a child lies under the touch point, a listener exists
            // and the detector returns true.
            if (!(child == null || this.clickListener == null || !this.gestureDetector.onTouchEvent(e))) {
                this.clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false leaves the touch with the RecyclerView, so scrolling and child
            // clicks keep working.
            return false;
        }
    }

    public AgentAdaptor(Context mContext, List<Model> models) {
        this.mContext = mContext;
        this.models = models;
    }

    public MyViewHolder createHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agents, parent, false));
    }

    public void bindHolder(MyViewHolder holder, int position) {
        final Model model = models.get(position);
        holder.name.setText(model.getName());
        holder.location.setText("Location: " + model.getLocation());
        // The name must be non-empty, otherwise substring(0, 1) throws during binding.
        holder.initialValue.setText(model.getName().substring(0, 1));
        holder.phone.setText("Phone Number: " + model.getPhone());
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both icons share one lazily created AgentActivity.instance, and whichever icon
                // is tapped first creates it.
                if (AgentActivity.instance == null) {
                    AgentActivity.instance = new AgentActivity();
                }
                // The model is captured at bind time, so a recycled row's listener is replaced on
                // every bind and uses that row's phone.
                AgentActivity.instance.call(model.getPhone());
            }
        });
        holder.sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AgentActivity.instance == null) {
                    AgentActivity.instance = new AgentActivity();
                }
                AgentActivity.instance.sendSms(model.getPhone());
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
        bindHolder((MyViewHolder) holder, position);
    }
}
