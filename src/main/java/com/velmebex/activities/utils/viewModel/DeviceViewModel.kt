/*
 * Holds device state for the screens as LiveData: the bottom sheet options built from the user's
 * devices, the selected device, its usage modes and its proximity range. Each request runs in a
 * coroutine started with launch, calls deviceOperationService on the IO dispatcher and posts the
 * result to a LiveData. The selected device's id, serial number, name and url are also kept in
 * applicationData(). The selected-device getters fall back to those fields when optionSelected
 * holds no device, and they start a fetch by serial number at the same time. init resets the state
 * and loads devices, and update pushes the selected device's Bluetooth range into proximityRadar.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData
import com.velmebex.activities.utils.viewModel.model.BottomSheetItem
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.BottomSheetType
import com.velmebex.activities.utils.viewModel.type.DeviceOperation
import com.velmebex.activities.utils.viewModel.type.DeviceOperationStatus
import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.services.model.response.UsageModeResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.utils.utilities.Observer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent

class DeviceViewModel : AccountViewModel(), KoinComponent, Observer {
    /**
     * Device entries come first and the ADD_NEW_DEVICE and ADD_NEW_SAFE_ZONE entries come last.
     * The list is replaced as a whole and never changed in place, and bottomOptionList hands out a
     * copy of it.
     */
    private var bottomSheetOptions: MutableList<BottomSheetItem> = initBottomOptions()

    var devicesOperationStatus = MutableLiveData<DeviceOperationStatus>()
    var devicesOperation = MutableLiveData(DeviceOperation.INIT)
    var optionSelected = MutableLiveData<BottomSheetItem>()
    var usageModeData = MutableLiveData<List<UsageModeResponse>>()
    var proximityRadar = MutableLiveData<Double>()

    fun init() {
        // Each LiveData is swapped for a new instance instead of having its value cleared. Views
        // must start observing after init, because observers on the old instances receive nothing
        // more. proximityRadar is not reset here.
        devicesOperation = MutableLiveData(DeviceOperation.INIT)
        devicesOperationStatus = MutableLiveData()
        optionSelected = MutableLiveData()
        bottomSheetOptions = initBottomOptions()
        usageModeData = MutableLiveData()
        // Settings are fetched only while none are loaded, but user detail and devices are fetched
        // on every call.
        if (settingData == null) {
            findSettingData()
        }
        findUserDetail()
        findDevices()
    }

    /**
     * Unlike init, this leaves devicesOperation, usageModeData and proximityRadar as they are.
     */
    override fun clearData() {
        super.clearData()
        bottomSheetOptions = initBottomOptions()
        devicesOperationStatus = MutableLiveData()
        optionSelected = MutableLiveData()
    }

    /**
     * After this the fallback getters return 0 and empty strings until catchDeviceData stores
     * another device.
     */
    fun clearDeviceData() {
        optionSelected = MutableLiveData()
        applicationData().idOfDeviceSelected = 0L
        applicationData().serialNumberOfDeviceSelected = ""
        applicationData().nameOfDeviceSelected = ""
        applicationData().urlOfDeviceSelected = ""
    }

    fun catchDeviceData(device: Device) {
        applicationData().idOfDeviceSelected = device.id
        applicationData().serialNumberOfDeviceSelected = device.serialNumber
        applicationData().nameOfDeviceSelected = device.name
        applicationData().urlOfDeviceSelected = device.url
    }

    /**
     * When nothing is selected, checkDeviceSelected only launches the fetch, so this returns the
     * stored name at once. The fetched device reaches optionSelected later.
     */
    val deviceSelectedName: String get() {
        checkDeviceSelected()
        return if (getDeviceSelected() != null) getDeviceSelected()!!.name
    else getNameOfDeviceSelected()
    }

    fun getDeviceSelectedId(): Long {
        checkDeviceSelected()
        return if (getDeviceSelected() != null) getDeviceSelected()!!.id
        else getIdOfDeviceSelected()
    }

    val deviceSelectedUrl: String get() {
        checkDeviceSelected()
        return if (getDeviceSelected() != null) getDeviceSelected()!!.url
        else getUrlOfDeviceSelected()
    }

    /**
     * Returns a default Device() rather than null when no device is selected.
     */
    val deviceSelectedDetail: Device get() {
        checkDeviceSelected()
        return if (getDeviceSelected() != null) getDeviceSelected()!!
        else Device()
    }

    val bottomOptionList: List<BottomSheetItem> get() {
        return bottomSheetOptions.toList()
    }

    /**
     * Returns null when no DEVICE entry has this id, for example before findDevices has finished.
     */
    fun getDeviceFromList(deviceId: Long): BottomSheetItem? {
        return bottomSheetOptions.filter { it.type == BottomSheetType.DEVICE }.find { it.device.id == deviceId }
    }

    val deviceList: List<Device> get() {
        return bottomSheetOptions.filter { it.type == BottomSheetType.DEVICE }.map { it.device }.toList()
    }

    fun clearOperation() {
        devicesOperation = MutableLiveData(DeviceOperation.INIT)
        devicesOperationStatus = MutableLiveData()
    }

    fun setEditOperation() {
        devicesOperation.postValue(DeviceOperation.EDIT)
    }

    fun findDevices() {
        launch {
            val token = getCurrentToken()
            // A missing token ends the call without posting any status.
            if (token.isNullOrEmpty()) return@launch
            val response = withContext(Dispatchers.IO) { deviceOperationService.getByUser(token) }
            when (response) {
                is UseCaseResponse.Failure -> devicesOperationStatus.postValue(DeviceOperationStatus.NETWORK_ERROR)
                is UseCaseResponse.Success -> {
                    val devices = response.data
                    // For example, two devices give four entries: two DEVICE items followed by the
                    // two add entries. A null or empty list gives only the two add entries. The
                    // list is replaced before FIND_DEVICES_DONE is posted, so observers that react
                    // to the status read the new list.
                    bottomSheetOptions = if (devices.isNullOrEmpty()) initBottomOptions()
                    else deviceToBottomOption(devices)
                    devicesOperationStatus.postValue(DeviceOperationStatus.FIND_DEVICES_DONE)
                }
            }
        }
    }

    fun findDeviceBySerialNumber() {
        launch {
            val token = getCurrentToken()
            // The serial number comes from applicationData, where catchDeviceData stores it.
            val serialNumber = getSerialNumberOfDeviceSelected()
            if (token.isNullOrEmpty()) return@launch
            if (serialNumber.isNullOrEmpty()) return@launch
            val response =
                withContext(Dispatchers.IO) { deviceOperationService.getBySerialNumber(token, serialNumber) }
            // A failure is dropped without any status being posted. Success with null data throws
            // at the !! below.
            if (response is UseCaseResponse.Success) {
                val device = response.data!!
                // The connection state and range the Bluetooth scan found stay with the new copy.
                val scanned = getDeviceFromList(device.id)?.device
                // postValue delivers on the main thread later, so getDeviceSelected called right
                // after this can still return the old value.
                optionSelected.postValue(
                    BottomSheetItem(
                        type = BottomSheetType.DEVICE,
                        title = device.name,
                        device = Device(device).apply {
                            scanned?.let { isConnected = it.isConnected; bluetoothRange = it.bluetoothRange }
                        }
                    )
                )
                // Posted after optionSelected, so the detail screen is triggered once the new
                // selection has been queued.
                devicesOperation.postValue(DeviceOperation.DEVICE_DETAIL)
            }
        }
    }

    fun switchDeviceNotifications() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            // The response is not read and no status is posted for this call.
            withContext(Dispatchers.IO) { deviceOperationService.switchDeviceNotifications(token, getDeviceSelectedId()) }
        }
    }

    fun findUsageModes() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            val response =
                withContext(Dispatchers.IO) { deviceOperationService.getUsageModes(token, getDeviceSelectedId()) }
            // On failure observers get an empty list, so they always receive a list.
            when (response) {
                is UseCaseResponse.Failure -> usageModeData.postValue(listOf())
                is UseCaseResponse.Success -> usageModeData.postValue(response.data)
            }
        }
    }

    fun sendUsageMode(usageMode: String) {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            val response = withContext(Dispatchers.IO) {
                // The device id is read through getDeviceSelectedId. If no device is selected at
                // that moment, this also launches a fetch and uses the stored id.
                deviceOperationService.sedUsageMode(
                    token,
                    getDeviceSelectedId(),
                    usageMode
                )
            }
            when (response) {
                is UseCaseResponse.Failure -> devicesOperationStatus.postValue(DeviceOperationStatus.USAGE_MODE_ERROR_UPDATING)
                is UseCaseResponse.Success -> devicesOperationStatus.postValue(DeviceOperationStatus.USAGE_MODE_UPDATED)
            }
        }
    }

    /**
     * Each entry's title is the device name, and its Device is built from the response.
     */
    private fun deviceToBottomOption(devices: List<DeviceResponse>): MutableList<BottomSheetItem> {
        val deviceOption = devices.map {
            BottomSheetItem(type = BottomSheetType.DEVICE, title = it.name, device = Device(it))
        }.toList()
        return (deviceOption + BottomSheetItem(type = BottomSheetType.ADD_NEW_DEVICE) + BottomSheetItem(type = BottomSheetType.ADD_NEW_SAFE_ZONE)).toMutableList()
    }

    private fun initBottomOptions() = mutableListOf(BottomSheetItem(type = BottomSheetType.ADD_NEW_DEVICE),
        BottomSheetItem(type = BottomSheetType.ADD_NEW_SAFE_ZONE))

    /**
     * Every call made while nothing is selected launches its own fetch, so repeated getter calls
     * can start several requests at once.
     */
    private fun checkDeviceSelected() {
        if (getDeviceSelected() == null) findDeviceBySerialNumber()
    }

    private fun getDeviceSelected() = optionSelected.value?.device

    private fun getIdOfDeviceSelected() = applicationData().idOfDeviceSelected
    private fun getSerialNumberOfDeviceSelected() = applicationData().serialNumberOfDeviceSelected
    private fun getNameOfDeviceSelected() = applicationData().nameOfDeviceSelected
    private fun getUrlOfDeviceSelected() = applicationData().urlOfDeviceSelected

    /**
     * Called through Observer. No range is posted while no device is selected.
     */
    override fun update() {
        if (optionSelected.value != null && getDeviceSelected() != null)
            proximityRadar.postValue(getDeviceSelected()!!.bluetoothRange)
    }
}
