package com.lorlavo.crystobol.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.NotifyActivity;

/**
 * The context must be an Activity, because it is cast to one for the rationale check and the
 * request.
 */
public class CheckPermission {

    public Context context;

    public CheckPermission(Context context) {
        this.context = context;
    }

    /**
     * from must be non-null; "notify" sends the rationale to NotifyActivity, and any other value
     * sends it to MainActivity. Nothing happens if the permission is already granted.
     */
    public void checkStoragePermission(String from) {
        //Only act if the storage permission has not been granted yet
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //If the user has denied the permission previously your code will come to this block
            //Explain here why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (from.equals("notify")) {
                    NotifyActivity.getInstance().showPermissionDialog("Please allow Crystobol to store your credit report and COC when downloaded.", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    MainActivity.getInstance().requestPermission("Please allow Crystobol to store your credit report and COC when downloaded.", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

            }
            //And finally ask for the permission
            else {
                // Request code 2084 must match the code the activity checks in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2084);
            }
        }
    }
}
