// Stand-in for Play services' LocationSettingsRequest (+ Builder) and LocationSettingsResponse:
// the location requests whose needs SettingsClient checks against the device's providers, and the
// provider states found when they are met.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        fun addLocationRequest(request: LocationRequest): Builder = apply { requests.add(request) }
        fun build(): LocationSettingsRequest = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse internal constructor(
    val isGpsUsable: Boolean,
    val isNetworkLocationUsable: Boolean
)
