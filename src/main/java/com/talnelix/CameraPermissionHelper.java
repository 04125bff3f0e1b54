/*
 * Checks whether the CAMERA permission is granted and, when it is not, starts PermissionsActivity
 * with title and description strings looked up by name from the app's resources. Unlike
 * Camera2.tryCameraOpen, it keeps no record of earlier prompts, so each call without permission
 * starts the activity again.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

/** Helper to ask for camera permission. */
public class CameraPermissionHelper {

    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true at once when the permission is granted; otherwise it starts the prompt and
     * returns false, and the caller must check hasPermission again later.
     */
    public static boolean requestPermission(Context context, Activity activity) {
        if (hasPermission(context)) {
            return true;
        }
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // A missing resource name yields 0, and getString(0) then throws
        // Resources.NotFoundException.
        int lblID = resources.getIdentifier("erCameraPermissionRequired",
                "string",
                packageName);
        int detailID = resources. getIdentifier("erCameraPermissionDetail",
                "string",
                packageName);
        // The extras under "title", "description" and "permission" are what PermissionsActivity is
        // given to show and request.
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("title", resources.getString(lblID));
        intent.putExtra("description", resources.getString(detailID));
        intent.putExtra("permission", Manifest.permission.CAMERA);
        activity.startActivity(intent);
        return false;
    }

}
