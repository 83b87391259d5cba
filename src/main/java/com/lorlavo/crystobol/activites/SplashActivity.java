package com.lorlavo.crystobol.activites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Validation;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before routing: 2000 ms is 2 seconds.
     */
    public final int SPLASH_DISPLAY_LENGTH = 2000;
    public ProgressBar progressBar;
    public Session session;
    public Validation.AppValidate validator;
    public Handler handler;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        /* New Handler to start the next activity
         * and close this Splash-Screen after some seconds.*/
        validator = new Validation.AppValidate(this);

        session = new Session(this);
        progressBar = findViewById(R.id.indicatorBar);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Create an Intent that will start the next activity. */
                progressBar.setVisibility(View.GONE);
                Intent mainIntent;
                // Routing is checked in this order. Not registered opens WelcomeActivity.
                // Registered but unverified opens SignUpActivity with action "verify". Verified
                // but not activated opens PaymentActivity for the activation fee. Otherwise
                // MainActivity opens.
                if(validator.isRegistered()){
                    if(!validator.isVerified()){
                        mainIntent = new Intent(SplashActivity.this,SignUpActivity.class);
                        mainIntent.putExtra("action","verify");
                    }else{
                        boolean activated = validator.isActivated();
                        if(!activated){
                            mainIntent = new Intent(SplashActivity.this,PaymentActivity.class);
                            // The same session activation amount fills the title, the body and the
                            // "amount" extra, so all three always agree.
                            mainIntent.putExtra("title", "Activation Fee KES. "+session.getActivationAmount());
                            mainIntent.putExtra("body", "To activate your account please make a payment of KES. "+session.getActivationAmount());
                            mainIntent.putExtra("payment_type", "activation");
                            mainIntent.putExtra("phone", session.getPhone());
                            mainIntent.putExtra("id_no", session.getIdNo());
                            mainIntent.putExtra("service_id", getString(R.string.service_id_register));
                            mainIntent.putExtra("amount", session.getActivationAmount());
                            mainIntent.putExtra("payment_channel", session.getPaymentChannel());
                        }else {
                            mainIntent = new Intent(SplashActivity.this,MainActivity.class);
                        }
                    }
                }else{
                    mainIntent = new Intent(SplashActivity.this,WelcomeActivity.class);
                }
                startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    public void onDestroy() {
        // The routing goes with this screen: closed by Back, or replaced on rotation, it opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
