/*
 * Describes one map marker icon: its image, color, and optional label text and font. Being a data
 * class, all four fields together form the generator's cache key.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.annotation

import android.graphics.Typeface
import cynelia.com.occasio.io.types.data.individual.image.description.ImageDescription

data class MapAnnotationDrawableIconProperties(
    var iconImage: ImageDescription,
    var iconColor: Int,
    var iconLabel: String?,
    var iconLabelFont : Typeface?)
