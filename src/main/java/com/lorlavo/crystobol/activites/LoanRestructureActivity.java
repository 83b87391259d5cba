/*
 * Hosts the loan restructure tabs: a ViewPager filled by SectionsPagerAdapter and bound to a
 * TabLayout. It publishes itself in the static instance so other code can reach it, for example to
 * call closeScreen. Back is ignored while the shared progress popup is showing.
 */
package com.lorlavo.crystobol.activites;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.ui.main.SectionsPagerAdapter;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;

public class LoanRestructureActivity extends AppCompatActivity {
    /**
     * Set at the end of onCreate to the most recently created screen, and cleared when that
     * screen is destroyed.
     */
    public static LoanRestructureActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_restructure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Loan Restructure");

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when instance still points at this screen, so destroying an older screen
        // does not wipe a newer screen's reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress popup is showing
        if (!(MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()))
            super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through the same back guard, so it is also ignored while the popup
        // shows.
        onBackPressed();
        return true;
    }

    /**
     * Finishes this screen; through instance it can be called from outside this class.
     */
    public void closeScreen() {
        finish();
    }
}
