/*
 * Wraps a Google Maps Marker so that calls stay harmless after the marker has been removed. Once
 * remove() has run, every method logs a debug line and then does nothing, returns false, or
 * returns the last id or position it saw. The id and position are cached in the constructor and
 * refreshed on each live read. setPosition also updates the cached position, so after removal the
 * cache holds the marker's last known state.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.annotation;

import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final class MarkerWrapper {

    private static final String TAG = "MarkerWrapper";

    /**
     * Null only after remove(); every method tests this field first, and it is the only sign that
     * the marker is gone.
     */
    private Marker marker;
    /**
     * Last position read from or written to the live marker; getPosition returns it once the
     * marker is removed.
     */
    private LatLng cachedPosition;
    private String cachedId;

    /**
     * Both caches are filled at once, so getId and getPosition have a value even if remove() is
     * the first call. A null marker throws here.
     */
    public MarkerWrapper(Marker marker)
    {
        this.marker = marker;
        cachedId = marker.getId();
        cachedPosition = marker.getPosition();
    }

    public String getId() {
        if(marker == null) {
            Log.d(TAG, "getId on removed marker");
            return cachedId;
        }
        // Re-read on every live call so that the cache matches the marker's id at the moment of
        // removal.
        cachedId = marker.getId();
        return cachedId;
    }

    public LatLng getPosition() {
        if(marker == null) {
            Log.d(TAG, "getPosition on removed marker");
            return cachedPosition;
        }
        cachedPosition = marker.getPosition();
        return cachedPosition;
    }

    public void hideInfoWindow() {
        if(marker == null) {
            Log.d(TAG, "hideInfoWindow on removed marker");
            return;
        }
        marker.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        if(marker == null) {
            Log.d(TAG, "isInfoWindowShown on removed marker");
            return false;
        }
        return  marker.isInfoWindowShown();
    }

    public boolean isVisible() {
        if(marker == null) {
            Log.d(TAG, "isVisible on removed marker");
            return false;
        }
        return marker.isVisible();
    }

    /**
     * The field is nulled after removing, so a second call only logs and never reaches the removed
     * marker.
     */
    public void remove() {
        if(marker == null) {
            Log.d(TAG, "remove on removed marker");
            return;
        }
        marker.remove();
        marker = null;
    }

    public void setIcon(BitmapDescriptor icon) {
        if(marker == null) {
            Log.d(TAG, "setIcon on removed marker");
            return;
        }
        marker.setIcon(icon);
    }

    public void setPosition(LatLng position) {
        if(marker == null) {
            Log.d(TAG, "setPosition on removed marker");
            return;
        }
        // The cache is written before the marker, so getPosition after a later removal returns
        // this position.
        cachedPosition = position;
        marker.setPosition(position);
    }

    public void setTitle(String title) {
        if(marker == null) {
            Log.d(TAG, "setTitle on removed marker");
            return;
        }
        marker.setTitle(title);
    }

    public void setVisible(boolean visible) {
        if(marker == null) {
            Log.d(TAG, "setVisible on removed marker");
            return;
        }
        marker.setVisible(visible);
    }

    public void setZIndex(int zIndex) {
        if(marker == null) {
            Log.d(TAG, "setZIndex on removed marker");
            return;
        }
        marker.setZIndex(zIndex);
    }

    public void showInfoWindow() {
        if(marker == null) {
            Log.d(TAG, "showInfoWindow on removed marker");
            return;
        }
        marker.showInfoWindow();
    }
}
