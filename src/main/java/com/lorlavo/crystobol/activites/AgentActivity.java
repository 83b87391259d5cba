/*
 * Shows a paged list of agents fetched over HTTP, with previous and next buttons, plus helpers
 * that open the dialer or an SMS app. loadAgents covers the screen with a loading popup kept in
 * MyLoader.loadingPopup, then sends a GET for the requested page, with an AgentListCallback given
 * this activity and the page number. The paging buttons read the page and totalPages fields, and
 * this class itself never changes either one after setup. The static instance field exposes the
 * running activity while it lives.
 */
package com.lorlavo.crystobol.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlavo.crystobol.Adaptor.AgentAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import app.company.ui.AgentListCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class AgentActivity extends AppCompatActivity {

    public Special special;

    public RecyclerView agentsRecycler;

    public ArrayList<Model> agentsModels;

    public AgentAdaptor mAdapter;

    public ImageView pageBeforeButton , pageNextButton;

    public TextView pageOutOfView;

    /**
     * One-based; the previous button refuses to go below 1.
     */
    public int page = 1;

    /**
     * Parsed with Integer.parseInt by the next button; nothing in this class assigns it.
     */
    public String totalPages;

    public View container;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
     * newer instance is never cleared by an older one being destroyed.
     */
    public static AgentActivity instance;

    /**
     * The page field is left unchanged here; pageNumber only goes into the query string and into
     * the callback.
     */
    public void loadAgents(int pageNumber){

        HashMap<String, String> params = new HashMap<>();

        HashMap<String, String> header = new HashMap<>();

        String url = "https://api.bureau.example:51511/api/v1/agents?page=" + pageNumber;

        VolleyRequest dataRequest = new VolleyRequest();

        // No popup is shown for an activity that is finishing, but the request below is still
        // sent.
        if (!this.isFinishing()) {

            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.layout_progress_popup,null);
            // Fills the screen so the list and paging buttons cannot be tapped while a page loads.
            MyLoader.loadingPopup = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            // Not focusable, so key events, back included, still reach the activity; onBackPressed
            // checks the popup for that reason.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            //show where you need
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0,0);
        }

        // Sent with empty params and headers; the callback gets pageNumber so it knows which page
        // the reply belongs to.
        dataRequest.sendGetRequest(this, params,header , url,
                new AgentListCallback(this, pageNumber));

    }

    @Override
    public void onBackPressed() {

        // While the loader is up, back presses and the toolbar up arrow do nothing.
        if(MyLoader.loadingPopup!=null && MyLoader.loadingPopup.isShowing()){
            return;
        }

        super.onBackPressed();
    }
    public void call(String phone_number){

        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed without
        // the user.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone_number));

        startActivity(dialIntent);
    }

    public void sendSms(String message){

        // The argument follows the "sms:" scheme directly, and the result opens in whatever app
        // handles that URI.
        String uri = "sms:"+message;
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(smsIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        getSupportActionBar()
                .setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Agents");

        container = findViewById(R.id.container);

        instance = this;
        special = new Special();

        agentsRecycler = findViewById(R.id.recycler_agents);
        pageBeforeButton = findViewById(R.id.pageBefore);
        pageNextButton = findViewById(R.id.pageNext);
        pageOutOfView = findViewById(R.id.pageOutOf);

        // The list's own size does not change with its contents, so RecyclerView can skip relayout
        // when items change.
        agentsRecycler.setHasFixedSize(true);
        agentsModels = new ArrayList<>();
        mAdapter = new AgentAdaptor(AgentActivity.this, agentsModels);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        agentsRecycler.setLayoutManager(mLayoutManager);

        agentsRecycler.setItemAnimator(new DefaultItemAnimator());

        agentsRecycler.setAdapter(mAdapter);

        pageBeforeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // From page 2, previous loads page 1; on page 1 only a toast appears.
                if(page > 1){

                    loadAgents(page - 1);
                }

                else{
                    Toast.makeText(AgentActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        pageNextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // With page 3 and totalPages "3" this toasts; on any other page it requests page +
                // 1.
                if(page == Integer.parseInt(totalPages)){

                    Toast.makeText(AgentActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                }

                else{

                    loadAgents(page + 1);
                }

            }
        });


        // The loader popup needs the container attached to a window; the container runs what is
        // posted to it once it is attached.
        container.post(new Runnable() {
            @Override
            public void run() {
                loadAgents(page);
            }
        });

    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The up arrow behaves like back, so it is blocked while a page loads.
        onBackPressed();
        return true;
    }
}
