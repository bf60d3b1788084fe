/*
 * Checks one runtime permission for an activity and requests it when it is not granted.
 * checkPermission stores the activity and permission in static fields that permissionNotGranted
 * reads, so the check must run before the request.
 */
package se.evnotor.jp.alarmclock.services;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    /**
     * Hold the arguments of the latest checkPermission call; each call overwrites them.
     */
    private static Activity mActivity;
    private static String mPermission;

    public static void checkPermission(Activity activity, String permission) {
        Permissions.mActivity = activity;
        mPermission = permission;

        int permissionCheckResult = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            permissionNotGranted();
        }
    }

    private static void permissionNotGranted() {
        // When a rationale is due, a toast explains the request first. The result reaches the
        // activity with request code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermission)) {
            Toast.makeText(mActivity, "Permission needed for accessing ringtones", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(mActivity, new String[] {mPermission}, 1);
    }
}
