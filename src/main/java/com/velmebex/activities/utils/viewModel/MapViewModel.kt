package com.velmebex.activities.utils.viewModel

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location

import androidx.lifecycle.MutableLiveData

import com.velmebex.activities.utils.base.BaseViewModel
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.model.LatLng

import java.util.concurrent.TimeUnit

import org.koin.core.KoinComponent

class MapViewModel : BaseViewModel(), KoinComponent {

    /**
     * Fused Location Provider
     */
    internal lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * These three are set only by requestFusedLocationProvider, so reading them before that call
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var locationCallback: LocationCallback
    internal lateinit var locationRequest: LocationRequest

    var locationUpdateState = MutableLiveData(false)
    var personalLocation = MutableLiveData<Location>()

    /**
     * Throws if no location has been delivered yet. personalLocation is only filled by
     * locationCallback, so check its value before calling this.
     */
    fun getPersonalLatLng(): LatLng =
        LatLng(personalLocation.value!!.latitude, personalLocation.value!!.longitude)

    fun requestFusedLocationProvider(context: Context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                personalLocation.value = locationResult.lastLocation
            }
        }
        createLocationRequest(context)
    }

    private fun createLocationRequest(context: Context) {
        locationRequest = LocationRequest().apply {
            // Sets the desired interval for active location updates. This interval is inexact. You
            // may not receive updates at all if no location sources are available, or you may
            // receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            interval = TimeUnit.SECONDS.toMillis(10)

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            fastestInterval = TimeUnit.SECONDS.toMillis(5)

            // The settings check below is built from this request, so it demands the settings that
            // high accuracy needs.
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        // Check whether GPS function is turned on.
        val gpsTask = LocationServices.getSettingsClient(context)
            .checkLocationSettings(builder.build())
        gpsTask.addOnSuccessListener {
            // Only a passing settings check sets this to true. A failure leaves the previous
            // value, which starts as false.
            locationUpdateState.postValue(true)
        }
        gpsTask.addOnFailureListener {
            if (it is ResolvableApiException) {
                try {
                    // Show a dialog asking the user to change the location settings.
                    it.startResolutionForResult(context as Activity, 2)
                } catch (ignore: IntentSender.SendIntentException) {
                }
            }
        }
    }
}
