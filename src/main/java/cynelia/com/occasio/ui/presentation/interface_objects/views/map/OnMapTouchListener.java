package cynelia.com.occasio.ui.presentation.interface_objects.views.map;

/**
 * Told of a confirmed single tap on an OccasioMapView, at the tap's x and y in the view.
 */
public interface OnMapTouchListener {
    void onMapTouch(float x, float y);
}
