/*
 * Robolectric tests of OccasioMapView's touch handling. The view carries two listeners: a plain
 * OnTouchListener that counts every event, and a map-touch listener that records tap points as
 * "x,y". A single tap reaches the map-touch listener only once the double-tap timeout has passed.
 * A double tap, or a null listener, records nothing, while each down and up still reaches the
 * counting listener.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OccasioMapViewTest {

    private final OccasioMapView map = new OccasioMapView(RuntimeEnvironment.getApplication());
    private final List<String> taps = new ArrayList<>();
    private int mapEvents;

    /**
     * A tap is a DOWN followed 10 ms later by an UP at the same point, and both events must be
     * consumed.
     */
    private void tap(long at, float x, float y) {
        assertTrue(map.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertTrue(map.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0)));
    }

    private void waitPastDoubleTap() {
        // Advances the main looper one millisecond past the double-tap timeout, so a pending
        // single-tap confirmation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
    }

    public OccasioMapViewTest() {
        map.setOnTouchListener((v, event) -> { mapEvents++; return true; });
        map.setOnMapTouchListener((x, y) -> taps.add(x + "," + y));
    }

    @Test
    public void confirmedSingleTapReachesTheListenerWithItsPointAndTheMapSeesEveryEvent() {
        tap(SystemClock.uptimeMillis(), 12f, 34f);
        assertEquals(0, taps.size());
        waitPastDoubleTap();

        assertEquals(List.of("12.0,34.0"), taps);
        // The tap's down and up each reached the counting listener once, giving 2.
        assertEquals(2, mapEvents);
    }

    @Test
    public void doubleTapAndNullListenerReportNothing() {
        long t = SystemClock.uptimeMillis();
        tap(t, 50f, 50f);
        // The second tap comes 100 ms after the first, well inside the 300 ms default double-tap
        // timeout, so the two form a double tap.
        tap(t + 100, 50f, 50f);
        waitPastDoubleTap();
        assertEquals(0, taps.size());
        assertEquals(4, mapEvents);

        map.setOnMapTouchListener(null);
        tap(SystemClock.uptimeMillis(), 5f, 5f);
        waitPastDoubleTap();
        assertEquals(0, taps.size());
        // The single tap adds its two events to the earlier four: 4 + 2 = 6.
        assertEquals(6, mapEvents);
    }
}
