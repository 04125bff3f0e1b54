/*
 * Hosts the map as a FrameLayout with two children: a GL layer, and above it a root layer that
 * holds overlay views and draws each frame. Camera, building levels, focus, shapes, markers,
 * journeys, render state and textures each have their own manager, and this view joins them into
 * one MapViewFrameContext per timestamp. renderFrame builds that context, wraps it with a viewport
 * into a render context, and updates the texture manager's active and pending sets. It then shifts
 * the current and previous frame contexts and renders the root layer. LiveData observers and
 * setters only invalidate the root layer, so drawing happens later. Texture work goes to the
 * instance TextureManager while attached and to static TextureManager queues otherwise.
 */
package com.pelvirel.maplayr

import G5.SetUtils

import H2.FocusedBuildingListener
import H2.Logger
import H2.MapContextRepository
import H2.MapViewRenderContext
import H2.ParentScrollHandler

import I2.MapRootLayer

import K2.LiveData
import K2.LiveDataTransformations
import K2.LiveDataZip
import K2.Observable
import K2.Observation
import K2.ObservationHandle
import K2.ObservationRegistry

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

import B3.GlMapLayer

import C3.TileColorTransformationTicket

import a3.FocusedBuildingManager

import b3.CameraPositionManager
import b3.MapViewContext
import b3.RenderFrameData

import com.pelvirel.maplayr.model.coordinate.GeographicCoordinate
import com.pelvirel.maplayr.model.map.Building
import com.pelvirel.maplayr.model.map.Level
import com.pelvirel.maplayr.model.opengl.colortransformation.ColorTransformationMode
import com.pelvirel.maplayr.model.opengl.journey.Journey
import com.pelvirel.maplayr.model.opengl.level.BuildingLevelManager
import com.pelvirel.maplayr.model.state.MapViewState
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureCache
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureManager
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureTickets.TextureTicket

import l3.RenderState
import l3.RenderStateManager

import N2.LocationId

import r3.FrameDataProvider

import s3.LocationMarker
import s3.LocationMarkerManager

import t3.JourneyManager

import v3.Shape
import v3.ShapeManager

import w3.ViewportManager

import Y2.MapContext
import Y2.MapSource

