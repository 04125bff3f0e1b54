/*
 * Downloads one media file named by a URL in the launching intent and saves it to the device's
 * shared storage, showing progress and then a result dialog. onCreate resolves the layout, views
 * and strings by name and parses the URL. startDownload then picks a file extension and target
 * path, asks for storage permission below Android Q, and starts a FileDownloader. When the
 * download finishes, its outcome is handled on the UI thread. On Q and later the file is written
 * into MediaStore, as a JPEG image or an MP4 video; below Q a MediaScannerConnection scans it
 * where it lies. Outcomes are reported in modal dialogs whose buttons finish the activity or retry
 * from startDownload.
 */
package com.talnelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own permission-result, download-listener and media-scanner callback, so the fields
 * below are shared between those callbacks and the UI code that starts them.
 */
public class SaveToDevice extends Activity implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, FileDownloaderListener, MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Intent extra key whose string value onCreate parses into mUrl.
     */
    public static final String EXTRA_URL = "url";

    /**
     * Set once in onCreate; startDownload reads it for the MIME guess, the extension and the
     * downloader source.
     */
    private URL mUrl = null;
    private TextView mLabel;
    private ProgressBar mProgressView;

    /**
     * Replaced on each doFileDownload call, including retries, so the completion handler reads the
     * status of whichever downloader was created last.
     */
    private FileDownloader mDownloader = null;
    /**
     * Created only below Android Q in onDownloadComplete; onMediaScannerConnected and
     * onScanCompleted use it afterwards.
     */
    private MediaScannerConnection mScanner = null;

    /**
     * Holds this activity so the anonymous Runnable in onDownloadComplete can pass it as the
     * Context.
     */
    private Activity mActivity;

    /**
     * Absolute path the download is written to: a storage directory path followed by
     * mShortFilename.
     */
    private String mFilename;
    /**
     * Starts with a slash so it can be appended directly to a directory path; it is also the
     * MediaStore display name for images.
     */
    private String mShortFilename;
    /**
     * Guessed from the URL text alone and null when the name has no known type; onDownloadComplete
     * then treats the file as an image.
     */
    private String mMimeType;

    /**
     * This and the ints below hold resource ids looked up by name in onCreate; getIdentifier
     * returns 0 for a name the package does not define.
     */
    private int mPhotoInGalleryString;

    private int mDownloadingLabelString;
    private int mOKString;
    private int mCancelString;
    private int mRetryString;

    private int mUnableToSaveString;
    private int mPleaseCheckWifiString;
    private int mUnableToDownloadString;
    private int mInvalidURLString;
    private int mValueNotURLString;
    private int mUnsupportedFileString;
    private int mFileNotSupportedString;
    private int mFreeSpaceRequestString;
    private int mDevicePermissionsFailString;
    private int mMediaSavedString;
    private int mSaving;
    private int mLabelId;
    private int mProgressId;


    /**
     * Creates the downloader with this activity as listener and a completion Runnable. The result
     * is posted to the UI thread because the handlers change views and show dialogs.
     */
    private void doFileDownload() {
        mDownloader = new FileDownloader(mUrl.toString(), mFilename, this, new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // status 3 means the download finished successfully
                        if (mDownloader.getStatus() == 3)
                            onDownloadComplete();
                        else {
                            // A failed download is split two ways: a file-side failure gets the
                            // free-space dialog with no retry, and any other failure gets the
                            // retry dialog.
                            if (mDownloader.isFileError())
                                onFileError();
                            else
                                onError();
                        }
                    }
                });

            }

        });
    }

    /**
     * Decodes the downloaded file and re-encodes it as JPEG at quality 95 under mShortFilename,
     * whatever the source format was. If the file cannot be opened, the retry dialog is shown; if
     * it is no image, the unsupported-file dialog.
     */
    public void addImageToGallery(String filePath, Context context) {
        FileInputStream fis;
        try {
            File f = new File(filePath);
            fis = new FileInputStream(f);
        } catch (IOException e) {
            Log.e("SaveToDevice", "IOException : " + filePath);
            onError();
            return;
        }

        // The stream is closed after decoding whether or not decoding worked; a failure to close
        // is ignored because the bitmap is already in memory.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {
        }
        // A file that is no image, such as a PDF, decodes to null.
        if (bitmap == null) {
            onScanError();
            return;
        }
        // The source is re-encoded as JPEG whatever its extension. A null Uri means every
        // candidate volume failed in saveBitmap.
        Uri uri = this.saveBitmap(context, bitmap, Bitmap.CompressFormat.JPEG, "image/jpeg", mShortFilename);
        if (uri != null) {
            onSuccess();
        } else {
            onError();
        }

    }


    /**
     * Inserts a new MP4 entry into the MediaStore video collection, named video_ plus the current
     * epoch millis, and copies the downloaded bytes into it through a write-mode file descriptor.
     * onDownloadComplete calls it only on Q and later.
     */
    public void addVideoToGallery(String filePath, Context context) {
        ContentResolver resolver = getContentResolver();
        Uri collection;
        String filename = "video_" + System.currentTimeMillis() + ".mp4";
        Uri source = Uri.fromFile(new File(filePath));
        ContentValues contentValues = new ContentValues();
        Uri videoUri;

        // IS_PENDING 1 keeps the new entry hidden from other apps until it is set back to 0 after
        // the copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the location is given as a relative path on the primary external
            // volume, and the system chooses the actual file path.
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Log.d("SaveToDevice", "adding video " + filename + " to gallery");
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Zappar/");
            contentValues.put(MediaStore.Video.Media.TITLE, filename);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            videoUri = resolver.insert(collection, contentValues);

        } else {
            // Below Q the file path is set directly through the DATA column, under Movies/Zappar
            // in the external storage root.
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_MOVIES + "/Zappar";
            File file = new File(dir, filename);
            contentValues.put(MediaStore.Video.Media.TITLE, filename);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        try {
            // Any exception while opening or copying ends in the unsupported-file dialog and
            // returns before the pending flag is cleared.
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(videoUri, "w");
            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            // The source is read from the public Documents directory by mShortFilename; on Q and
            // later this is the same path startDownload stored in mFilename.
            File videoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"");
            File videoFile = new File(videoFolder,mShortFilename);
            Log.d("SaveToDevice","storageDir : " + (videoFolder.getName()));
            // Logs the size in whole kilobytes: a 2,500,000-byte file logs 2441.
            Log.d("SaveToDevice","videoFile : " +videoFile.getName() +"size : "+Integer.parseInt(String.valueOf(videoFile.length()/1024)));
            FileInputStream inputStream = new FileInputStream(videoFile);
            // Copies in 8 KB chunks until read reports end of stream.
            byte[] buf = new byte[8192];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            inputStream.close();
            pfd.close();
        } catch (Exception e) {
            Log.e("SaveToDevice Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            onScanError();
            return;
        }

        // Clearing IS_PENDING publishes the finished video; only this Q branch shows the success
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            getContentResolver().update(videoUri, contentValues, null, null);
            onSuccess();
        }
    }

    /**
     * Returns true when writing may start now. When it returns false, a permission request with
     * code 1 is in flight, and the download resumes from onRequestPermissionsResult rather than
     * from the caller.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.v("Permissions", "Permission is granted");
                    return true;
                } else {
                    Log.v("Permissions", "Permission is revoked");
                    androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }
            } else { //permission is automatically granted on sdk<23 upon installation
                Log.v("Permissions", "Permission is granted");
                return true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mActivity = this;

        String packageName = getPackageName();
        Resources r = getResources();

        // Views and strings are resolved by name through getIdentifier, so the host package must
        // define the layout, ids and strings under exactly these names.
        setContentView(r.getIdentifier("ersavetodevice", "layout", packageName));

        mProgressId = r.getIdentifier("erSaveProgress", "id", packageName);
        mLabelId = r.getIdentifier("erSaveLabel", "id", packageName);

        mPhotoInGalleryString = r.getIdentifier("erPhotoInGallery", "string", packageName);
        mDownloadingLabelString = r.getIdentifier("erDownloadingLabel", "string", packageName);
        mOKString = r.getIdentifier("erOK", "string", packageName);
        mCancelString = r.getIdentifier("erCancel", "string", packageName);
        mRetryString = r.getIdentifier("erRetry", "string", packageName);

        mUnableToSaveString = r.getIdentifier("erUnableToSave", "string", packageName);
        mPleaseCheckWifiString = r.getIdentifier("erPleaseCheckWifi", "string", packageName);
        mUnableToDownloadString = r.getIdentifier("erUnableToDownload", "string", packageName);
        mInvalidURLString = r.getIdentifier("erInvalidURL", "string", packageName);
        mValueNotURLString = r.getIdentifier("erValueNotURL", "string", packageName);
        mUnsupportedFileString = r.getIdentifier("erUnsupportedFile", "string", packageName);
        mFileNotSupportedString = r.getIdentifier("erFileNotSupported", "string", packageName);
        mFreeSpaceRequestString = r.getIdentifier("erFreeSpaceRequest", "string", packageName);
        mDevicePermissionsFailString = r.getIdentifier("erDevicePermissionsFail", "string", packageName);
        mMediaSavedString = r.getIdentifier("erMediaSaved", "string", packageName);
        mSaving = r.getIdentifier("erSaving", "string", packageName);

        // Must run after setContentView, since findViewById searches only the layout set there.
        mProgressView = (ProgressBar) findViewById(mProgressId);
        mLabel = (TextView) findViewById(mLabelId);

        // A missing intent closes the activity without a dialog; a URL that does not parse shows
        // the invalid-URL dialog and skips the download.
        Intent intent = getIntent();
        if (intent != null) {
            try {
                mUrl = new URL(intent.getStringExtra(EXTRA_URL));
            } catch (MalformedURLException e) {
                onInvalidUrl();
                return;
            }

            startDownload();
        } else
            this.finish();

    }

    /**
     * Reached from the downloader's completion handler, which already runs on the UI thread, so
     * the label can be set directly.
     */
    public void onDownloadComplete() {

        mLabel.setText(getString(mSaving));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a guessed type of video/mp4, in any letter case, takes the video path;
                    // every other type, including a null guess, takes the image path.
                    if ("video/mp4".equalsIgnoreCase(mMimeType)) {
                        Log.d("SaveToDevice", "download video is :" + mFilename);
                        addVideoToGallery(mFilename, mActivity);
                    } else {
                        addImageToGallery(mFilename, mActivity);
                    }

                }
            });
        } else {
            // Below Q the file already sits at its public path and is only scanned. The connection
            // calls onMediaScannerConnected once bound, and the result comes back in
            // onScanCompleted.
            mScanner = new MediaScannerConnection(this, this);
            mScanner.connect();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans the downloaded file at its full path; the scan result arrives in onScanCompleted.
        mScanner.scanFile(mFilename, mMimeType);
    }

    /**
     * Builds the image collection Uris that saveBitmap tries in order. Each external volume name
     * not yet listed is inserted at the front, so extra volumes A then B give the order B, A,
     * external_primary, external. getExternalVolumeNames needs API 29, and this is reached only
     * from the Q branch.
     */
    private List<Uri> getContentUris(Context context) {
        List<String> volumes = new ArrayList<>();
        volumes.add(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        volumes.add(MediaStore.VOLUME_EXTERNAL);

        for (String volume : MediaStore.getExternalVolumeNames(context)) {
            if (!volumes.contains(volume)) {
                volumes.add(0, volume);
            }
        }

        List<Uri> uris = new ArrayList<>();

        for (String volume : volumes) {
            uris.add(
                    MediaStore.Images.Media.getContentUri(volume)
            );
        }

        return uris;
    }

    /**
     * Called from onCreate and from the retry button, so each attempt gets a fresh timestamped
     * file name and a new downloader.
     */
    private void startDownload() {
        mLabel.setText(getString(mDownloadingLabelString));
        mProgressView.setProgress(10);

        mMimeType = URLConnection.guessContentTypeFromName(mUrl.toString());

        // The first substring found anywhere in the lowercased URL wins, checked in this order,
        // and a URL matching none gets .mp4. A .jpeg URL does not contain .jpg, so it keeps .jpeg.
        String ext = ".jpg";
        String urlString = mUrl.toString().toLowerCase();
        if (urlString.contains(".jpg")) {
            ext = ".jpg";
        } else if (urlString.contains(".jpeg")) {
            ext = ".jpeg";
        } else if (urlString.contains(".png")) {
            ext = ".png";
        } else if (urlString.contains(".pdf")) {
            ext = ".pdf";
        } else if (urlString.contains(".gif")) {
            ext = ".gif";
        } else if (urlString.contains(".m4v")) {
            ext = ".m4v";
        } else {
            ext = ".mp4";
        }

        // The pattern is day, month, two-digit year, hour on a 12-hour clock with no AM/PM marker,
        // minutes, seconds and milliseconds.
        mShortFilename = "/Zappar-Saved-" + new SimpleDateFormat("ddMMyy-hhmmss-SSS").format(new Date()) + ext;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String envPath = Environment.DIRECTORY_PICTURES;
            if (ext.equals(".mp4") || ext.equals(".m4v")) {
                envPath = Environment.DIRECTORY_DOCUMENTS;
                Log.d("SaveToDevice", "envPath is " + envPath);
            }
            // On Q and later every download, image or video, is written under the public Documents
            // directory, where addVideoToGallery reads it back.
            mFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + mShortFilename;
            Log.d("SaveToDevice", "mFilename is " + mFilename);

        } else {
            // Below Q the file goes to the external storage root, where the media scanner later
            // finds it.
            mFilename = Environment.getExternalStorageDirectory().getAbsoluteFile() + mShortFilename;
        }

        // While permission is pending, onRequestPermissionsResult starts the download later.
        if (isStoragePermissionGranted()) {
            doFileDownload();
        }
    }


    @Override
    public void onDownloadStatusChange(int state, FileDownloader downloader) {

    }


    @Override
    public void onProgressUpdate(int progress, FileDownloader downloader) {
        // Forwards progress straight to the bar, which startDownload set to 10 before the download
        // began.
        mProgressView.setProgress(progress);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked; an empty results array counts as a denial and
        // shows the permission dialog.
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.v("Permissions", "Permission: " + permissions[0] + "was " + grantResults[0]);
            doFileDownload();
        } else {
            onNoPermission();
        }
    }


    public void onSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the OK button, which finishes the activity, is the
        // only way out.
        builder.setMessage(getString(mPhotoInGalleryString)).setCancelable(false).setTitle(getString(mMediaSavedString)
        ).setNegativeButton(getString(mOKString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //Saved OK - close this activity
                finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public void onError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mPleaseCheckWifiString)).setCancelable(false).setTitle(getString(mUnableToDownloadString)
        ).setPositiveButton(getString(mRetryString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startDownload();
                dialog.cancel();
            }
        }).setNegativeButton(getString(mCancelString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public void onFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Offers no retry; Cancel finishes the activity.
        builder.setMessage(getString(mFreeSpaceRequestString)).setCancelable(false).setTitle(getString(mUnableToSaveString)
        ).setNegativeButton(getString(mCancelString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public void onInvalidUrl() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mValueNotURLString)).setCancelable(false).setTitle(getString(mInvalidURLString)
        ).setNegativeButton(getString(mOKString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    public void onNoPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The Cancel label sits on the positive button, which finishes the activity.
        builder.setMessage(getString(mDevicePermissionsFailString)).setCancelable(false).setTitle(getString(mUnableToDownloadString)
        ).setPositiveButton(getString(mCancelString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public void onScanError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown for images that fail to decode, failed video copies and scans that return no Uri.
        builder.setMessage(getString(mFileNotSupportedString)).setCancelable(false).setTitle(getString(mUnsupportedFileString)
        ).setNegativeButton(getString(mOKString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A null uri means the scanner did not add the file. The connection is released before the
        // dialog is posted to the UI thread.
        final boolean greatSuccess = uri != null;
        mScanner.disconnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (greatSuccess)
                    onSuccess();
                else {
                    onScanError();
                }

            }
        });
    }

    /**
     * Tries each Uri from getContentUris in turn and returns the first entry that was both
     * inserted and fully written at compress quality 95. Returns null when every volume fails.
     * Images go under the Pictures relative path.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mimeType,
                          String displayName) {

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        final ContentResolver resolver = context.getContentResolver();

        for (Uri contentUri : getContentUris(context)) {
            Uri uri = null;
            try {
                uri = resolver.insert(contentUri, values);

                // insert and openOutputStream report failure by returning null; turning that into
                // IOException lets one catch handle every step.
                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                // try-with-resources closes the stream before the Uri is returned, so the bytes
                // are flushed to the entry first.
                try (OutputStream stream = resolver.openOutputStream(uri)) {
                    if (stream == null) {
                        throw new IOException("Failed to open output stream.");
                    }

                    if (!bitmap.compress(format, 95, stream)) {
                        throw new IOException("Failed to save bitmap.");
                    }
                }

                return uri;

            } catch (IOException io) {
                Log.w("SaveToDevice", "Failed to save in volume: " + contentUri);

                if (uri != null) {
                    // Don't leave an orphan entry in the MediaStore
                    resolver.delete(uri, null, null);
                }
            }
        }

        return null;
    }
}
