/*
 * Builds one device registration request from several calls and runs the remote steps against it,
 * reporting each outcome through one LiveData status. The setters fill the shared request,
 * findDeviceBySerialNumber fills in its deviceId from the server, uploadDeviceImage stores the
 * returned icon URL in it, and saveDeviceDetails sends the whole request. Each remote call runs on
 * the IO dispatcher only when the current token is non-empty; otherwise it returns without posting
 * any status.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData
import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.DeviceRegistrationStatus
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.model.request.DeviceRegistrationRequest
import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.services.model.response.UseCaseResponse
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class DeviceManualRegistrationViewModel : BaseViewModel(), KoinComponent {

    /**
     * Shared, mutable request that every setter and remote step reads or updates; its fields
     * persist across calls until init replaces it.
     */
    internal var deviceRegistrationRequest: DeviceRegistrationRequest = DeviceRegistrationRequest()
    private val deviceOperationService: DeviceOperationService by inject()

    var deviceRegistrationStatus: MutableLiveData<DeviceRegistrationStatus> = MutableLiveData()

    /**
     * Replaces the LiveData instance too, so observers must attach after calling init or they will
     * not see later posts.
     */
    fun init() {
        deviceRegistrationRequest = DeviceRegistrationRequest()
        deviceRegistrationStatus = MutableLiveData()
    }

    /**
     * Overwrites all four request fields at once from the chosen device.
     */
    fun setDeviceData(device: Device) {
        deviceRegistrationRequest.apply {
            this.deviceId = device.id
            this.serialNumber = device.serialNumber
            this.deviceName = device.name
            this.iconUrl = device.url
        }
    }

    fun setSerialNumber(serialNumber: String) {
        deviceRegistrationRequest.apply { this.serialNumber = serialNumber }
    }

    fun setDetailData(name: String) {
        deviceRegistrationRequest.apply { this.deviceName = name }
    }

    fun findDeviceBySerialNumber() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch

            // A found device's id replaces deviceId, so later uploads and saves target that
            // device.
            when (val response = withContext(Dispatchers.IO) { getDeviceBySerialNumber(token) }) {
                is UseCaseResponse.Failure ->
                    deviceRegistrationStatus.postValue(DeviceRegistrationStatus.NOT_AVAILABLE)
                is UseCaseResponse.Success -> {
                    setDeviceId(response.data!!.id)
                    deviceRegistrationStatus.postValue(DeviceRegistrationStatus.AVAILABLE)
                }
            }
        }
    }

    fun saveDeviceDetails() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch

            when (withContext(Dispatchers.IO) { sendDeviceDetails(token) }) {
                is UseCaseResponse.Failure ->
                    deviceRegistrationStatus.postValue(DeviceRegistrationStatus.NETWORK_ERROR)
                is UseCaseResponse.Success ->
                    deviceRegistrationStatus.postValue(DeviceRegistrationStatus.OK)
            }
        }
    }

    fun uploadDeviceImage(file: File?) {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty() || file == null) return@launch

            // deviceId must already be set by setDeviceData or a successful lookup.
            when (val response = withContext(Dispatchers.IO) {
                deviceOperationService.uploadDeviceImage(token, deviceRegistrationRequest.deviceId!!, file)
            }) {
                is UseCaseResponse.Failure -> {
                    // Clearing the icon URL keeps a failed upload from leaving an earlier image in
                    // the saved details.
                    deviceRegistrationRequest.apply { this.iconUrl = "" }
                    deviceRegistrationStatus.postValue(DeviceRegistrationStatus.UPLOAD_PHOTO_ERROR)
                }
                is UseCaseResponse.Success -> {
                    deviceRegistrationRequest.apply { this.iconUrl = response.data!!.imageUrl }
                    deviceRegistrationStatus.postValue(DeviceRegistrationStatus.UPLOAD_PHOTO_DONE)
                }
            }
        }
    }

    private fun setDeviceId(deviceId: Long) {
        deviceRegistrationRequest.apply { this.deviceId = deviceId }
    }

    /**
     * serialNumber must already be set by setDeviceData or setSerialNumber before the lookup runs.
     */
    private fun getDeviceBySerialNumber(token: String): UseCaseResponse<DeviceResponse> {
        deviceRegistrationRequest.apply {
            return deviceOperationService.getBySerialNumber(token, this.serialNumber!!)
        }
    }

    /**
     * Sends the request as it stands, including any icon URL stored by a prior upload.
     */
    private fun sendDeviceDetails(token: String): UseCaseResponse<Void?> {
        return deviceOperationService.saveOrUpdateDevice(token, deviceRegistrationRequest)
    }
}
