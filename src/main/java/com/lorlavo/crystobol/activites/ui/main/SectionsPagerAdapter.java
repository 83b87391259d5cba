/*
 * Supplies the fragments and tab titles for a two-page pager. Position 1 gets a fresh
 * restructured-list fragment; any other position gets an apply fragment carrying a one-based
 * section number.
 */
package com.lorlavo.crystobol.activites.ui.main;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The loan restructure pages: an "Apply" page listing the loans that can be restructured and a
 * "Restructured" page listing the member's restructure requests.
 * The Context is not used; the titles are literals.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TAB_TITLES = {"Apply", "Restructured"};

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // With this behavior only the page in front is resumed and the other is held at STARTED,
        // which is what lets a page load its data in onResume.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return new StructureLoanRestructuredFragment();
        }
        StructureLoanApplyFragment fragment = new StructureLoanApplyFragment();
        Bundle args = new Bundle();
        // Position 0 is stored as section number 1.
        args.putInt(StructureLoanApplyFragment.ARG_SECTION_NUMBER, position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 1 throws ArrayIndexOutOfBoundsException; getCount keeps the
        // pager inside that range.
        return TAB_TITLES[position];
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
