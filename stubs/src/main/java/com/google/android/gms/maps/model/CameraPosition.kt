// Stand-in for the Google Maps SDK's CameraPosition: where the map camera looks (target, zoom,
// tilt, bearing), as immutable public fields.
package com.google.android.gms.maps.model

class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float = 0f,
    @JvmField val bearing: Float = 0f
) {
    override fun equals(other: Any?): Boolean =
        other is CameraPosition && other.target == target && other.zoom == zoom &&
            other.tilt == tilt && other.bearing == bearing

    override fun hashCode(): Int = listOf(target, zoom, tilt, bearing).hashCode()

    override fun toString(): String =
        "CameraPosition{target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing}"
}
