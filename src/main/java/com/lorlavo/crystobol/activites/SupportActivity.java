package com.lorlavo.crystobol.activites;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;

import java.util.List;

/**
 * Screen shown with a message and an error code, offering call, email and social links to support.
 */
public class SupportActivity extends AppCompatActivity {
    public TextView errorText;
    public ImageView closeButton, closeTwoButton;
    public RelativeLayout supportLayout;
    public LinearLayout callLayout, emailLayout, twitterLayout, facebookLayout;
    public Session session;

    @Override
    public void onBackPressed() {
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        session = new Session(this);
        //get message
        Bundle myBundle = getIntent().getExtras();
        // The activity must be started with extras. "msg" is shown as the error text, and "error"
        // picks the behaviour below. Both default to an empty string, so the equals checks never
        // see null.
        String message = myBundle.getString("msg", "");
        String error = myBundle.getString("error", "");

        errorText = findViewById(R.id.support_error);
        closeButton = findViewById(R.id.close);
        closeTwoButton = findViewById(R.id.close_two);
        supportLayout = findViewById(R.id.support_layout);
        callLayout = findViewById(R.id.call);
        emailLayout = findViewById(R.id.email);
        twitterLayout = findViewById(R.id.twitter);
        facebookLayout = findViewById(R.id.facebook);

        //set error text
        errorText.setText(message);

        if (error.equals("inactive")){
            // The snackbar stays until dismissed; its Refresh action only shows a toast.
            Snackbar.make(supportLayout, "Refresh account?", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Refresh", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(SupportActivity.this, "refreshing...",Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
        }

        // With error "customer_support", the second close button just finishes and returns to the
        // caller. For any other error, the first close button starts MainActivity and finishes.
        if(error.equals("customer_support")){
            closeButton.setVisibility(View.GONE);
            closeTwoButton.setVisibility(View.VISIBLE);

        }else{
            closeButton.setVisibility(View.VISIBLE);
            closeTwoButton.setVisibility(View.GONE);
        }


        //close and go to the main activity
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(SupportActivity.this,MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        closeTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //call support
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSupport();
            }
        });

        //mail
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        //twitter follow
        twitterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTwitter();
            }
        });

        //facebook follow
        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebook();
            }
        });
    }
    public void callSupport() {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + getString(R.string.customer_support_phone)));
        startActivity(phoneIntent);
    }

    public void openFacebook() {
        try
        {
            // getPackageInfo throws when that package is not installed. The catch, which also
            // covers a failing startActivity, opens the web page instead.
            this.getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0);
            Intent openFB = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+"100000000000000"));
            startActivity(openFB);
        } catch (Exception e) {
            // no Facebook app found
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExamplePage"));
            this.startActivity(browserIntent);
        }
    }

    public void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject carries
        // the user's phone from the session.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", getString(R.string.support_email), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crystobol Mobile App Assistance "+session.getPhone());
        startActivity(Intent.createChooser(emailIntent, getString(R.string.chooser_email_title)));

    }

    public void openTwitter() {
        final String twitterName = "ExampleHandle";

        final Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);

        // Lists apps that accept a plain-text share only to find whether the "com.twitter.android"
        // package is installed; every other package is skipped.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resInfo) {
            String pName = ri.activityInfo.packageName;
            if (pName != null) {
                if (!pName.equals("com.twitter.android")) {
                    continue;
                }
                try {
                    // Any exception here moves on to the next match and then to the web page
                    // below.
                    final Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user/"));
                    twitterIntent.putExtra("user_id", Long.parseLong(twitterName));
                    startActivity(twitterIntent);
                    return;
                } catch (Exception e) {
                    // try the next match, then fall back to the web page
                }
            }
        }

        // Last resort: if no app can open the URL, the exception is swallowed.
        try {
            final String url = "http://twitter.com/" + twitterName;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // nothing can open the page
        }
    }

}
