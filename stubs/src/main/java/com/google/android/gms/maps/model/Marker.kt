// Stand-in for the Google Maps SDK's Marker: a pin held by a GoogleMap, with position, title, tag,
// icon and info-window state.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position
        ?: throw IllegalArgumentException("no position in MarkerOptions")
    var title: String? = options.title
    var tag: Any? = null
    val anchorU: Float = options.anchorU
    val anchorV: Float = options.anchorV
    private var icon: BitmapDescriptor? = options.icon

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
    }

    fun getIcon(): BitmapDescriptor? = icon

    /** Shows this marker's info window; the map shows at most one at a time. */
    fun showInfoWindow() {
        map.showInfoWindowOf(this)
    }

    val isInfoWindowShown: Boolean
        get() = map.infoWindowMarker === this

    fun remove() {
        map.removeMarker(this)
    }
}
