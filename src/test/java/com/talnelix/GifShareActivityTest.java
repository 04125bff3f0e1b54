/*
 * Opens GifShareActivity under Robolectric with a captured file passed as "gifdata", then clicks
 * save and share. It checks that the fake media provider received an image/gif row holding the
 * file's exact bytes. It also checks that the chooser offered a gif-typed stream whose URI ends in
 * the file name.
 */
package com.talnelix;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.talnelix.Sharing.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GifShareActivityTest {

    @Test
    public void savesTheGifToTheGalleryAndSharesItAsAGif() throws Exception {
        // The provider is registered before the activity is built so that the save reaches it.
        MediaStoreProvider media = MediaStoreProvider.register();
        File gif = Sharing.capture("anim.gif");
        GifShareActivity activity = Robolectric.buildActivity(GifShareActivity.class, new Intent().putExtra("gifdata", gif.getPath())).setup().get();

        view(activity, "erSaveButton").performClick();
        assertEquals(View.VISIBLE, view(activity, "erSaved").getVisibility());
        assertEquals("image/gif", media.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The bytes are compared, not decoded, so the test only requires that the save copies the
        // file unchanged.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(media.file(0).toPath()));

        view(activity, "erShareButton").performClick();
        Intent shared = Sharing.chosen(activity);
        assertEquals("image/gif", shared.getType());
        assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/anim.gif"));
    }
}
