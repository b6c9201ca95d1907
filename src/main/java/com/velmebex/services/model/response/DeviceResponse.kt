/*
 * Maps one device's record from a JSON response into a Gson-deserialised data class: identity,
 * status, last reported position, battery, Bluetooth and range settings, and service plan state.
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * and Gson fills only the fields that are present in the JSON, leaving the rest at their defaults.
 */
package com.velmebex.services.model.response

import com.velmebex.services.model.response.type.LocationStatus
import com.velmebex.services.model.response.type.ServicePlanStatus
import com.google.gson.annotations.SerializedName
import java.util.Date

data class DeviceResponse(
    @SerializedName("DeviceId")
    val id: Long = 0L,

    @SerializedName("SerialNumber")
    val serialNumber:String = "",

    @SerializedName("DeviceName")
    val name:String = "",

    @SerializedName("Status")
    val status: String = "",

    @SerializedName("IconUrl")
    val url: String = "",

    @SerializedName("UsageMode")
    val usageMode: String = "",

    @SerializedName("DeviceType")
    val type: String = "",

    @SerializedName("ActivationDate")
    val activationDate: Date? = null,

    @SerializedName("CustomerId")
    val customerId: String = "",

    @SerializedName("LocationStatus")
    val locationStatus: LocationStatus = LocationStatus.STANDING,

    @SerializedName("LastSafeLocationId")
    val lastLocationId:Long = 0L,

    @SerializedName("LastLatitude")
    val lastLatitude: Double = 0.0,

    @SerializedName("LastLongitude")
    val lastLongitude: Double = 0.0,

    @SerializedName("LastAccuracy")
    val lastAccuracy: Double = 0.0,

    @SerializedName("lastPositionType")
    val lastLocationType:String = "",

    @SerializedName("LastLocationPhotoUrl")
    val lastLocationUrl:String = "",

    @SerializedName("LastPositionUpdate")
    val lastLocationUpdate: Date? = null,

    @SerializedName("LastLocationGeneralDescription")
    val lastDescription:String = "",

    @SerializedName("LastLocationSpecificDescription")
    val lastSpecification:String = "",

    @SerializedName("Battery")
    val battery:Int = 0,

    @SerializedName("LastBatteryUpdate")
    val lastBatteryUpdate: Date? = null,

    @SerializedName("RemainingBattery")
    val remainingBattery:String = "",

    @SerializedName("HasBluetooth")
    val bluetooth: Boolean = false,

    @SerializedName("BluetoothID")
    val bluetoothId:String = "",

    @SerializedName("isConnected")
    val connected:Boolean = false,

    @SerializedName("feet")
    val feet:Int = 0,

    @SerializedName("shortRangeAlarmActivated")
    val shortRangeAlarmActivated: Boolean = false,

    @SerializedName("rangeFeedbackActivated")
    val rangeFeedbackActivated: Boolean = false,

    @SerializedName("ServicePlanStatus")
    val servicePlanStatus: ServicePlanStatus = ServicePlanStatus.DISABLED,

    @SerializedName("ServicePlanExpirationDate")
    val servicePlanExpiration: Date? = null,

    @SerializedName("NextBillingDate")
    val servicePlanNextBilling: Date? = null,

    @SerializedName("ActiveServicePlan")
    val servicePlan:Boolean = false,

    @SerializedName("EnablePushNotifications")
    val enablePushNotification:Boolean = false


)
