/*
 * Keeps one page index in LiveData. setIndex uses setValue, which has to be called on the main
 * thread.
 */
package com.lorlavo.crystobol.activites.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the section number of a loan restructure page.
 */
public class PageViewModel extends ViewModel {

    private final MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }
}
