/*
 * Checks the storage-read, storage-write and camera permissions against a Context. If any of them
 * is missing, it asks the system for all three at once and reports that they were not all granted.
 * A separate method shows a short denial toast. The Context must be an Activity whenever a
 * permission is missing, because it is cast to Activity for the rationale and request calls.
 */
package com.sangcomz.fishbun.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionChecker {

    Context context;

    public PermissionChecker(Context context){
        this.context = context;
    }

    /**
     * Returns true only when all three permissions are already granted. A false result means a
     * request has just been issued, and the user's answer arrives later through the Activity's
     * permission-result callback with request code 28.
     */
    @TargetApi(23)
    public boolean checkPermissions() {
        int readPermissionChecker = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionChecker = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermissionChecker = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        boolean permission = true;

        if (readPermissionChecker != PackageManager.PERMISSION_GRANTED || writePermissionChecker != PackageManager.PERMISSION_GRANTED
                || cameraPermissionChecker != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            // Both branches issue the same three-permission request, so the rationale check does
            // not change what is asked.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        28);
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        28);
            }
        }

        return permission;
    }

    public void showPermissionDenied() {
        Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();
    }

}
