/*
 * Builds map marker bitmaps by stacking a shadow drawable, a circle filled with the marker color,
 * a ring and the caller's icon bitmap, with an optional text label below them. Results are cached
 * by their properties, so later calls with equal properties get the same bitmap back. The paints
 * and drawables are shared objects that each call reconfigures, and the cache is a plain HashMap,
 * so they are not set up for concurrent calls.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.annotation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.R
import cynelia.com.occasio.utils.DimensionUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object MapAnnotationDrawableIconGenerator {
    /**
     * Keyed by the data-class equality of the properties. Entries are never removed here, so the
     * cache grows with each distinct property set.
     */
    private val mapIconCache: HashMap<MapAnnotationDrawableIconProperties, Bitmap?> = HashMap()
    private val backgroundShadow: Drawable =
        BaseOccasioApplication.context.resources.getDrawable(R.drawable.property_map_annotation_shadow, null)

    private val ring: Drawable =
        BaseOccasioApplication.context.resources.getDrawable(R.drawable.property_map_annotation_ring, null)

    /**
     * Half the larger side of the shadow drawable in pixels; for example, a 96x96 shadow gives 48.
     */
    val mapAnnotationIconSize =
        max(backgroundShadow.intrinsicWidth, backgroundShadow.intrinsicHeight).toFloat() / 2F

    private val labelTextSize =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, BaseOccasioApplication.context.resources.displayMetrics)

    private val labelStrokeWidth =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4f, BaseOccasioApplication.context.resources.displayMetrics)

    private var textPaint =
        Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = labelTextSize
            strokeWidth = labelStrokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    private var circlePaint =
        Paint().apply {
            isAntiAlias = true
        }
    private var iconPaint =
        Paint().apply {
            isAntiAlias = true
        }

    fun generateIcon(drawableIconProperties : MapAnnotationDrawableIconProperties, iconBitmap: Bitmap) : Bitmap {
        // On a cache hit the iconBitmap argument is ignored, even if it differs from the one first
        // used.
        if (mapIconCache.containsKey(drawableIconProperties)) {
            mapIconCache[drawableIconProperties]?.let { return it }
        }

        // A label is drawn only when both the text and the font are set and the text is not empty.
        // Otherwise the plain round marker is built.
        return if (drawableIconProperties.iconLabel != null && drawableIconProperties.iconLabelFont != null && drawableIconProperties.iconLabel != "") {
            generateNewIconWithLabel(drawableIconProperties, iconBitmap, drawableIconProperties.iconLabel!!, drawableIconProperties.iconLabelFont!!)
        } else {
            generateNewIconWithoutLabel(drawableIconProperties, iconBitmap)
        }
    }

    private fun generateNewIconWithLabel(
        drawableIconProperties: MapAnnotationDrawableIconProperties,
        iconBitmap: Bitmap,
        iconLabel: String,
        iconLabelFont: Typeface
    ) : Bitmap {
        textPaint.color = drawableIconProperties.iconColor
        textPaint.typeface = iconLabelFont
        circlePaint.color = drawableIconProperties.iconColor

        // Line height plus the outline width, so the white stroke fits. This height is reserved
        // both above the circle as top padding and below it for the label, which keeps the circle
        // in the vertical middle of the bitmap.
        val textHeight = abs(textPaint.fontMetrics.top - textPaint.fontMetrics.bottom) + labelStrokeWidth
        val iconPadding = textHeight.roundToInt()

        val iconCircleSize = max(backgroundShadow.intrinsicWidth, backgroundShadow.intrinsicHeight)

        val iconStartOrigin = 0
        val iconEndOrigin = iconStartOrigin + iconCircleSize

        val topPadding =  iconPadding
        val midpoint = iconCircleSize / 2F

        // The width is the wider of the shadow and the measured label, plus one stroke width. For
        // example, a 96 px shadow, a 150 px label and an 8 px stroke give 158.
        val imageWidth = max(backgroundShadow.intrinsicWidth, this.textPaint.measureText(drawableIconProperties.iconLabel) .roundToInt()) + labelStrokeWidth.roundToInt()
        val imageHeight = ((2 * textHeight) + backgroundShadow.intrinsicHeight).roundToInt()

        // Centers the circle horizontally when the label is wider; for example, (158 - 96) / 2
        // gives 31.
        val iconHorizontalInset = max(0, (imageWidth - iconCircleSize) / 2)
        val midPointX = iconStartOrigin + midpoint

        val masterBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val backgroundCanvas = Canvas(masterBitmap)

        backgroundShadow.setBounds(iconStartOrigin + iconHorizontalInset, topPadding, iconEndOrigin + iconHorizontalInset, topPadding + iconCircleSize)
        backgroundShadow.draw(backgroundCanvas)

        // The colored circle has a fixed 19dp radius, whatever size the shadow is.
        backgroundCanvas.drawCircle(midPointX + iconHorizontalInset, topPadding + midpoint, DimensionUtils.dpToPx(19F), circlePaint)

        // Centers the ring inside the shadow square. Integer division drops half a pixel when the
        // difference is odd.
        val insetRingCircle = (iconCircleSize - max(ring.intrinsicWidth, ring.intrinsicHeight)) / 2

        ring.setBounds(iconStartOrigin + insetRingCircle + iconHorizontalInset, topPadding + insetRingCircle, iconEndOrigin - insetRingCircle + iconHorizontalInset, topPadding + iconCircleSize - insetRingCircle )
        ring.draw(backgroundCanvas)

        // The icon goes into a square centered in the circle area, inset by half of the circle
        // size minus the icon's height scaled to the canvas density. For example, 96 and 48 give
        // an inset of 24.
        val inset = (iconCircleSize - max(iconBitmap.getScaledHeight(backgroundCanvas), iconBitmap.getScaledHeight(backgroundCanvas))) / 2

        backgroundCanvas.drawBitmap(
            iconBitmap,
            null,
            Rect(iconStartOrigin + inset + iconHorizontalInset, topPadding + inset, iconEndOrigin - inset + iconHorizontalInset, topPadding + iconCircleSize - inset),
            iconPaint)

        // Adding the absolute top metric places the baseline so that the tallest glyphs start at
        // the bottom edge of the shadow area plus one padding.
        val bottomLabelStart = textHeight + backgroundShadow.intrinsicHeight
        val xCoord = imageWidth / 2F
        val yCoord = bottomLabelStart + abs(textPaint.fontMetrics.top)

        // The label is drawn twice at the same point: first as a white outline using the wide
        // stroke, then filled in the marker color on top, which gives colored text with a white
        // border.
        textPaint.style = Paint.Style.STROKE
        textPaint.color = Color.WHITE

        backgroundCanvas.drawText(iconLabel,
            xCoord,
            yCoord,
            textPaint)

        textPaint.style = Paint.Style.FILL
        textPaint.color = drawableIconProperties.iconColor

        backgroundCanvas.drawText(iconLabel,
            xCoord,
            yCoord,
            textPaint)

        // Only the finished bitmap is cached; the shared paints keep the state of this call.
        mapIconCache[drawableIconProperties] = masterBitmap

        return masterBitmap
    }

    /**
     * Uses the same layers as the labeled version, but in a square bitmap exactly the size of the
     * shadow, with no padding or horizontal inset.
     */
    private fun generateNewIconWithoutLabel(drawableIconProperties: MapAnnotationDrawableIconProperties, iconBitmap: Bitmap) : Bitmap {
        circlePaint.color = drawableIconProperties.iconColor

        val iconCircleSize = max(backgroundShadow.intrinsicWidth, backgroundShadow.intrinsicHeight)
        val midpoint = iconCircleSize / 2F

        val masterBitmap = Bitmap.createBitmap(iconCircleSize, iconCircleSize, Bitmap.Config.ARGB_8888)
        val backgroundCanvas = Canvas(masterBitmap)

        backgroundShadow.setBounds( 0, 0, iconCircleSize, iconCircleSize)
        backgroundShadow.draw(backgroundCanvas)

        backgroundCanvas.drawCircle(midpoint, midpoint, DimensionUtils.dpToPx(19F), circlePaint)

        val insetRingCircle = (iconCircleSize - max(ring.intrinsicWidth, ring.intrinsicHeight)) / 2
        ring.setBounds(0 + insetRingCircle, insetRingCircle, iconCircleSize - insetRingCircle, iconCircleSize - insetRingCircle )
        ring.draw(backgroundCanvas)

        val inset = (iconCircleSize - max(iconBitmap.getScaledHeight(backgroundCanvas), iconBitmap.getScaledHeight(backgroundCanvas))) / 2

        backgroundCanvas.drawBitmap(
            iconBitmap,
            null,
            Rect(0 + inset, 0 + inset, iconCircleSize - inset, iconCircleSize - inset),
            iconPaint)

        mapIconCache[drawableIconProperties] = masterBitmap

        return masterBitmap
    }
}
