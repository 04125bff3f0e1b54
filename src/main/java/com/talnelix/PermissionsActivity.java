package com.talnelix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows why a permission is needed (extras title and description), asks for the permission named in
 * the extra permission, and ends with RESULT_OK and the boolean extra permissiongranted.
 */
public class PermissionsActivity extends FragmentActivity {

    private static final int REQUESTCODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Leaving before the answer reports the permission as not granted.
        setResult(RESULT_OK, new Intent().putExtra("permissiongranted", false));

        String packageName = getPackageName();
        Resources res = getResources();
        setContentView(res.getIdentifier("erpermissions", "layout", packageName));

        Intent i = getIntent();
        ((TextView) findViewById(res.getIdentifier("erPermissionsTitle", "id", packageName))).setText(i.getStringExtra("title"));
        ((TextView) findViewById(res.getIdentifier("erPermissionsDescription", "id", packageName))).setText(i.getStringExtra("description"));

        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{i.getStringExtra("permission")}, REQUESTCODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        setResult(RESULT_OK, new Intent().putExtra("permissiongranted", granted));
        finish();
    }
}
