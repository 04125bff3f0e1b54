/*
 * Checks the permissions screen and the two paths that open it. answer launches
 * PermissionsActivity with the intent a caller sent and checks that it shows the description and
 * requests exactly the named permission. It then grants or denies that permission and requires the
 * screen to finish with RESULT_OK either way, returning the result intent. One test fakes Android
 * 9 so the snapshot save must ask for storage first. Another shows the camera helper starting the
 * screen only while the camera permission is missing.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static com.talnelix.Sharing.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    /**
     * The real SDK level, read once, so restoreSdk can undo any test that fakes it.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    /** Starts the permissions screen as asked, answers its request and returns its result. */
    private static Intent answer(Intent asked, boolean grant) {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        assertEquals(asked.getStringExtra("description"), ((TextView) view(screen, "erPermissionsDescription")).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{asked.getStringExtra("permission")}, request.requestedPermissions);
        // Pops the system dialog's intent off the started-activity queue so it doesn't surface in
        // later checks.
        shadowOf(screen).getNextStartedActivity(); // the system's permission dialog
        // The application is granted the permission before the result arrives, so a later
        // permission check agrees with what was reported.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        // The result code is RESULT_OK even on denial. The outcome travels in the
        // "permissiongranted" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    @Test
    public void beforeQTheSnapshotSaveAsksForStorageAndSavesOnceGranted() throws Exception {
        Intent intent = new Intent().putExtra("snapshotfilename", Sharing.capture("perm.jpg").getPath());
        SnapshotShareActivity activity = Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
        // The SDK is faked only after setup, so the activity is created normally but the save
        // click sees Android 9 and asks for storage.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        view(activity, "erSaveButton").performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Storage permission required", asked.getStringExtra("title"));

        Intent granted = answer(asked, true);
        assertTrue(granted.getBooleanExtra("permissiongranted", false));
        // Feeding the grant back to the snapshot screen triggers the save, which must leave
        // exactly one file in Pictures.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, granted);
        assertEquals(1, Sharing.saved(Environment.DIRECTORY_PICTURES).length);
    }

    @Test
    public void theCameraHelperAnswersAtOnceWhenAllowedAndOtherwiseAsks() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // Without the camera permission the helper returns false and opens the permissions screen
        // with a plain start, not a start for result.
        assertFalse(CameraPermissionHelper.requestPermission(activity, activity));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Manifest.permission.CAMERA, asked.getStringExtra("permission"));
        assertEquals("Camera permission required", asked.getStringExtra("title"));
        assertFalse(answer(asked, false).getBooleanExtra("permissiongranted", true));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CameraPermissionHelper.requestPermission(activity, activity));
        // Once granted, the helper returns true and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
