package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.android.internal.os.BackgroundThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the sharing tests share. */
class Sharing {

    /** A small JPEG under files/er_snapshots. The files dir moves with each test, so FileProvider's cached roots go. */
    static File capture(String name) throws IOException {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "er_snapshots/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String name) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** Lets the media scanner's background work and what it posts to the main thread run. */
    static void settle() {
        shadowOf(BackgroundThread.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent offered through the chooser that the activity started last. */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The files in a public folder such as Pictures. */
    static String[] saved(String folder) {
        String[] names = Environment.getExternalStoragePublicDirectory(folder).list();
        return names == null ? new String[0] : names;
    }
}
