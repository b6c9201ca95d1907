// Stand-in for the Google Maps SDK's MarkerOptions: builder of the values a new Marker starts with.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var anchorU: Float = 0.5f
        private set
    var anchorV: Float = 1.0f
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun anchor(u: Float, v: Float): MarkerOptions = apply { anchorU = u; anchorV = v }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}
