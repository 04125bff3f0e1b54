/*
 * Extends the Google Maps MapView so that single taps are reported to an optional listener as view
 * coordinates. Each touch event goes to a gesture detector first and then to the normal map
 * dispatch, so panning and zooming keep working while the detector decides whether a tap was
 * single.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.google.android.gms.maps.MapView

class OccasioMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapView(context, attrs) {
    var mapTouchListener : OnMapTouchListener? = null

    private val tapDetector : GestureDetector

    init {
        tapDetector = GestureDetector(context, MapGestureTap())
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        tapDetector.onTouchEvent(event)
        // The detector only observes the event; the result comes from the map's own dispatch.
        return super.dispatchTouchEvent(event)
    }

    inner class MapGestureTap() : GestureDetector.SimpleOnGestureListener() {

        // Only single taps are reported to the listener.
        override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
            val listener = mapTouchListener
            if (listener != null && event != null) {
                listener.onMapTouch(event.x, event.y)
            }
            return super.onSingleTapConfirmed(event)
        }

    }

    /**
     * Has the same effect as assigning mapTouchListener; passing null stops tap reports.
     */
    fun setOnMapTouchListener(listener : OnMapTouchListener?) {
        mapTouchListener = listener
    }

}
