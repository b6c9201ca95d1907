// Stand-in for Play services' SettingsClient: checks a LocationSettingsRequest against
// LocationManager's providers. Met -> LocationSettingsResponse; unmet but fixable -> a real
// ResolvableApiException whose resolution opens the system location settings; no provider at
// all -> ApiException(SETTINGS_CHANGE_UNAVAILABLE).
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(context: Context) {

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val all = locationManager.allProviders
        val hasGps = LocationManager.GPS_PROVIDER in all
        val hasNetwork = LocationManager.NETWORK_PROVIDER in all
        val gpsOn = hasGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkOn = hasNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        var needsChange = false
        for (r in request.locationRequests) {
            when (r.priority) {
                LocationRequest.PRIORITY_NO_POWER -> Unit
                LocationRequest.PRIORITY_HIGH_ACCURACY -> {
                    if (!hasGps && !hasNetwork) return unavailable()
                    if (!(if (hasGps) gpsOn else networkOn)) needsChange = true
                }
                else -> {
                    if (!hasGps && !hasNetwork) return unavailable()
                    if (!networkOn && !gpsOn) needsChange = true
                }
            }
        }
        if (!needsChange) return Tasks.forResult(LocationSettingsResponse(gpsOn, networkOn))

        val settings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val resolution = PendingIntent.getActivity(appContext, 0, settings, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(
            ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings not satisfied", resolution))
        )
    }

    private fun unavailable(): Task<LocationSettingsResponse> =
        Tasks.forException(ApiException(Status(SETTINGS_CHANGE_UNAVAILABLE, "No location provider on this device")))

    private companion object {
        const val SETTINGS_CHANGE_UNAVAILABLE = 8502
    }
}
