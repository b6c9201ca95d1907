/*
 * Holds the state for creating, editing, listing and deleting a user's safe zones, and calls
 * SafeZoneOperationService for each of these. The setters fill one mutable SafeZoneRequest.
 * validateZoneRequest checks it, and saveZoneDetails or updateZoneDetails sends it. For an edit,
 * setZoneSelectedData must first copy the zone held in optionSelected into that request. Results
 * come back through LiveData: safeZoneStatus carries validation and save/update outcomes, while
 * safeZoneOperation carries list and delete outcomes.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData

import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.activities.utils.base.BottomSheetModal
import com.velmebex.activities.utils.viewModel.type.SafeZoneOperation
import com.velmebex.activities.utils.viewModel.type.SafeZoneStatus
import com.velmebex.services.SafeZoneOperationService
import com.velmebex.services.model.request.SafeZoneRequest
import com.velmebex.services.model.response.SafeZoneResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.utils.data.IntegerUtils
import com.velmebex.utils.data.StringUtils
import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.inject

class SafeZoneViewModel : BaseViewModel(), KoinComponent {

    private val safeZoneOperationService: SafeZoneOperationService by inject()
    lateinit var bottomSheetModal: BottomSheetModal

    /**
     * Shared by create and edit, and only clearData replaces it, so fields copied from an earlier
     * selected zone (safeLocationId included) stay set until then.
     */
    private var safeZoneRequest = SafeZoneRequest()
    /**
     * Filled only by findSafeZones, which sets it to an empty list when the fetch fails.
     */
    var safeZoneList: List<SafeZoneResponse> = ArrayList()
    var optionSelected: MutableLiveData<SafeZoneResponse?> = MutableLiveData()
    var safeZoneStatus: MutableLiveData<SafeZoneStatus> = MutableLiveData(SafeZoneStatus.INIT)
    var safeZoneOperation: MutableLiveData<SafeZoneOperation> = MutableLiveData(SafeZoneOperation.INIT)


    /**
     * Swaps in new LiveData objects instead of resetting their values, so observers of the old
     * instances get nothing further until they observe the new ones.
     */
    override fun clearData(){
        safeZoneRequest = SafeZoneRequest()
        safeZoneList = ArrayList()
        optionSelected = MutableLiveData()
        safeZoneStatus = MutableLiveData(SafeZoneStatus.INIT)
        clearOperationData()
    }

    /**
     * Replaces safeZoneOperation before fetching, so an observer of the previous instance never
     * sees this fetch's outcome.
     */
    fun init(){
        safeZoneOperation = MutableLiveData(SafeZoneOperation.INIT)
        findSafeZones()
    }

    fun setZoneName(name: String) {
        safeZoneRequest.name = name
    }

    fun setZoneAccuracy(accuracy: Double){
        safeZoneRequest.accuracy = accuracy
    }

    fun setZoneEnableNotification(isNotificationEnable: Boolean) {
        safeZoneRequest.notificationEnabled = isNotificationEnable
    }

    fun setZoneLocation(latitude: Double,longitude: Double){
        safeZoneRequest.latitude = latitude
        safeZoneRequest.longitude = longitude
    }

    /**
     * Needs optionSelected to hold a zone, or the first !! throws. Copying locationId makes the
     * following update target that zone.
     */
    fun setZoneSelectedData(){
        safeZoneRequest.safeLocationId = selectedZone()!!.locationId
        setZoneName(selectedZone()!!.name)
        setZoneAccuracy(selectedZone()!!.accuracy)
        setZoneEnableNotification(selectedZone()!!.notificationEnable)
        setZoneLocation(
            selectedZone()!!.latitude,
            selectedZone()!!.longitude
        )
    }

    fun selectedZone(): SafeZoneResponse? = optionSelected.value

    /**
     * A null or any other operation value yields false.
     */
    fun isEditOperation(): Boolean {
        return listOf(SafeZoneOperation.EDIT,SafeZoneOperation.EDIT_MENU)
            .contains(safeZoneOperation.value)
    }

    fun clearOperationData() {
        safeZoneOperation = MutableLiveData(SafeZoneOperation.INIT)
    }

    /**
     * Like setZoneSelectedData, it throws when no zone is selected.
     */
    fun getOptionSelectedLocation(): LatLng {
        return LatLng(selectedZone()!!.latitude,selectedZone()!!.longitude)
    }

    fun validateZoneRequest() {

        // Checks run in order and only the first failure is posted. For example, a blank name with
        // an out-of-range accuracy posts INVALID_NAME alone. postValue delivers the status later
        // on the main thread, not during this call.
        when {
            !StringUtils.isValidName(safeZoneRequest.name) -> {
                safeZoneStatus.postValue(SafeZoneStatus.INVALID_NAME)
            }
            !IntegerUtils.ACCURACY_RANGE_RADIUS.contains(safeZoneRequest.accuracy) -> {
                safeZoneStatus.postValue(SafeZoneStatus.INVALID_ACCURACY)
            }
            else -> {
                safeZoneStatus.postValue(SafeZoneStatus.VALID_REQUEST)
            }
        }
    }

    fun saveZoneDetails() {
        launch {
            val token = getCurrentToken()
            // With a null or empty token the coroutine stops without posting any status, so
            // observers keep the previous value.
            if (token.isNullOrEmpty()) return@launch
            // The service call runs on the IO dispatcher, and the result is handled back in the
            // launching context.
            val response = withContext(Dispatchers.IO) {
                safeZoneOperationService.saveNewZone(token,safeZoneRequest)
            }
            // Only Failure and Success are handled; any other response leaves safeZoneStatus
            // unchanged.
            if (response is UseCaseResponse.Failure) {
                safeZoneStatus.postValue(SafeZoneStatus.NETWORK_ERROR)
            } else if (response is UseCaseResponse.Success) {
                safeZoneStatus.postValue(SafeZoneStatus.OK)
            }
        }
    }

    fun updateZoneDetails() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            val response = withContext(Dispatchers.IO) {
                safeZoneOperationService.updateSafeZone(token,safeZoneRequest)
            }
            if (response is UseCaseResponse.Failure) {
                safeZoneStatus.postValue(SafeZoneStatus.NETWORK_ERROR)
            } else if (response is UseCaseResponse.Success) {
                safeZoneStatus.postValue(SafeZoneStatus.OK)
            }
        }
    }

    fun findSafeZones() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            val response = withContext(Dispatchers.IO) {
                safeZoneOperationService.getByUser(token)
            }
            if (response is UseCaseResponse.Failure) {
                safeZoneList = ArrayList()
                safeZoneOperation.postValue(SafeZoneOperation.ERROR)
            } else if (response is UseCaseResponse.Success) {
                // Assumes a successful response always carries data; a null data throws here.
                safeZoneList = response.data!!.toMutableList()
                safeZoneOperation.postValue(SafeZoneOperation.FIND_LIST_SUCCESSFULLY)
            }
        }
    }

    fun deleteSafeZone() {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty()) return@launch
            val response = withContext(Dispatchers.IO) {
                // The selected zone is read when the IO block runs, so it must still be set at
                // that point, not only when deletion was requested.
                safeZoneOperationService.deleteSafeZone(token,optionSelected.value!!.locationId)
            }
            if (response is UseCaseResponse.Failure) {
                safeZoneOperation.postValue(SafeZoneOperation.ERROR)
            } else if (response is UseCaseResponse.Success) {
                // safeZoneList is not changed here, so the deleted zone stays in it until
                // findSafeZones runs again.
                safeZoneOperation.postValue(SafeZoneOperation.DELETE_SUCCESSFULLY)
            }
        }
    }
}
