// Stand-in for the Google Maps SDK's Circle and CircleOptions: a circle (centre, radius in metres,
// colours, stroke width, z-index) held by a GoogleMap.
package com.google.android.gms.maps.model

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius: Double = 0.0
        private set
    var zIndex: Float = 0f
        private set
    var strokeColor: Int = 0xFF000000.toInt()
        private set
    var fillColor: Int = 0
        private set
    var strokeWidth: Float = 10f
        private set

    fun center(center: LatLng): CircleOptions = apply { this.center = center }
    fun radius(radius: Double): CircleOptions = apply { this.radius = radius }
    fun zIndex(zIndex: Float): CircleOptions = apply { this.zIndex = zIndex }
    fun strokeColor(color: Int): CircleOptions = apply { strokeColor = color }
    fun fillColor(color: Int): CircleOptions = apply { fillColor = color }
    fun strokeWidth(width: Float): CircleOptions = apply { strokeWidth = width }
}

/**
 * Every property is read-only in this stub, unlike the Maps SDK's Circle, which has setters such
 * as setRadius and a remove method.
 */
class Circle internal constructor(options: CircleOptions) {
    val center: LatLng = options.center ?: throw IllegalArgumentException("no center in CircleOptions")
    val radius: Double = options.radius
    val zIndex: Float = options.zIndex
    val strokeColor: Int = options.strokeColor
    val fillColor: Int = options.fillColor
    val strokeWidth: Float = options.strokeWidth
}
