/*
 * Shows a JPEG snapshot, named by the launching intent, inside the base share screen, and
 * implements its save and share actions. Saving copies the snapshot into the public Pictures
 * collection, through MediaStore on Android Q and later or as a plain file before Q. It then shows
 * the wait indicator and connects a new media scanner; onScanCompleted disconnects it and switches
 * the screen to the saved state on the UI thread. Sharing runs the age gate using the base class's
 * intent settings, then opens a chooser for the private snapshot file. Back or the left button
 * deletes that file through cleanup.
 */
package com.talnelix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotShareActivity extends ShareActivity implements MediaScannerConnection.MediaScannerConnectionClient, AgeCheck.CheckCompleteListener {
    public static final String EXTRA_SNAPSHOT_FILENAME = "snapshotfilename";

    /**
     * Links the permission request in startSave to the result checked in onActivityResult.
     */
    private static final int REQUESTCODE_SNAPSHOT_PERMISSIONS = 3;

    private MediaScannerConnection mScanner = null;
    /**
     * Private snapshot path from the intent, used by cleanup, doShare and the copy.
     */
    private String mSnapshotFilename = null;
    private String mPublicSnapshotFilename = null;

    public SnapshotShareActivity() {
        super();
    }

    /**
     * Both outcomes end in the saved state; success changes only the log line.
     */
    private void onCompleteUITHread(boolean success) {
        showPleaseWait(false);
        showSaved(true);

        if (success) {
            Log.i("ASG", "Scanning file worked :-)");
        } else {
            Log.w("ASG", "Scanning file failed :-(");
        }
    }

    @Override
    public void cleanup() {
        // Runs before the activity finishes on back or the left button, so the private snapshot is
        // deleted whenever the screen is left that way.
        File f = new File(mSnapshotFilename);
        f.delete();
    }

    public void doShare() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Shares the private snapshot itself, not the public copy, through the .erprovider
        // FileProvider authority, with the type fixed to JPEG.
        Uri uri = FileProvider.getUriForFile(this,
                this.getPackageName() + ".erprovider",
                new File(mSnapshotFilename));

        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
        shareIntent.setFlags(shareIntent.FLAG_GRANT_READ_URI_PERMISSION);
        Resources res = getResources();
        String packageName = getPackageName();
        int message = res.getIdentifier("erShareImageUsing", "string", packageName);
        startActivity(Intent.createChooser(shareIntent, getString(message)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_SNAPSHOT_PERMISSIONS) {
            // The save is retried only when PermissionsActivity reports the grant; otherwise
            // nothing further happens.
            if (data.getBooleanExtra("permissiongranted", false)) {
                startSave();
            }
        }
    }

    public void onAgeCheckComplete() {
        // Called by the age-check dialog; entering startShare again repeats the checks with the
        // age just entered.
        startShare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view fills mShareChildView, which the base onCreate has already found, so
        // super.onCreate must run first.
        ImageView comp = new ImageView(this);
        comp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Intent i = getIntent();
        Bundle b = i.getExtras();

        mSnapshotFilename = b.getString(EXTRA_SNAPSHOT_FILENAME);

        // Decodes the whole file at full size; if decoding fails the bitmap is null and the view
        // stays empty.
        Bitmap b2 = BitmapFactory.decodeFile(mSnapshotFilename);
        comp.setImageBitmap(b2);

        mShareChildView.addView(comp);
    }

    public void onMediaScannerConnected() {
        try {
            // Runs once the new connection is bound; an exception here is discarded, and then no
            // completion follows.
            mScanner.scanFile(mPublicSnapshotFilename, null);
        } catch (Exception ex) {
        }
    }

    public void onScanCompleted(String path, Uri uri) {
        // A null URI means the scanner did not index the file.
        final boolean greatSuccess = uri != null;
        // Each save makes its own connection, so it is closed after its single scan.
        mScanner.disconnect();
        // The view changes are posted to the UI thread, where views must be changed.
        runOnUiThread(new Runnable() {
            public void run() {
                onCompleteUITHread(greatSuccess);
            }
        });
    }

    @Override
    public void startSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The name is generated once per activity and reset only by a failed copy. A second
            // save skips the copy and only rescans.
            if (mPublicSnapshotFilename == null) {
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
                Date d = new Date();
                // The same string serves as the MediaStore display name on Q and later, and as the
                // file name under Pictures before Q, where it then becomes the full path to scan.
                mPublicSnapshotFilename = "/Acme-Snapshot-" + sdf.format(d) + ".jpg";
                OutputStream out = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver contentResolver = getApplicationContext().getContentResolver();
                        // Create a new Media File Uri
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, mPublicSnapshotFilename);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        // insert creates the entry under Pictures and returns its URI, or null if
                        // it cannot.
                        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        if (uri != null) {
                            out = contentResolver.openOutputStream(uri);
                        }
                    } else {
                        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(), mPublicSnapshotFilename);
                        // Before Q the field is replaced with the absolute path, which is what the
                        // scanner is given.
                        mPublicSnapshotFilename = f.getAbsolutePath();
                        out = new FileOutputStream(f);
                    }
                    InputStream in = null;

                    try {
                        in = new FileInputStream(mSnapshotFilename);
                        byte[] buf = new byte[2048];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        // Both streams are closed whether the copy succeeds or throws.
                        if (out != null) out.close();
                        in.close();
                    }
                } catch (Exception ex) {
                    // A failed copy is neither scanned nor shown as saved, and the next save
                    // tries it again.
                    mPublicSnapshotFilename = null;
                    return;
                }
            }
            // Reached after a fresh copy, or when an earlier save already made the file and the
            // copy was skipped.
            showPleaseWait(true);

            // A new connection for each save; the scan request waits for onMediaScannerConnected.
            mScanner = new MediaScannerConnection(this, this);
            mScanner.connect();
        } else {
            // Before Q without the permission, PermissionsActivity asks for it, and its answer
            // comes back through onActivityResult.
            Intent i = new Intent(this, PermissionsActivity.class);
            String packageName = getPackageName();
            Resources res = getResources();
            int titleId = res.getIdentifier("erExternalStoragePermissionRequired", "string", packageName);
            int detailId = res.getIdentifier("erExternalStoragePermissionDetail", "string", packageName);
            i.putExtra("title", res.getString(titleId));
            i.putExtra("description", res.getString(detailId));
            i.putExtra("permission", android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            startActivityForResult(i, REQUESTCODE_SNAPSHOT_PERMISSIONS);
        }
    }

    @Override
    public void startShare() {
        // Called from the share click or the age-check callback, so the dialogs are shown
        // directly.
        if (mAgeGate) {
            if (AgeCheck.needsAgeCheck(this)) {
                AgeCheck.getAgeCheckDialog(this, this).show();
                return;
            } else {
                if (mGlobal13Required) {
                    if (AgeCheck.isUnder13(this)) {
                        AgeCheck.getAgeCheckFailedDialog(this).show();
                        return;
                    }
                } else if (!AgeCheck.isPermittedForAgeSet(this, mMinAgeForCountry)) {
                    AgeCheck.getAgeCheckFailedDialog(this).show();
                    return;
                }
            }
        }
        doShare();
    }
}
