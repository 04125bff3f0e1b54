/*
 * Drives SnapshotShareActivity under Robolectric through its save, share and discard paths. Each
 * screen starts with the snapshot path in the "snapshotfilename" extra. The tests check the
 * preview, what lands in the media store or the public Pictures folder, the share intent fired,
 * and the "didsave" and "didshare" extras left when the screen finishes. Back and the left button
 * both delete the snapshot file, so each test captures a fresh one first.
 */
package com.talnelix;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.talnelix.Sharing.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnapshotShareActivityTest {

    /**
     * setup() runs create, start and resume, so the views exist and the intent has been read
     * before any click.
     */
    private static SnapshotShareActivity start(Intent intent) {
        return Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSnapshotSavesItToTheGallerySharesItAndDeletesItOnBack() throws Exception {
        // The registered provider records inserted rows, opened descriptors and scanned paths, and
        // the assertions below read them back.
        MediaStoreProvider media = MediaStoreProvider.register();
        File snapshot = Sharing.capture("snap.jpg");
        SnapshotShareActivity activity = start(new Intent().putExtra("snapshotfilename", snapshot.getPath()));
        // The preview is the first child of the share container, and a non-null drawable means the
        // snapshot was loaded into it.
        assertNotNull(((ImageView) ((RelativeLayout) view(activity, "erShareChildView")).getChildAt(0)).getDrawable());

        view(activity, "erSaveButton").performClick();
        // Saving finishes asynchronously, so pending work is settled before the saved marker is
        // checked.
        Sharing.settle();
        assertEquals(View.VISIBLE, view(activity, "erSaved").getVisibility());
        assertEquals("Pictures", media.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", media.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The gallery copy must match the snapshot byte for byte, and the descriptor it was
        // written through must be closed afterwards.
        assertArrayEquals(Files.readAllBytes(snapshot.toPath()), Files.readAllBytes(media.file(0).toPath()));
        assertFalse(media.opened.get(0).getFileDescriptor().valid());

        view(activity, "erShareButton").performClick();
        Intent shared = Sharing.chosen(activity);
        assertEquals("image/jpeg", shared.getType());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the shared URI proves it resolves through the content resolver, and close()
        // releases the stream at once.
        activity.getContentResolver().openInputStream(uri).close();

        // Back finishes the screen, deletes the snapshot and reports both the save and the share
        // that happened above.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(snapshot.exists());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("didsave", false));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("didshare", false));
    }

    @Test
    public void beforeAndroid10ItScansTheCopyInPicturesAndAFailedCopyIsNotShownSaved() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 to take the pre-Android 10 path, which writes into the public
        // Pictures folder and has the copy scanned. The finally block restores the real value so
        // the rest of the test and later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            File snapshot = Sharing.capture("old.jpg");
            view(start(new Intent().putExtra("snapshotfilename", snapshot.getPath())), "erSaveButton").performClick();
            Sharing.settle();
            // The copy is taken as the first file listed in the public Pictures folder.
            File saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
            assertArrayEquals(Files.readAllBytes(snapshot.toPath()), Files.readAllBytes(saved.toPath()));
            assertEquals(Arrays.asList(saved.getAbsolutePath()), media.scanned);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // A path that was never written makes the copy fail, so the screen must keep its save
        // button and not show the saved marker.
        File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.jpg");
        SnapshotShareActivity missing = start(new Intent().putExtra("snapshotfilename", gone.getPath()));
        view(missing, "erSaveButton").performClick();
        Sharing.settle();
        assertEquals(View.GONE, view(missing, "erSaved").getVisibility());
        assertEquals(View.VISIBLE, view(missing, "erSaveButton").getVisibility());
    }

    @Test
    public void theLeftButtonDeletesTheSnapshotAndReportsNothingDone() throws Exception {
        File snapshot = Sharing.capture("left.jpg");
        // With "socialenabled" false, the share button is hidden but still takes its layout space
        // (INVISIBLE, not GONE).
        SnapshotShareActivity activity = start(new Intent().putExtra("snapshotfilename", snapshot.getPath()).putExtra("socialenabled", false));
        assertEquals(View.INVISIBLE, view(activity, "erShareButton").getVisibility());

        view(activity, "erLeftButton").performClick();
        assertTrue(activity.isFinishing());
        assertFalse(snapshot.exists());
        // A default of true would make the check fail if the extra were missing, so it proves
        // "didsave" is set to false explicitly.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("didsave", true));
    }
}
