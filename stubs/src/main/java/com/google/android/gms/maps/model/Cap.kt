// Stand-in for the Google Maps SDK's polyline line-end caps (Cap, SquareCap) and JointType
// constants: plain values a Polyline keeps.
package com.google.android.gms.maps.model

open class Cap internal constructor(val type: Int) {
    override fun toString(): String = "[Cap: type=$type]"
}

class SquareCap : Cap(1)

object JointType {
    const val DEFAULT = 0
    const val BEVEL = 1
    const val ROUND = 2
}
