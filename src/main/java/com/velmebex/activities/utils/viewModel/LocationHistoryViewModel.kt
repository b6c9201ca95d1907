/*
 * Loads a device's location history and location points for one date and publishes each through
 * its own LiveData. Calling initialize stores the device id and then starts two separate
 * coroutines. Each coroutine fetches the current token, stops if it is missing, calls
 * DeviceOperationService on the IO dispatcher, and posts either the result or an empty response.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData

import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.model.response.Location
import com.velmebex.services.model.response.LocationHistoryResponse
import com.velmebex.services.model.response.LocationPointsResponse
import com.velmebex.services.model.response.Point
import com.velmebex.services.model.response.UseCaseResponse

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.inject

class LocationHistoryViewModel() : BaseViewModel(), KoinComponent {
    internal val deviceOperationService: DeviceOperationService by inject()
    var locationHistory: MutableLiveData<LocationHistoryResponse> = MutableLiveData()
    var locationPoints: MutableLiveData<LocationPointsResponse> = MutableLiveData()
    var deviceId: Long = 0

    init {
        locationHistory = MutableLiveData()
        locationPoints = MutableLiveData()
    }

    /**
     * The id must be stored before findLocations runs, because both launched requests read the
     * deviceId field rather than a parameter.
     */
    fun initialize(deviceId: Long, date: Date,measureSystem: String){
        this.deviceId = deviceId
        findLocations(date,measureSystem)

    }

    /**
     * Returns null until a points response has been posted, or when that response has no points.
     */
    fun getPoints(): List<Point>? {
        return locationPoints.value?.points?.toList()
    }

    val locationList: List<Location>? get() {
        return locationHistory.value?.locations?.toList()
    }

    /**
     * The two requests run independently with no ordering, so observers may receive history and
     * points in either order.
     */
    fun findLocations(date: Date,measureSystem: String) {
        findLocationHistory(date,measureSystem)
        findLocationPoints(date)

    }


    private fun findLocationHistory(date: Date, measureSystem: String) {
        launch {
            val token = getCurrentToken()
            // Without a token no request is made and the LiveData keeps its previous value, so
            // observers are not notified.
            if (token.isNullOrEmpty()) return@launch
            when (val useCaseResponse =
                withContext(Dispatchers.IO) {
                    deviceOperationService.getLocationHistory(
                        token,
                        deviceId,
                        date,
                        measureSystem
                    )
                }) {
                is UseCaseResponse.Failure -> {
                    // On failure an empty response is posted instead of keeping the old data, so
                    // observers still fire and a stale date is not shown.
                    locationHistory.postValue(LocationHistoryResponse())
                }
                is UseCaseResponse.Success -> {
                    locationHistory.postValue(useCaseResponse.data!!)
                }
            }
        }
    }

    private fun findLocationPoints(date: Date) {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            when (val useCaseResponse =
                withContext(Dispatchers.IO) {
                    deviceOperationService.getLocationPoints(
                        token,
                        deviceId,
                        date
                    )
                }) {
                is UseCaseResponse.Failure -> {
                    // Same failure handling as the history request: an empty
                    // LocationPointsResponse replaces any earlier points.
                    locationPoints.postValue(LocationPointsResponse())
                }
                is UseCaseResponse.Success -> {
                    locationPoints.postValue(useCaseResponse.data!!)
                }
            }
        }
    }


}
