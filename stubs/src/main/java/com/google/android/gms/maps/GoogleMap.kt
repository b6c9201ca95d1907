// Stand-in for the Google Maps SDK's GoogleMap: no tiles are rendered; the map keeps its markers,
// circles, polylines, camera position and listeners. moveCamera and pans on the host view fire the
// camera-move listener; a tap on the host view over a marker fires the marker-click listener (and,
// unless that consumes it, shows the info window and centres the camera on the marker, as the
// real map does by default).
package com.google.android.gms.maps

import android.content.Context
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val density: Float) {

    /** For tests that drive a map without a SupportMapFragment. */
    constructor(context: Context) : this(context.resources.displayMetrics.density)

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }

    var mapType: Int = MAP_TYPE_NORMAL
    val uiSettings = UiSettings()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), Mercator.MIN_ZOOM)
        private set

    private val markerList = mutableListOf<Marker>()
    private val circleList = mutableListOf<Circle>()
    private val polylineList = mutableListOf<Polyline>()

    /** What is on the map now, in drawing order (for inspection; the real map hides these). */
    val markers: List<Marker> get() = markerList.toList()
    val circles: List<Circle> get() = circleList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()

    internal var infoWindowMarker: Marker? = null
        private set

    /** The view the map is shown in; its size is used to turn taps and drags into coordinates. */
    internal var hostView: View? = null

    private var markerClickListener: OnMarkerClickListener? = null
    private var cameraMoveListener: OnCameraMoveListener? = null

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markerList.add(it) }

    fun addCircle(options: CircleOptions): Circle = Circle(options).also { circleList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options).also { polylineList.add(it) }

    /** Removes every marker, circle and polyline; the camera stays where it is. */
    fun clear() {
        markerList.clear()
        circleList.clear()
        polylineList.clear()
        infoWindowMarker = null
    }

    fun moveCamera(update: CameraUpdate) {
        setCamera(update.apply(cameraPosition, density))
    }

    private fun setCamera(position: CameraPosition) {
        cameraPosition = position
        hostView?.invalidate()
        cameraMoveListener?.onCameraMove()
    }

    internal fun showInfoWindowOf(marker: Marker) {
        if (marker in markerList) infoWindowMarker = marker
    }

    internal fun removeMarker(marker: Marker) {
        markerList.remove(marker)
        if (infoWindowMarker === marker) infoWindowMarker = null
    }

    // ---- gestures from the host view ----

    /** Drags the map content by (dx, dy) pixels; the camera target moves the opposite way. */
    internal fun panBy(dxPx: Float, dyPx: Float) {
        if (!uiSettings.isScrollGesturesEnabled) return
        val world = Mercator.worldPx(cameraPosition.zoom, density)
        val x = Mercator.x(cameraPosition.target.longitude) - dxPx / world
        val y = Mercator.y(cameraPosition.target.latitude) - dyPx / world
        setCamera(
            CameraPosition(Mercator.toLatLng(x, y), cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing)
        )
    }

    /** A tap at view pixel (x, y): clicks the top-most marker whose icon covers that point. */
    internal fun tapAt(x: Float, y: Float, viewWidth: Int, viewHeight: Int) {
        val hit = markerList.asReversed().firstOrNull { covers(it, x, y, viewWidth, viewHeight) } ?: run {
            infoWindowMarker = null
            return
        }
        if (markerClickListener?.onMarkerClick(hit) == true) return
        if (!hit.title.isNullOrEmpty()) hit.showInfoWindow()
        setCamera(CameraPosition(hit.position, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing))
    }

    private fun covers(marker: Marker, x: Float, y: Float, viewWidth: Int, viewHeight: Int): Boolean {
        val world = Mercator.worldPx(cameraPosition.zoom, density)
        var dx = Mercator.x(marker.position.longitude) - Mercator.x(cameraPosition.target.longitude)
        if (dx > 0.5) dx -= 1.0 else if (dx < -0.5) dx += 1.0
        val dy = Mercator.y(marker.position.latitude) - Mercator.y(cameraPosition.target.latitude)
        val px = viewWidth / 2.0 + dx * world
        val py = viewHeight / 2.0 + dy * world
        val bitmap = marker.getIcon()?.bitmap
        // Without an icon, the default pin is taken to be about 27 x 43 dp.
        val w = bitmap?.width?.toDouble() ?: (27.0 * density)
        val h = bitmap?.height?.toDouble() ?: (43.0 * density)
        val left = px - marker.anchorU * w
        val top = py - marker.anchorV * h
        return x >= left && x <= left + w && y >= top && y <= top + h
    }
}
