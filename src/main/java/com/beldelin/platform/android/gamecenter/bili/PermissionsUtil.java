/*
 * Asks the user for the storage read and write permissions that are not yet granted.
 * checkAndRequestPermissions collects the denied ones, checks the rationale flag for the first of
 * them, and requests all of them in one call with request code 1. The result therefore arrives in
 * the Activity's onRequestPermissionsResult under code 1. A shared-preferences flag records
 * whether the no-rationale path has been taken before.
 */
package com.beldelin.platform.android.gamecenter.bili;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionsUtil {
    private static String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static void checkAndRequestPermissions(Activity activity) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            int permissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }

        String[] deniedPermissionStrings = deniedPermissions.toArray(new String[deniedPermissions.size()]);
        if (deniedPermissionStrings.length > 0) {
            // only the first denied permission is checked for a rationale
            Iterator<String> iterator = deniedPermissions.iterator();
            if (iterator.hasNext()) {
                boolean showRationale = showRationaleUI(activity, iterator.next());//是否应该显示UI
                // When no rationale is due, the first-run flag is cleared; the returned value is
                // not used here.
                if (!showRationale){
                    isAppFirstRun(activity);
                }
            }
            requestPermissions(activity, deniedPermissionStrings);
        }


    }

    /**
     * Returns true only on the first call for this app's "config" preferences, since a missing key
     * defaults to true. It writes false either way, and commit writes synchronously before
     * returning.
     */
    public static boolean isAppFirstRun(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("config", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getBoolean("first_run", true)) {
            editor.putBoolean("first_run", false);
            editor.commit();
            return true;
        } else {
            editor.putBoolean("first_run", false);
            editor.commit();
            return false;
        }
    }

    //申请权限
    public static void requestPermissions(Activity activity, String[] deniedPermissionStrings) {
        ActivityCompat.requestPermissions(activity, deniedPermissionStrings, 1);
    }
    
    public static boolean showRationaleUI(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
