/*
 * Runs the SaveToDevice screen under Robolectric against a MockWebServer and follows each outcome
 * to the dialog it ends in. The download runs on another thread and posts back to the main looper,
 * so awaitDialog idles that looper and polls for a new showing dialog with the expected title.
 * clickClosesScreen then presses one of its buttons and requires the screen to finish. Gallery
 * saves go to MediaStoreProvider or its failing subclass FullMedia. Downloads that aren't added to
 * the gallery, and failed ones, leave files in the public Documents folder, whose names the last
 * test checks.
 */
package com.talnelix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap compress and decode produce real image data, which the JPEG
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveToDeviceTest {

    /** A MediaStore whose volume can't be written. */
    public static class FullMedia extends MediaStoreProvider {
        /**
         * Every open fails, so a save gets its row inserted but can never write the file.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("no space left");
        }
    }

    private final MockWebServer server = new MockWebServer();
    private SaveToDevice activity;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private SaveToDevice start(String url) {
        // Each start replaces the activity field, so string and clickClosesScreen always act on
        // the newest screen.
        activity = Robolectric.buildActivity(SaveToDevice.class, new Intent().putExtra(SaveToDevice.EXTRA_URL, url)).setup().get();
        return activity;
    }

    private String string(String name) {
        // Resolves a string resource by its name at runtime.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /** Waits for the next dialog, running the main looper as the download thread posts to it. */
    private AlertDialog awaitDialog(AlertDialog previous, String title) throws InterruptedException {
        // 400 rounds with a 25 ms sleep give the download thread about ten seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Skipping previous keeps a dialog from an earlier step, which may still be the latest
            // one, from being taken for the new one.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                assertEquals(string(title), shadowOf(dialog).getTitle().toString());
                return dialog;
            }
            Thread.sleep(25);
        }
        fail("no dialog " + title);
        return null;
    }

    private void clickClosesScreen(AlertDialog dialog, int button) {
        // Checked first so that the finishing seen afterwards must come from the button.
        assertFalse(activity.isFinishing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    @Test
    public void downloadsAnImageIntoTheGalleryAsJpegAndSaysSo() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.register();
        // An 8 by 6 solid red bitmap, sent as PNG so the saved file shows whether it was
        // re-encoded.
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        start(server.url("/photo.png").toString());
        AlertDialog saved = awaitDialog(null, "erMediaSaved");
        assertEquals(string("erPhotoInGallery"), shadowOf(saved).getMessage().toString());
        ProgressBar progress = activity.findViewById(activity.getResources().getIdentifier("erSaveProgress", "id", activity.getPackageName()));
        assertEquals(100, progress.getProgress());

        assertEquals(1, media.rows.size());
        assertEquals("images", media.collections.get(0).getPathSegments().get(1));
        assertEquals(Environment.DIRECTORY_PICTURES, media.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        byte[] written = Files.readAllBytes(media.file(0).toPath());
        // 0xff 0xd8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG.
        assertEquals((byte) 0xff, written[0]);
        assertEquals((byte) 0xd8, written[1]);
        Bitmap back = BitmapFactory.decodeByteArray(written, 0, written.length);
        assertEquals(8, back.getWidth());
        // OR-ing with 0x0f0f0f hides the low four bits of each channel to allow for JPEG rounding.
        // For example, a decoded 0xfffe0203 becomes the expected 0xffff0f0f.
        assertEquals(0xffff0f0f, back.getPixel(4, 3) | 0x0f0f0f);
        clickClosesScreen(saved, AlertDialog.BUTTON_NEGATIVE);

        // A link with no known extension has no guessed type and goes the image way too.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        start(server.url("/image?id=3").toString());
        // saved is passed as previous because the first screen's dialog can still be the latest.
        clickClosesScreen(awaitDialog(saved, "erMediaSaved"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("images", media.collections.get(1).getPathSegments().get(1));

        // A file that is no image is not added.
        server.enqueue(new MockResponse().setBody("%PDF-1.4"));
        start(server.url("/doc.pdf").toString());
        clickClosesScreen(awaitDialog(null, "erUnsupportedFile"), AlertDialog.BUTTON_NEGATIVE);
        // The PDF adds no row, so the count stays at the two images.
        assertEquals(2, media.rows.size());
    }

    @Test
    public void savesAVideoIntoMoviesAndAFailedWriteIsAScanError() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.register();
        server.enqueue(new MockResponse().setBody("mp4 bytes"));
        start(server.url("/clip.mp4").toString());
        AlertDialog saved = awaitDialog(null, "erMediaSaved");
        ContentValues row = media.rows.get(0);
        assertEquals("video", media.collections.get(0).getPathSegments().get(1));
        // Videos go under Movies in a named subfolder, with the trailing slash.
        assertEquals("Movies/Zappar/", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        // IS_PENDING is back to 0, which the provider can only see through update merging into the
        // inserted row.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals("mp4 bytes", new String(Files.readAllBytes(media.file(0).toPath())));
        clickClosesScreen(saved, AlertDialog.BUTTON_NEGATIVE);

        // Registering FullMedia under the same authority makes later media writes from this test
        // reach it instead.
        Robolectric.setupContentProvider(FullMedia.class, MediaStore.AUTHORITY);
        server.enqueue(new MockResponse().setBody("mp4 bytes"));
        start(server.url("/clip.mp4").toString());
        AlertDialog failed = awaitDialog(saved, "erUnsupportedFile");
        // After another idle the failure dialog must still be the latest, so no second dialog
        // follows it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed, ShadowAlertDialog.getLatestAlertDialog());
        clickClosesScreen(failed, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void invalidLinkEndsInAClosingDialog() throws Exception {
        start("not a url");
        AlertDialog invalid = awaitDialog(null, "erInvalidURL");
        assertEquals(string("erValueNotURL"), shadowOf(invalid).getMessage().toString());
        clickClosesScreen(invalid, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void failedDownloadRetriesUnderANewNameAndCancelCloses() throws Exception {
        // Two failures are queued, one for the first attempt and one for the retry.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        start(server.url("/photo.jpg").toString());
        AlertDialog first = awaitDialog(null, "erUnableToDownload");
        assertEquals(string("erPleaseCheckWifi"), shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog second = awaitDialog(first, "erUnableToDownload");
        assertEquals(2, server.getRequestCount());
        // Each attempt leaves its own file under a fresh name, so two remain in Documents.
        assertEquals(2, documents().list().length);
        clickClosesScreen(second, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void belowAndroid10ItAsksForStorageAndARefusalOrAFileErrorEndsInAClosingDialog() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // 28 is Android 9, below the level where saving needs no storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            start(server.url("/photo.jpg").toString());
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
            activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
            AlertDialog refused = awaitDialog(null, "erUnableToDownload");
            assertEquals(string("erDevicePermissionsFail"), shadowOf(refused).getMessage().toString());
            clickClosesScreen(refused, AlertDialog.BUTTON_POSITIVE);

            // granted, it writes into external storage, here not mounted
            ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "unmounted").toPath());
            start(server.url("/photo.jpg").toString());
            activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            AlertDialog fileError = awaitDialog(refused, "erUnableToSave");
            assertEquals(string("erFreeSpaceRequest"), shadowOf(fileError).getMessage().toString());
            clickClosesScreen(fileError, AlertDialog.BUTTON_NEGATIVE);
            // Neither the refusal nor the file error sent a request, so the file must open before
            // the download starts.
            assertEquals(0, server.getRequestCount());
        } finally {
            // Restored in finally so that a failed assertion doesn't leave later tests on the fake
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void startDownloadTakesTheFirstKnownExtensionInTheLinkAndSavesIntoDocuments() throws Exception {
        // Each pair is a link path and the extension the test expects. "/a.JPG?b.png" expects
        // ".jpg", so letter case is folded. "/a.gif?b.png" expects ".png", while "/a.gif" alone
        // expects ".gif". "/a.webp" expects ".mp4".
        String[][] cases = {{"/a.JPG?b.png", ".jpg"}, {"/a.jpeg", ".jpeg"}, {"/a.gif?b.png", ".png"},
                {"/a.pdf", ".pdf"}, {"/a.gif", ".gif"}, {"/a.m4v", ".m4v"}, {"/a.webp", ".mp4"}};
        AlertDialog dialog = null;
        for (String[] c : cases) {
            server.enqueue(new MockResponse().setResponseCode(404));
            start(server.url(c[0]).toString());
            dialog = awaitDialog(dialog, "erUnableToDownload");
            File[] saved = documents().listFiles();
            assertEquals(1, saved.length);
            // The name is a prefix, then 6, 6 and 3 digits, then the extension. The extension is
            // quoted so its dot matches only a literal dot.
            assertTrue(c[0], saved[0].getName().matches("Zappar-Saved-\\d{6}-\\d{6}-\\d{3}" + Pattern.quote(c[1])));
            // Deleted so the next case again finds exactly one file.
            assertTrue(saved[0].delete());
        }
    }
}
