/*
 * Builds a snapshot of a DeviceResponse, copying most fields and deriving its status,
 * safe-location and service-plan flags. The default argument builds a Device from an empty
 * DeviceResponse. bluetoothRange and isConnected start at 0.0 and false and are not read from the
 * response.
 */
package com.velmebex.activities.utils.viewModel.model

import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.services.model.response.type.DeviceStatus
import com.velmebex.services.model.response.type.LocationStatus
import com.velmebex.services.model.response.type.ServicePlanStatus
import com.velmebex.utils.data.DeviceUtils
import java.util.Date

class Device(device: DeviceResponse = DeviceResponse()) {
    val id: Long = device.id
    val serialNumber: String = device.serialNumber
    val name: String = device.name
    val status: DeviceStatus = DeviceUtils.getStatus(device.status)
    val type: String = device.type
    var usageMode: String = device.usageMode

    val url: String = device.url
    val locationId: Long = device.lastLocationId
    val locationDescription: String = device.lastSpecification
    val locationStatus: LocationStatus = device.locationStatus
    /**
     * A non-zero location id counts as safe, so 0L gives false and any other id gives true.
     */
    val isSafeLocation: Boolean = device.lastLocationId != 0L
    var latitude: Double = device.lastLatitude
    var longitude: Double = device.lastLongitude
    val lastLocationUpdate: Date? = device.lastLocationUpdate
    val accuracy: Double = device.lastAccuracy
    val battery: Int = device.battery
    val batteryRemaining:String = device.remainingBattery
    //bluethooth range
    var bluetoothRange = 0.0

    var isConnected = false

    val servicePlanStatus: ServicePlanStatus = device.servicePlanStatus
    val nextBillingDate: Date? = device.servicePlanNextBilling
    val expirationDate: Date? = device.servicePlanExpiration
    val enablePushNotification: Boolean = device.enablePushNotification
    /**
     * This must stay below servicePlanStatus, because initializers run top to bottom and an
     * earlier read would see it unset.
     */
    val hasActiveServicePlan: Boolean =
        DeviceUtils.isServicePlanAlreadySet(servicePlanStatus)
    val bluetoothId:String= device.bluetoothId

}
