// Stand-in for Play services' LocationRequest: how often and how precisely location updates are
// wanted; FusedLocationProviderClient maps the priority onto LocationManager providers.
package com.google.android.gms.location

class LocationRequest {
    var interval: Long = 60 * 60 * 1000L
    var fastestInterval: Long = interval / 6
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
    var smallestDisplacement: Float = 0f

    override fun toString(): String =
        "LocationRequest[priority=$priority interval=$interval fastest=$fastestInterval]"

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104
        const val PRIORITY_NO_POWER = 105
    }
}
