/*
 * Starts VideoDisplay with a clip URL in its BUNDLE_VIDEO_URL extra and drives playback through
 * the listeners the screen registered on its VideoView. The URL must reach the view and play at
 * once with the progress view shown. The prepared callback then hides the progress, and the
 * completion callback closes the screen.
 */
package com.talnelix;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDisplayTest {

    @Test
    public void playsTheUrlHidesProgressWhenPreparedAndClosesOnCompletion() {
        Intent intent = new Intent().putExtra(VideoDisplay.BUNDLE_VIDEO_URL, "http://127.0.0.1/clip.mp4");
        VideoDisplay activity = Robolectric.buildActivity(VideoDisplay.class, intent).setup().get();
        String pkg = activity.getPackageName();
        // Views are looked up by resource name, because the test knows only their id names.
        VideoView video = activity.findViewById(activity.getResources().getIdentifier("erVideoView", "id", pkg));
        View progress = activity.findViewById(activity.getResources().getIdentifier("erVideoProgress", "id", pkg));
        ShadowVideoView shadow = shadowOf(video);

        assertEquals("http://127.0.0.1/clip.mp4", shadow.getVideoURIString());
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The stored listeners are called directly with no player behind them, so null stands in
        // for the MediaPlayer argument.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(activity.isFinishing());

        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
