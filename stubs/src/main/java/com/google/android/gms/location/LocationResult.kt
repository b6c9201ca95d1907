// Stand-in for Play services' LocationResult: a batch of fixes, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult private constructor(val locations: List<Location>) {
    /** The newest fix in the batch, or null for an empty batch. */
    val lastLocation: Location? get() = locations.lastOrNull()

    override fun toString(): String = "LocationResult[locations: $locations]"

    companion object {
        @JvmStatic
        fun create(locations: List<Location>?): LocationResult = LocationResult(locations.orEmpty().toList())
    }
}
