/*
 * Saves or shares a media file for a Fragment and reports back with the caller's token through the
 * native savingComplete. share stores the text, attachment and age rules; startShare then applies
 * the optional age gate before doShare opens a share chooser. save clears the public name, and
 * startSave copies the attachment into the public Movies or Pictures folder and asks the media
 * scanner to index it. Before Android Q, if write permission is missing, startSave launches
 * PermissionsActivity instead, and onActivityFinish runs startSave again. The age-check dialog
 * calls onAgeCheckComplete, which runs startShare again.
 */
package com.talnelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SharingManager implements MediaScannerConnection.MediaScannerConnectionClient, AgeCheck.CheckCompleteListener {
    private Fragment mFragment = null;
    /**
     * Passed to startActivityForResult for the permission screen, so the host can tell that result
     * apart.
     */
    private int mRequestCode = 1;
    private MediaScannerConnection mScanner = null;
    private String mSubject = "";
    private String mMessage = "";
    private String mAttachmentMimeType = "";
    private String mAttachmentFilename = "";
    private String mPublicAttachmentFilename = null;
    private boolean mSocialEnabled = true;
    private boolean mGlobal13Required = false;
    /**
     * -1 means no token, and startSave then skips the savingComplete report.
     */
    private int mCurrentToken = -1;
    private HashMap<String, Integer> mMinAgeForCountry = new HashMap<String, Integer>();
    private boolean mAgeGate = false;

    public SharingManager(Fragment fragment, int requestCode) {
        super();
        mRequestCode = requestCode;
        mFragment = fragment;
    }

    private void doShare() {
        Context context = mFragment.getActivity();
        String packageName = context.getPackageName();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // The authority is the package name plus .erprovider, so the app's FileProvider must use
        // that authority and cover the attachment's folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context,
                packageName + ".erprovider",
                new File(mAttachmentFilename));

        shareIntent.setType(mAttachmentMimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // setFlags replaces any other flags; the read grant lets the chosen app open the content
        // URI.
        shareIntent.setFlags(shareIntent.FLAG_GRANT_READ_URI_PERMISSION);
        Resources res = context.getResources();
        int message = res.getIdentifier("erShareImageUsing", "string", packageName);
        mFragment.startActivity(Intent.createChooser(shareIntent, context.getString(message)));

        // Completion is reported as soon as the chooser is launched, not when the user finishes
        // sharing.
        savingComplete(mCurrentToken);
    }

    private void startSave() {
        Context context = mFragment.getActivity();

        // From Android Q on, the permission is not checked; before Q, the copy runs only if
        // WRITE_EXTERNAL_STORAGE is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File des = null;
            // Copies at most once per save() call unless the copy fails. save() resets the name,
            // so a retry after the permission screen reuses it and skips the copy.
            if (mPublicAttachmentFilename == null) {
                // Day, month, two-digit year, time and milliseconds; the milliseconds keep two
                // saves made within the same second from getting the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
                Date d = new Date();
                // Only video/mp4, in any letter case, goes to Movies with an .mp4 name; every
                // other type goes to Pictures as .jpg.
                if (mAttachmentMimeType.equalsIgnoreCase("video/mp4")) {
                    des = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    String filename = des.getAbsoluteFile() + "/Acme-Video-" + sdf.format(d) + ".mp4";
                    mPublicAttachmentFilename = filename;
                } else {
                    des = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    String filename = des.getAbsoluteFile() + "/Acme-Snapshot-" + sdf.format(d) + ".jpg";
                    mPublicAttachmentFilename = filename;
                }

                // Creates the target folder if it is missing; the return value is ignored, and a
                // failure shows up as an exception when the output is opened.
                des.mkdirs();

                try {
                    InputStream in = new FileInputStream(mAttachmentFilename);
                    try {
                        OutputStream out = new FileOutputStream(mPublicAttachmentFilename);
                        try {
                            byte[] buf = new byte[2048];
                            int len;
                            // read returns -1 at the end of the stream, which ends the loop; each
                            // chunk of up to 2048 bytes is written as it is read.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception ex) {
                    // A failed copy is neither scanned nor reported complete
                    mPublicAttachmentFilename = null;
                    return;
                }
            }

            // One connection is created on first use and kept for later saves. connect returns
            // before the service is bound, so on the first save isConnected is still false and the
            // scan comes from onMediaScannerConnected instead.
            if (mScanner == null) {
                mScanner = new MediaScannerConnection(context, this);
                mScanner.connect();
            }

            if (mScanner.isConnected()) {
                mScanner.scanFile(mPublicAttachmentFilename, null);
            }

            // Completion is reported once the scan has been requested, without waiting for
            // onScanCompleted, which does nothing here.
            if (mCurrentToken != -1) {
                savingComplete(mCurrentToken);
            }
        } else {
            // PermissionsActivity receives the title, the description text and the permission to
            // request as extras.
            Intent i = new Intent(context, PermissionsActivity.class);
            String packageName = context.getPackageName();
            Resources res = context.getResources();
            int titleId = res.getIdentifier("erExternalStoragePermissionRequired", "string", packageName);
            int detailId = res.getIdentifier("erExternalStoragePermissionDetail", "string", packageName);
            i.putExtra("title", res.getString(titleId));
            i.putExtra("description", res.getString(detailId));
            i.putExtra("permission", android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            mFragment.startActivityForResult(i, mRequestCode);
        }
    }

    /**
     * Implemented in native code; receives the token given to save or share.
     */
    public native void savingComplete(int token);

    private void startShare() {
        FragmentActivity activity = mFragment.getActivity();
        if (mAgeGate) {
            // Dialogs are posted with runOnUiThread, so startShare can run on any thread; each
            // blocked path returns without sharing and without reporting completion.
            if (AgeCheck.needsAgeCheck(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog gets this manager as its listener; onAgeCheckComplete then
                        // enters startShare again and repeats these checks.
                        AgeCheck.getAgeCheckDialog(activity, SharingManager.this).show();
                    }
                });
                return;
            } else {
                // A global 13 requirement takes precedence; the per-country map is consulted only
                // when it is false.
                if (mGlobal13Required) {
                    if (AgeCheck.isUnder13(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AgeCheck.getAgeCheckFailedDialog(activity).show();
                            }
                        });
                        return;
                    }
                } else if (!AgeCheck.isPermittedForAgeSet(activity, mMinAgeForCountry)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AgeCheck.getAgeCheckFailedDialog(activity).show();
                        }
                    });
                    return;
                }
            }
        }
        doShare();
    }

    public void onActivityFinish() {
        // Runs startSave again, which checks the permission once more and reopens the permission
        // screen if it is still missing.
        startSave();
    }

    public void onAgeCheckComplete() {
        startShare();
    }

    public void onMediaScannerConnected() {
        try {
            // Exceptions from the scan request are discarded, so a failed scan never reaches the
            // caller.
            mScanner.scanFile(mPublicAttachmentFilename, null);
        } catch (Exception ex) {
        }
    }

    public void onScanCompleted(String path, Uri uri) {
    }

    public void save(String aAttachmentFilename, String aAttachmentMimeType, int aToken) {
        mAttachmentFilename = aAttachmentFilename;
        mAttachmentMimeType = aAttachmentMimeType;
        // Clearing the public name makes startSave copy the file again for this save.
        mPublicAttachmentFilename = null;
        mCurrentToken = aToken;

        startSave();
    }

    public void setAgeGate(boolean ageGate) {
        mAgeGate = ageGate;
    }

    public void share(String aSubject, String aMessage, boolean aSocialEnabled, boolean aGlobal13Required, HashMap<String, Integer> aMinAgeForCountry, String aAttachmentMimeType, String aAttachmentFilename, int aToken) {
        mSubject = aSubject;
        mMessage = aMessage;
        mAttachmentMimeType = aAttachmentMimeType;
        mAttachmentFilename = aAttachmentFilename;
        mSocialEnabled = aSocialEnabled;
        mGlobal13Required = aGlobal13Required;
        mCurrentToken = aToken;

        // A null map becomes an empty one; a non-null map is stored by reference, so later changes
        // the caller makes to it are seen here.
        if (aMinAgeForCountry == null) {
            mMinAgeForCountry = new HashMap<String, Integer>();
        } else {
            mMinAgeForCountry = aMinAgeForCountry;
        }

        startShare();
    }
}
