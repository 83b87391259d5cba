package com.lorlavo.crystobol.activites;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlavo.crystobol.R;

import java.util.Calendar;

public class AppInfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        TextView versionText = findViewById(R.id.app_version);

        TextView copyrights = findViewById(R.id.app_right);

        TextView terms = findViewById(R.id.app_terms);

        // Built from a string literal and a number, so the text changes only when these literals
        // do.
        versionText.setText("Version " + "1.0.28" + "." + 29);

        Calendar calendar = Calendar.getInstance();

        String start_year = "2019";

        // Calendar.getInstance uses the device clock, time zone and locale, so the end year
        // follows the device's current date.
        copyrights.setText(start_year + " - " + calendar.get(Calendar.YEAR) + " Example Credit Bureau");

        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Placeholder: tapping terms only shows a toast and opens nothing.
                Toast.makeText(AppInfoActivity.this, "coming soon...", Toast.LENGTH_SHORT).show();
            }
        });




    }
}
