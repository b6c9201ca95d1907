// Stand-in for Play services' LocationCallback: receives the fixes FusedLocationProviderClient
// gets from LocationManager.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
