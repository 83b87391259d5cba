/*
 * Holds one static PopupWindow reachable app-wide as MyLoader.loadingPopup.
 */
package com.lorlavo.crystobol.utils.v2_classes;

import android.widget.PopupWindow;

public class MyLoader {

    public static PopupWindow loadingPopup;

}
