/*
 * Robolectric test that opens the how-to activity, finds its pager by resource name and taps the
 * three pages in turn. The first two taps move the pager forward and the tap on the last page
 * finishes the activity.
 */
package com.talnelix.AndroidSceneGraph;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HowToUseActivityTest {

    /**
     * Finds a page by a tag equal to its position, so this test only works while the adapter tags
     * each page view with its Integer position.
     */
    private static View page(ViewPager pager, int position) {
        return pager.findViewWithTag(position);
    }

    @Test
    public void tapsMoveThroughThePagesAndTheLastOneCloses() {
        HowToUseActivity activity = Robolectric.setupActivity(HowToUseActivity.class);
        // The id is looked up by name at run time rather than through the generated R class.
        int id = activity.getResources().getIdentifier("erHowToViewPager", "id", activity.getPackageName());
        ViewPager pager = activity.findViewById(id);

        assertEquals(3, pager.getAdapter().getCount());
        // Checks that a third info drawable exists, to go with the three pages counted above.
        assertNotEquals(0, activity.getResources().getIdentifier("erinfopage3", "drawable", activity.getPackageName()));
        assertEquals(0, pager.getCurrentItem());

        page(pager, 0).performClick();
        // Runs the queued main-looper work, so a page change posted by the click has taken effect
        // before the position is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());

        page(pager, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(activity.isFinishing());

        // No idle is needed here, because finishing is checked straight after the click on the
        // last page.
        page(pager, 2).performClick();
        assertTrue(activity.isFinishing());
    }
}
