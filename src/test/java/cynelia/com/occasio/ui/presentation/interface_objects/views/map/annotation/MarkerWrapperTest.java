/*
 * Robolectric tests of MarkerWrapper. They use a real Maps Marker whose zzt delegate is a dynamic
 * proxy, which logs each call as its method name plus its first argument and answers like a live
 * marker. One test checks that the wrapper's calls reach the marker in the order made. The other
 * checks what happens after remove: the wrapper stops calling the marker, logs each call under the
 * tag MarkerWrapper and reports not visible, yet still returns the id and the last position set
 * before removal.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.annotation;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarkerWrapperTest {

    private static final LatLng START = new LatLng(1, 2);
    private static final LatLng MOVED = new LatLng(3, 4);

    // What the map's marker delegate was asked, in order; it answers as a live marker would.
    private final List<String> calls = new ArrayList<>();
    /**
     * getPosition returns this field and setPosition replaces it, so a moved marker reads back its
     * new point.
     */
    private LatLng position = START;
    private final Marker marker = new Marker((zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(),
            new Class<?>[] {zzt.class}, (proxy, method, args) -> {
                String name = method.getName();
                // Only the first argument is recorded, and a float prints with its decimal, so
                // setZIndex(3) is logged as "setZIndex 3.0".
                calls.add(name + (args == null ? "" : " " + args[0]));
                switch (name) {
                    case "getId": return "m7";
                    case "getPosition": return position;
                    case "setPosition": position = (LatLng) args[0]; return null;
                    case "isVisible":
                    case "isInfoWindowShown": return true;
                    // Any other method, the void setters and remove included, answers null.
                    default: return null;
                }
            }));

    @Test
    public void passesEachCallOnToItsMarker() {
        MarkerWrapper wrapper = new MarkerWrapper(marker);
        // Drops any delegate calls made while the wrapper was built, so the list holds only the
        // calls below. In that list, setIcon(null) reaches the delegate as a zzg call.
        calls.clear();
        wrapper.setTitle("Stage");
        wrapper.setVisible(false);
        wrapper.setZIndex(3);
        wrapper.setIcon(null);
        wrapper.showInfoWindow();
        wrapper.hideInfoWindow();
        wrapper.setPosition(MOVED);
        assertTrue(wrapper.isVisible());
        assertTrue(wrapper.isInfoWindowShown());
        assertEquals(MOVED, wrapper.getPosition());
        assertEquals("m7", wrapper.getId());

        assertEquals(List.of("setTitle Stage", "setVisible false", "setZIndex 3.0", "zzg null", "showInfoWindow",
                "hideInfoWindow", "setPosition " + MOVED, "isVisible", "isInfoWindowShown", "getPosition", "getId"),
                calls);
    }

    @Test
    public void afterRemoveCallsAreLoggedNoOpsAndIdAndLastSetPositionStayReadable() {
        MarkerWrapper wrapper = new MarkerWrapper(marker);
        wrapper.setPosition(MOVED);
        wrapper.remove();
        // Cleared after remove, so the delegate call made by the removal itself is left out of the
        // comparison.
        calls.clear();

        wrapper.setPosition(START);
        wrapper.setTitle("Gone");
        wrapper.showInfoWindow();
        assertFalse(wrapper.isVisible());
        assertEquals(MOVED, wrapper.getPosition());
        assertEquals("m7", wrapper.getId());
        wrapper.remove();

        assertEquals(List.of(), calls);
        // After removal, each of the seven calls logs one line, including the reads isVisible,
        // getPosition and getId. The second remove is the seventh call, at index 6.
        assertEquals(7, ShadowLog.getLogsForTag("MarkerWrapper").size());
        assertEquals("remove on removed marker", ShadowLog.getLogsForTag("MarkerWrapper").get(6).msg);
    }
}
