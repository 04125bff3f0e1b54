/*
 * Tests SharingManager on a fragment attached to a Robolectric activity. The manager overrides
 * savingComplete to record each token it reports. Sharing.settle runs the background thread and
 * then the main looper so that a copy and its media scan finish before the checks. One test saves
 * an image and a video, shares, and then turns on the age gate. The other saves a file that
 * doesn't exist and expects no scan and no reported token.
 */
package com.talnelix;

import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {

    /**
     * Tokens in the order savingComplete reported them.
     */
    private final List<Integer> tokens = new ArrayList<>();
    private FragmentActivity activity;

    /** A manager for a fragment on screen; what it reports to the engine lands in tokens. */
    private SharingManager manager() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment before the manager is built on it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "engine").commitNow();
        return new SharingManager(fragment, 3) {
            @Override
            public void savingComplete(int token) {
                tokens.add(token);
            }
        };
    }

    @Test
    public void savesImagesToPicturesAndVideosToMoviesAndSharesBehindTheAgeGate() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.register();
        SharingManager manager = manager();
        File capture = Sharing.capture("shot.jpg");

        manager.save(capture.getPath(), "image/jpeg", 7);
        Sharing.settle();
        // The public Pictures folder is expected to hold just this one copy, so index 0 is the new
        // file.
        File saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
        assertTrue(saved.getName().matches("Acme-Snapshot-.*\\.jpg"));
        assertArrayEquals(Files.readAllBytes(capture.toPath()), Files.readAllBytes(saved.toPath()));
        // The copy's absolute path must have been sent to the provider's scan call.
        assertTrue(media.scanned.contains(saved.getAbsolutePath()));

        manager.share("Subject", "Message", true, false, null, "image/jpeg", capture.getPath(), 8);
        Intent shared = Sharing.chosen(activity);
        assertEquals("Subject", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // Token 7 comes from the save and token 8 from the share, in that order.
        assertEquals(Arrays.asList(7, 8), tokens);

        // This video save is checked without settling, and its token -1 adds nothing to tokens.
        manager.save(Sharing.capture("clip.mp4").getPath(), "video/mp4", -1);
        assertTrue(Sharing.saved(Environment.DIRECTORY_MOVIES)[0].matches("Acme-Video-.*\\.mp4"));
        assertEquals(Arrays.asList(7, 8), tokens);

        // With the gate on, sharing shows a dialog instead of the chooser and reports no token.
        manager.setAgeGate(true);
        manager.share("Subject", "Message", true, false, null, "image/jpeg", capture.getPath(), 9);
        Sharing.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(7, 8), tokens);
    }

    @Test
    public void aCopyThatFailsIsNeitherScannedNorReportedSaved() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.register();
        // The source file is never created, so the copy fails.
        manager().save(new File(activity.getFilesDir(), "gone.jpg").getPath(), "image/jpeg", 7);
        Sharing.settle();
        assertTrue(media.scanned.isEmpty());
        assertTrue(tokens.isEmpty());
    }
}
