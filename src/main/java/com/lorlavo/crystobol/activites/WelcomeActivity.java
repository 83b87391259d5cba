/*
 * Shows the welcome screen with two buttons. One opens LoginActivity; the other opens
 * SignUpActivity with an "action" extra of "signup". onCreate also publishes the activity through
 * the static instance and isCreated fields, so later screens can close it.
 */
package com.lorlavo.crystobol.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.lorlavo.crystobol.R;

/**
 * First screen for a user who is not registered: log in, or sign up.
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Set in onCreate. MainActivity and PaymentActivity finish instance while isCreated is true,
     * then clear it.
     */
    public static boolean isCreated;
    public static WelcomeActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Each new creation overwrites the reference, so the static field always points at the
        // most recently created welcome screen.
        instance = this;
        isCreated = true;

        MaterialButton loginButton = findViewById(R.id.welcome_login_button);
        MaterialButton signUpButton = findViewById(R.id.welcome_sign_up_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The welcome screen is not finished here. It stays on the back stack until
                // another screen closes it through instance.
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SignUpActivity reads "action" from the extras, so the extra must be present.
                Intent signUpIntent = new Intent(WelcomeActivity.this, SignUpActivity.class);
                signUpIntent.putExtra("action", "signup");
                startActivity(signUpIntent);
            }
        });
    }
}
