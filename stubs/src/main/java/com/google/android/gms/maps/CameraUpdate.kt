// Stand-in for the Google Maps SDK's CameraUpdate and CameraUpdateFactory: a camera move,
// computed against the map's state with Web Mercator maths (256 dp world tile at zoom 0).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.tan

class CameraUpdate internal constructor(
    internal val apply: (current: CameraPosition, density: Float) -> CameraPosition
)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { current, _ ->
            CameraPosition(latLng, Mercator.clampZoom(zoom), current.tilt, current.bearing)
        }

    /**
     * Centres [bounds] and picks the largest zoom at which it fits a width x height pixel area
     * less [padding] on every side. Tilt and bearing are reset, as the bounds are axis-aligned.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate =
        CameraUpdate { _, density ->
            val usableW = width - 2 * padding
            val usableH = height - 2 * padding
            check(usableW > 0 && usableH > 0) { "View size is too small after padding is applied." }
            val west = Mercator.x(bounds.southwest.longitude)
            var spanX = Mercator.x(bounds.northeast.longitude) - west
            if (spanX < 0) spanX += 1.0
            val north = Mercator.y(bounds.northeast.latitude)
            val south = Mercator.y(bounds.southwest.latitude)
            val spanY = south - north
            val tile = Mercator.TILE_DP * density
            val zoomX = if (spanX > 0) log2(usableW / (tile * spanX)) else Double.POSITIVE_INFINITY
            val zoomY = if (spanY > 0) log2(usableH / (tile * spanY)) else Double.POSITIVE_INFINITY
            val zoom = Mercator.clampZoom(minOf(zoomX, zoomY).toFloat())
            val center = Mercator.toLatLng(west + spanX / 2, (north + south) / 2)
            CameraPosition(center, zoom)
        }
}

/** Web Mercator in unit world coordinates: x and y both in [0, 1], y growing southward. */
internal object Mercator {
    const val TILE_DP = 256.0
    const val MIN_ZOOM = 2f
    const val MAX_ZOOM = 21f
    private const val MAX_LAT = 85.05112878

    fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

    fun x(lng: Double): Double = (lng + 180.0) / 360.0

    fun y(lat: Double): Double {
        val phi = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        return 0.5 - ln(tan(PI / 4 + phi / 2)) / (2 * PI)
    }

    fun toLatLng(x: Double, y: Double): LatLng {
        val wrappedX = ((x % 1.0) + 1.0) % 1.0
        val lat = Math.toDegrees(2 * atan(exp((0.5 - y.coerceIn(0.0, 1.0)) * 2 * PI)) - PI / 2)
        return LatLng(lat, wrappedX * 360.0 - 180.0)
    }

    /** World size in pixels at [zoom]. */
    fun worldPx(zoom: Float, density: Float): Double = TILE_DP * density * Math.pow(2.0, zoom.toDouble())
}
