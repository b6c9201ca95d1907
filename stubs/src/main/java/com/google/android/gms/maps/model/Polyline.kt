// Stand-in for the Google Maps SDK's Polyline and PolylineOptions: a line through points, with
// colour, width, start cap and joint type, held by a GoogleMap.
package com.google.android.gms.maps.model

class PolylineOptions {
    private val pointList = mutableListOf<LatLng>()
    val points: List<LatLng> get() = pointList.toList()
    var color: Int = 0xFF000000.toInt()
        private set
    var width: Float = 10f
        private set
    var startCap: Cap? = null
        private set
    var jointType: Int = JointType.DEFAULT
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { pointList.addAll(points) }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
    fun startCap(cap: Cap): PolylineOptions = apply { startCap = cap }
    fun jointType(type: Int): PolylineOptions = apply { jointType = type }
}

class Polyline internal constructor(options: PolylineOptions) {
    val points: List<LatLng> = options.points
    val color: Int = options.color
    val width: Float = options.width
    val startCap: Cap? = options.startCap
    val jointType: Int = options.jointType
}
