// Stand-in for the Google Maps SDK's LatLngBounds (+ Builder): the smallest lat/lng rectangle
// holding the included points, choosing the shorter way round the antimeridian for longitudes.
package com.google.android.gms.maps.model

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {

    /** True if [point] lies inside, including across the antimeridian when west > east. */
    fun contains(point: LatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude && lngInside(point.longitude)

    private fun lngInside(lng: Double): Boolean =
        if (southwest.longitude <= northeast.longitude) lng in southwest.longitude..northeast.longitude
        else lng >= southwest.longitude || lng <= northeast.longitude

    override fun equals(other: Any?): Boolean =
        other is LatLngBounds && other.southwest == southwest && other.northeast == northeast

    override fun hashCode(): Int = 31 * southwest.hashCode() + northeast.hashCode()

    override fun toString(): String = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            val lng = point.longitude
            if (west.isNaN()) {
                west = lng
                east = lng
            } else if (!inside(lng)) {
                // Grow the side that needs the smaller extension (eastward distances, mod 360).
                val growWest = (west - lng + 360.0) % 360.0
                val growEast = (lng - east + 360.0) % 360.0
                if (growWest < growEast) west = lng else east = lng
            }
            return this
        }

        private fun inside(lng: Double): Boolean =
            if (west <= east) lng in west..east else lng >= west || lng <= east

        fun build(): LatLngBounds {
            check(!west.isNaN()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
