// Stand-in for Play services' FusedLocationProviderClient, handing on to
// android.location.LocationManager: the last location is the newest last-known fix over the
// providers; updates register a LocationListener on the providers the request's priority calls
// for and deliver each fix to the LocationCallback as a LocationResult. Results are real Tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Newest last-known fix from any provider; null if none has one. */
    val lastLocation: Task<Location?>
        get() {
            var newest: Location? = null
            var denied: SecurityException? = null
            for (provider in locationManager.allProviders) {
                val fix = try {
                    locationManager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    denied = e
                    null
                } ?: continue
                if (newest == null || fix.elapsedRealtimeNanos > newest.elapsedRealtimeNanos ||
                    (fix.elapsedRealtimeNanos == newest.elapsedRealtimeNanos && fix.time > newest.time)
                ) newest = fix
            }
            if (newest == null && denied != null) return Tasks.forException(denied)
            return Tasks.forResult(newest)
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeListener(callback)
        val listener = LocationListener { location ->
            callback.onLocationResult(LocationResult.create(listOf(location)))
        }
        val target = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        val providers = providersFor(request.priority)
        try {
            providers.forEach {
                locationManager.requestLocationUpdates(it, request.interval, request.smallestDisplacement, listener, target)
            }
        } catch (e: SecurityException) {
            locationManager.removeUpdates(listener)
            return Tasks.forException(e)
        }
        synchronized(listeners) { listeners[callback] = listener }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        removeListener(callback)
        return Tasks.forResult(null)
    }

    private fun removeListener(callback: LocationCallback) {
        val old = synchronized(listeners) { listeners.remove(callback) } ?: return
        locationManager.removeUpdates(old)
    }

    private fun providersFor(priority: Int): List<String> {
        val all = locationManager.allProviders
        val wanted = when (priority) {
            LocationRequest.PRIORITY_HIGH_ACCURACY ->
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            LocationRequest.PRIORITY_NO_POWER -> listOf(LocationManager.PASSIVE_PROVIDER)
            else -> listOf(LocationManager.NETWORK_PROVIDER)
        }.filter { it in all }
        return wanted.ifEmpty { listOf(LocationManager.PASSIVE_PROVIDER).filter { it in all } }
    }

    companion object {
        /** Callbacks are shared across clients, as with the real service: any client can remove them. */
        private val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
