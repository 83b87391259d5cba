// Stand-in for com.toptoche.searchablespinnerlibrary.SearchableSpinner (SearchableSpinner
// library): a plain Spinner without the search dialog; the app only uses Spinner's own members.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
