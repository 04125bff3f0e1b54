package com.talnelix;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.talnelix.Sharing.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnapshotShareActivityTest {

    private static SnapshotShareActivity start(Intent intent) {
        return Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSnapshotSavesItToTheGallerySharesItAndDeletesItOnBack() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.register();
        File snapshot = Sharing.capture("snap.jpg");
        SnapshotShareActivity activity = start(new Intent().putExtra("snapshotfilename", snapshot.getPath()));
        assertNotNull(((ImageView) ((RelativeLayout) view(activity, "erShareChildView")).getChildAt(0)).getDrawable());

        view(activity, "erSaveButton").performClick();
        Sharing.settle();
        assertEquals(View.VISIBLE, view(activity, "erSaved").getVisibility());
        assertEquals("Pictures", media.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(Files.readAllBytes(snapshot.toPath()), Files.readAllBytes(media.file(0).toPath()));

        view(activity, "erShareButton").performClick();
        Intent shared = Sharing.chosen(activity);
        assertEquals("image/jpeg", shared.getType());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        activity.getContentResolver().openInputStream(uri).close();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(snapshot.exists());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("didsave", false));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("didshare", false));
    }

    @Test
    public void theLeftButtonDeletesTheSnapshotAndReportsNothingDone() throws Exception {
        File snapshot = Sharing.capture("left.jpg");
        SnapshotShareActivity activity = start(new Intent().putExtra("snapshotfilename", snapshot.getPath()).putExtra("socialenabled", false));
        assertEquals(View.INVISIBLE, view(activity, "erShareButton").getVisibility());

        view(activity, "erLeftButton").performClick();
        assertTrue(activity.isFinishing());
        assertFalse(snapshot.exists());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("didsave", true));
    }
}
