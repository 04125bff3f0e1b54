/*
 * Shows the first frame of a GIF file and lets the user save a copy to the device's pictures or
 * share it through a chooser. onCreate reads the file's path from the intent, and cleanup,
 * startSave and startShare all use it. From Android Q, saving goes through MediaStore with no
 * permission. Earlier versions need WRITE_EXTERNAL_STORAGE, which PermissionsActivity asks for,
 * and its result calls startSave again. Sharing can be gated by AgeCheck: when the age or country
 * is missing the dialog opens, and its completion comes back to startShare.
 */
package com.talnelix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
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

/**
 * Share screen for the GIF that SceneGraph.saveGif hands over: EXTRA_GIF_DATA holds the path of the
 * GIF file under files/er_snapshots. Saves and shares it as SnapshotShareActivity does a JPEG.
 */
public class GifShareActivity extends ShareActivity implements AgeCheck.CheckCompleteListener {
    /**
     * Intent extra holding the absolute path of the GIF.
     */
    public static final String EXTRA_GIF_DATA = "gifdata";

    /**
     * Tells PermissionsActivity's result apart from other results in onActivityResult.
     */
    private static final int REQUESTCODE_GIF_PERMISSIONS = 3;

    private String mGifFilename = null;

    @Override
    public void cleanup() {
        // Deletes the GIF file that the intent extra named.
        new File(mGifFilename).delete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view uses it, since the preview decodes this path.
        mGifFilename = getIntent().getStringExtra(EXTRA_GIF_DATA);

        // Shows the first frame.
        ImageView comp = new ImageView(this);
        // The preview fills the share container supplied by ShareActivity.
        comp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        comp.setImageBitmap(BitmapFactory.decodeFile(mGifFilename));
        mShareChildView.addView(comp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs startSave again only when PermissionsActivity reports the permission granted;
        // startSave then checks the permission once more.
        if (requestCode == REQUESTCODE_GIF_PERMISSIONS && data.getBooleanExtra("permissiongranted", false)) {
            startSave();
        }
    }

    /**
     * Reached after the dialog has stored the age and country, so startShare now passes the
     * needsAgeCheck test and goes on to the age rules.
     */
    public void onAgeCheckComplete() {
        startShare();
    }

    @Override
    public void startSave() {
        // The MediaStore insert used from Q on needs no storage permission; below Q the write to
        // the public Pictures folder needs it first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Day, month and two-digit year, then hour, minute, second and milliseconds, so two
            // saves in the same second still get different names.
            String name = "Acme-Gif-" + new SimpleDateFormat("ddMMyy-hhmmss-SSS").format(new Date()) + ".gif";
            File publicFile = null;
            try (InputStream in = new FileInputStream(mGifFilename)) {
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    // insert creates the Pictures entry with the given display name and type, and
                    // the stream writes the GIF bytes into it.
                    out = contentResolver.openOutputStream(contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // mkdirs only makes sure Pictures exists; its result is ignored because it
                    // returns false when the folder is already there.
                    dir.mkdirs();
                    // publicFile is set only on this pre-Q path, so the media scan below runs only
                    // for files written directly.
                    publicFile = new File(dir, name);
                    out = new FileOutputStream(publicFile);
                }
                try {
                    byte[] buf = new byte[2048];
                    int len;
                    // Copies in 2048-byte chunks until read returns -1 at the end of the file.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // Closing the output stream here writes the last data; the input stream is
                    // closed by the try-with-resources.
                    out.close();
                }
            } catch (Exception ex) {
                // Any failure in opening or copying is only logged.
                Log.w("ASG", "Unable to save GIF", ex);
            }
            // MediaStore indexes what is inserted into it; a file written before Q needs a scan.
            if (publicFile != null) {
                MediaScannerConnection.scanFile(this, new String[]{publicFile.getAbsolutePath()}, new String[]{"image/gif"}, null);
            }
            showSaved(true);
        } else {
            // Hands the request to PermissionsActivity, with title and description strings looked
            // up by name; the answer returns through onActivityResult.
            Intent i = new Intent(this, PermissionsActivity.class);
            String packageName = getPackageName();
            Resources res = getResources();
            i.putExtra("title", res.getString(res.getIdentifier("erExternalStoragePermissionRequired", "string", packageName)));
            i.putExtra("description", res.getString(res.getIdentifier("erExternalStoragePermissionDetail", "string", packageName)));
            i.putExtra("permission", android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            startActivityForResult(i, REQUESTCODE_GIF_PERMISSIONS);
        }
    }

    @Override
    public void startShare() {
        // When the age gate is off, the share goes ahead with no checks.
        if (mAgeGate) {
            // Opens the dialog with this activity as listener and stops; the share starts again
            // from onAgeCheckComplete.
            if (AgeCheck.needsAgeCheck(this)) {
                AgeCheck.getAgeCheckDialog(this, this).show();
                return;
            }
            // With the global rule only the under-13 check applies; otherwise the country map
            // decides, so an age of 14 where the map gives 16 fails.
            if (mGlobal13Required ? AgeCheck.isUnder13(this) : !AgeCheck.isPermittedForAgeSet(this, mMinAgeForCountry)) {
                AgeCheck.getAgeCheckFailedDialog(this).show();
                return;
            }
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        shareIntent.setType("image/gif");
        // Passes a content URI from the FileProvider whose authority is the package name plus
        // .erprovider, so the receiving app can read the private file.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, packageName + ".erprovider", new File(mGifFilename)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // setFlags replaces all other flags and grants the chosen app read access to the URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        int message = getResources().getIdentifier("erShareImageUsing", "string", packageName);
        startActivity(Intent.createChooser(shareIntent, getString(message)));
    }
}