class MapView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs),
    Observable {

    /**
     * Holds the current MapContext; the getters below read it on every access instead of caching
     * it.
     */
    private val mapContextRepository: MapContextRepository
    /**
     * Backs observe(), so Observable registrations are kept apart from the LiveData observers set
     * up in init.
     */
    private val observationRegistry = ObservationRegistry()
    private val pendingCallbacks = mutableListOf<Any>()
    /**
     * The setter invalidates the root layer, so every new inset value schedules a redraw.
     */
    var safeAreaInsets: Rect = Rect(0, 0, 0, 0)
        set(value) {
            field = value
            requestRedraw()
        }

    /**
     * Pixels per dp, from converting 1 dp with the display metrics: on a density of 2.0 this is
     * 2.0. Only CameraPositionManager receives it.
     */
    private val pixelDensity: Float
    private val frameDataProvider: FrameDataProvider


    private val parentScrollHandler: ParentScrollHandler
    private val textureManager: TextureManager
    private val mapContextImpl: MapContext?
        get() = mapContextRepository.currentMapContext()

    /**
     * Null when there is no map context; otherwise each read creates a new MapViewContext, so
     * createFrameContext reads it once per frame.
     */
    private val mapViewContext: MapViewContext?
        get() = mapContextImpl?.let { MapViewContext.create(it, this) }

    private val glMapLayer: GlMapLayer
    /**
     * Set only by renderFrame, after a render context was built; a skipped frame leaves both this
     * and previousFrameContext unchanged.
     */
    private var currentDrawnFrameContext: MapViewFrameContext? = null
    private var previousFrameContext: MapViewFrameContext? = null
    private val focusedBuildingManager: FocusedBuildingManager
    private val buildingLevelManager: BuildingLevelManager
    private val viewportManager: ViewportManager
    private val shapeManager: ShapeManager
    private val journeyManager: JourneyManager

    internal val rootMapLayer: MapRootLayer

    internal val cameraPositionManager: CameraPositionManager

    /**
     * Each entry receives, once per rendered frame, a lambda that builds a frame context for that
     * frame's timestamp; the lambda may return null.
     */
    private val frameTasks: MutableList<FrameTaskQueue> = mutableListOf()

    private val locationMarkerManager: LocationMarkerManager

    private val renderStateManager: RenderStateManager

    val cameraTargetLiveData: LiveData

    /**
     * Children are added GL layer first, then the root layer, and a FrameLayout draws in add
     * order, so overlays sit above the GL surface.
     */
    init {
        glMapLayer = GlMapLayer(context, this)
        glMapLayer.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        addView(glMapLayer)
        rootMapLayer = MapRootLayer(context, this)
        rootMapLayer.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(rootMapLayer)

        @Suppress("LeakingThis")
        mapContextRepository = MapContextRepository()
        // Only a non-null map context clears the shared TextureCache and redraws; a null value,
        // such as after setMap(null), triggers neither.
        mapContextRepository.mapContextLiveData().observe(this) { mapContext ->
            if (mapContext != null) {
                TextureCache.reset()
                requestRedraw()
            }
        }

        pixelDensity = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            getContext().resources.displayMetrics
        )

        focusedBuildingManager = FocusedBuildingManager()
        buildingLevelManager = BuildingLevelManager()
        viewportManager = ViewportManager(this)
        shapeManager = ShapeManager()

        locationMarkerManager = LocationMarkerManager()
        journeyManager = JourneyManager()

        // The getter reads mapContextRepository, which is already assigned above, so this is safe
        // at this point of init.
        val mapContextLiveData = mapContextLiveData
        // Zips the marker and journey location-id sets and merges them with combineSets: markers
        // {A, B} and journeys {B, C} give {A, B, C} to the frame data provider.
        frameDataProvider = FrameDataProvider(mapContextLiveData, LiveDataTransformations.map(
            LiveDataZip.zip(
                locationMarkerManager.locationIdsLiveData(),
                journeyManager.locationIdsLiveData()
            )
        ) { combineSets(it) }
        )

        parentScrollHandler = ParentScrollHandler(this)

        cameraPositionManager = CameraPositionManager(pixelDensity)

        // Receives the raw map context stream together with a derived stream that maps each
        // context through createMapViewContext, so null stays null.
        renderStateManager = RenderStateManager(
            mapContextRepository.mapContextLiveData(),
            LiveDataTransformations.map(mapContextRepository.mapContextLiveData())
            { createMapViewContext(it) })

        textureManager = TextureManager()

        // focusedBuildingManager is the only task queue registered here, so it is the one that
        // gets per-frame builders in renderFrame.
        frameTasks += focusedBuildingManager

        // These four observers only request a redraw; the new values are read later, when
        // createFrameContext runs.
        renderStateManager.renderStateLiveData().observe(this) { requestRedraw() }
        frameDataProvider.frameDataLiveData().observe(this) { requestRedraw() }
        locationMarkerManager.markersLiveData().observe(this) { requestRedraw() }
        journeyManager.journeysLiveData().observe(this) { requestRedraw() }

        cameraTargetLiveData = cameraPositionManager.cameraTargetLiveData()
    }

    internal val currentDrawnMapViewFrameContext: MapViewFrameContext?
        get() = currentDrawnFrameContext

    internal val previousDrawnMapViewFrameContext: MapViewFrameContext?
        get() = previousFrameContext

    private fun createMapViewContext(mapContext: MapContext?): MapViewContext? {
        return mapContext?.let { MapViewContext.create(it, this) }
    }

    /**
     * The builder is passed unevaluated, so the queue decides whether and when to build a frame
     * context.
     */
    fun interface FrameTaskQueue {
        fun enqueue(block: () -> MapViewFrameContext?)
    }

    val downloadResultLiveData: LiveData
        get() = mapContextRepository.downloadResultLiveData()

    val mapContextLiveData: LiveData
        get() = mapContextRepository.mapContextLiveData()

    /**
     * Provide the parent scroll view reference if this MapView is inside one.
     */
    var parentScrollView: ScrollView?
        get() = parentScrollHandler.parentScrollView()
        set(value) = parentScrollHandler.setParentScrollView(value)

    /**
     * The setter hands the list to ShapeManager and then redraws; the getter reads it back from
     * the manager.
     */
    var shapes: List<Shape>
        get() = shapeManager.shapes()
        set(value) {
            shapeManager.setShapes(value)
            requestRedraw()
        }

    fun drawMapLayers(canvas: Canvas) {
        rootMapLayer.drawLayers(canvas)
    }

    /**
     * Builds a LocationIdTarget in which rotation defaults to 0.0 while zoom and tilt stay null.
     */
    fun moveToLocation(
        locationId: LocationId,
        zoom: Double? = null,
        rotation: Double = 0.0,
        tilt: Double? = null,
        animate: Boolean = false
    ) {
        moveCamera(CameraTarget.LocationIdTarget(locationId = locationId, zoom = zoom, rotation = rotation, tilt = tilt), animate)
    }

    /**
     * Sets the target first and then invalidates, so the next frame's calculateFrameAnimations
     * sees the new target.
     */
    fun moveCamera(
        cameraTarget: CameraTarget,
        animate: Boolean
    ) {
        cameraPositionManager.setCameraTarget(cameraTarget, animate)
        requestRedraw()
    }


    /**
     * Defaults differ from moveToLocation: here rotation is null and tilt is 0.0, and a pitch and
     * a null coordinate can be passed.
     */
    fun moveToCoordinate(
        coordinate: GeographicCoordinate? = null,
        zoom: Double? = null,
        rotation: Double? = null,
        tilt: Double = 0.0,
        pitch: Double? = null,
        animate: Boolean = false
    ) {
        moveCamera(CameraTarget.CoordinateTarget(coordinate = coordinate,
            zoom = zoom,
            rotation = rotation,
            tilt = tilt,
            pitch = pitch),animate)
    }


    /**
     * The list itself is passed through, null elements included.
     */
    fun moveToCoordinates(
        geographicCoordinateProviders: List<IGeographicCoordinateProvider?>,
        zoom: Double? = null,
        rotation: Double = 0.0,
        tilt: Double? = null,
        animate: Boolean = false
    ) {
        moveCamera(CameraTarget.CoordinateProvidersTarget(geographicCoordinateProviders = geographicCoordinateProviders,
            zoom = zoom,
            rotation = rotation,
            tilt = tilt), animate)
    }

    /**
     * Returns null in two cases: when detached, after only flushing pending textures, and when no
     * frame context can be built.
     */
    fun renderFrame(): MapViewRenderContext? {
        if (!isAttachedToWindow) {
            textureManager.flushPending()
            return null
        }

        // One timestamp is shared by the frame-task builders and the render context, so all of
        // them compute the same moment.
        val timestampNanoseconds = System.nanoTime()
        for (frameTask in frameTasks) {
            frameTask.enqueue { createFrameContext(timestampNanoseconds) }
        }
        val context = createRenderContext(timestampNanoseconds)
        // On a skipped frame, textures and the current and previous contexts are left untouched;
        // the orchestrator is told only if one exists.
        if(context == null){
            glMapLayer.mapViewRenderOrchestrator?.onFrameSkipped()
            return null
        }
        val frameContext = context.frameContext

        // Pending work is flushed before the new active and pending sets from this frame's data
        // replace the old ones.
        textureManager.flushPending()
        textureManager.setActiveTextures(context.frameData.activeTextures())
        textureManager.setPendingTextures(context.frameData.pendingTextures())

        previousFrameContext = currentDrawnFrameContext
        currentDrawnFrameContext = frameContext
        for (pendingCallback in pendingCallbacks) {
            // Nothing is ever added to this list; an entry aborts the frame.
            throw NullPointerException()
        }
        rootMapLayer.render(context)
        return context
    }

    /**
     * The viewport comes from the frame context's own width and height; no render context exists
     * without a map context.
     */
    private fun createRenderContext(timestampNanoseconds: Long): MapViewRenderContext? {
        return createFrameContext(timestampNanoseconds)?.let {
            MapViewRenderContext(it,  viewportManager.computeViewport(viewportWidth = it.viewportWidth(), viewportHeight = it.viewportHeight()))
        }
    }

    fun setColorTransformationMode(mode: ColorTransformationMode?) {
        renderStateManager.setColorTransformationMode(mode)
    }

    /**
     * Uses postInvalidate, which may be called off the UI thread, unlike requestRedraw's
     * invalidate.
     */
    fun requestRedrawAsync() {
        rootMapLayer.postInvalidate()
    }

    fun clearJourney() {
        journeyManager.clear()
    }

    fun removeLayer(mapLayer: View) {
        rootMapLayer.removeView(mapLayer)
    }

    /**
     * Without an orchestrator, the context is released at once through the static recycle path.
     */
    fun submitRenderContext(renderContext: MapViewRenderContext) {
        val orchestrator = glMapLayer.mapViewRenderOrchestrator
        if (orchestrator != null) {
            orchestrator.submit(renderContext)
        } else {
            recycleRenderContextImmediately(renderContext)
        }
    }

    /**
     * While attached, the instance texture manager takes the context; once detached, the static
     * TextureManager does.
     */
    fun recycleRenderContext(renderContext: MapViewRenderContext) {
        if (isAttachedToWindow) {
            textureManager.recycle(renderContext)
        } else {
            TextureManager.recycleRenderContext(renderContext)
        }
    }

    fun requestRedraw() {
        rootMapLayer.invalidate()
    }

    /**
     * Only the attached path redraws; a detached view just queues the ticket statically.
     */
    fun queueTileColorTransformation(ticket: TileColorTransformationTicket) {
        if (isAttachedToWindow) {
            textureManager.enqueueColorTransformation(ticket)
            requestRedraw()
        } else {
            TextureManager.queueColorTransformation(ticket)
        }
    }

    fun queueTextureTicket(ticket: TextureTicket) {
        if (isAttachedToWindow) {
            textureManager.enqueueTicket(ticket)
            requestRedraw()
        } else {
            TextureManager.queueTicket(ticket)
        }
    }

    fun recycleRenderContextImmediately(renderContext: MapViewRenderContext) {
        TextureManager.recycleRenderContext(renderContext)
    }

    fun setBuildingLevel(building: Building, level: Level) {
        buildingLevelManager.setLevel(building, level)
        requestRedraw()
    }

    /**
     * Same routing as queueTextureTicket, but never invalidates.
     */
    fun queueTextureTicketNoRedraw(ticket: TextureTicket) {
        if (isAttachedToWindow) {
            textureManager.enqueueTicket(ticket)
        } else {
            TextureManager.queueTicket(ticket)
        }
    }



    override fun observe(observation: Observation): ObservationHandle {
        return observationRegistry.register(observation)
    }

    /**
     * The handler gets super.dispatchTouchEvent as a lambda, so it decides whether normal child
     * dispatch runs.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        return parentScrollHandler.dispatchTouchEvent(motionEvent) { super.dispatchTouchEvent(it) }
    }

    /**
     * Pending textures are flushed before the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        textureManager.flushPending()
        super.onDetachedFromWindow()
    }

    /**
     * state must be the Bundle built by onSaveInstanceState; any other value, null included, fails
     * the cast. Without a "map_view_state" entry none of the four managers is restored, and the
     * super state is restored last.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        val superState = bundle.getParcelable<Parcelable>("super")

        bundle.getParcelable<MapViewState>("map_view_state")?.apply {
            cameraPositionManager.restoreState(this)
            buildingLevelManager.restoreState(this)
            focusedBuildingManager.restoreState(this)
            renderStateManager.restoreState(this)
        }
        super.onRestoreInstanceState(superState)
    }

    /**
     * The "super" key carries the FrameLayout state that onRestoreInstanceState unpacks.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(
            "super",
            super.onSaveInstanceState()
        )

        // A frame context is built here only to read the current camera position; nothing is
        // drawn. When it is null (no map context), the "map_view_state" entry is left out entirely.
        createFrameContext()?.let {
            bundle.putParcelable(
                "map_view_state",
                MapViewState(
                   cameraPosition = it.cameraPosition(),
                    buildingLevels = buildingLevelManager.savedState(),
                    focusState = focusedBuildingManager.savedState(),
                    renderState = renderStateManager.savedState(),
                )
            )
        }
        return bundle
    }

    fun setFocusedBuildingListener(focusedBuildingListener: FocusedBuildingListener) {
        focusedBuildingManager.addListener(focusedBuildingListener)
    }

    fun setJourney(journey: Journey) {
        journeyManager.addJourney(journey)
    }

    fun setLocationMarker(locationMarker: LocationMarker) {
        locationMarkerManager.addMarker(locationMarker)
    }

    fun setMap(mapSource: MapSource?) {
        mapContextRepository.setMap(mapSource)
    }

    fun addLayer(mapLayer: View) {
        rootMapLayer.addView(mapLayer)
    }

    fun resetBuildingLevels() {
        buildingLevelManager.reset()
        requestRedraw()
    }

    /**
     * Returns null when there is no map context. Otherwise it builds, in order, the marked
     * locations, the journeys for them, the camera animations for all three, and finally the
     * context with the levels at nanoTime, shapes, markers and render state. The render-state cast
     * fails if the LiveData holds no RenderState.
     */
    fun createFrameContext(nanoTime: Long = System.nanoTime()): MapViewFrameContext? {
        val mapContext = mapViewContext ?: return null
        val selectedLocations = frameDataProvider.frameData(nanoTime)
        val journey = journeyManager.journeysForFrame(mapFrameContext = mapContext.mapData(), markedLocationsList = selectedLocations)
        val frameData = RenderFrameData(
            mapViewContext =mapContext,
            frameDataAnimations =  cameraPositionManager.calculateFrameAnimations(
                timestampNanoseconds = nanoTime,
                mapFrameContext = mapContext,
                mapFrameMarkedLocations = selectedLocations,
                mapFrameJourney = journey
            )
        )
        return MapViewFrameContext(
            timestampNanoseconds = nanoTime,
            renderFrameData = frameData,
            buildingLevelManager.levelsAt(nanoTime),
            shapeManager.shapes(),
            locationMarkerManager.markersForFrame(selectedLocations),
            renderStateManager.renderStateLiveData().value() as RenderState,
            markedLocations =  selectedLocations
            ,
            journey =  journey
        )
    }

    /**
     * logger is shared by all MapView instances; logError does nothing while it is null.
     */
    companion object {
        var logger: Logger? = null
        fun logError(message:String){ logger?.logError(message)}
        /**
         * The Pair comes from the LiveData zip in init, with marker ids first and journey ids
         * second.
         */
        private fun combineSets(sets: Pair<Set<*>, Set<*>>): Set<*> {
            return SetUtils.union(sets.first, sets.second)
        }
    }
}
