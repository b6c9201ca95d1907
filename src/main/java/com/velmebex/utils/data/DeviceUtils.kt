package com.velmebex.utils.data

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.model.response.type.DeviceStatus
import com.velmebex.services.model.response.type.ServicePlanStatus

/**
 * Rules about a device's status, location, battery and service plan shared by the map, the bottom
 * sheet and the detail screen.
 */
object DeviceUtils {

    private const val BATTERY_FULL = 75
    private const val BATTERY_MEDIUM = 50
    private const val BATTERY_LOW = 25

    /**
     * Reads the status text of the API. Case, spaces, dashes and underscores are ignored, so
     * "RF_OFF", "RfOff" and "rf-off" all give RF_OFF. An empty or unknown text gives NORMAL.
     */
    fun getStatus(status: String): DeviceStatus {
        val key = normalize(status)
        return DeviceStatus.values().firstOrNull { normalize(it.name) == key } ?: DeviceStatus.NORMAL
    }

    /**
     * A location is known when the coordinates are valid and not both 0.0, the value the API
     * leaves when no position was ever reported.
     */
    fun hasLocation(device: Device): Boolean {
        val latitude = device.latitude
        val longitude = device.longitude
        if (latitude.isNaN() || longitude.isNaN()) return false
        if (latitude == 0.0 && longitude == 0.0) return false
        return latitude in -90.0..90.0 && longitude in -180.0..180.0
    }

    /**
     * The server cannot reach the device: it reports itself unreachable, was disabled or was never
     * activated.
     */
    fun isDeviceUnreachable(device: Device): Boolean {
        return device.status == DeviceStatus.UNREACHABLE ||
                device.status == DeviceStatus.DISABLED ||
                device.status == DeviceStatus.NON_ACTIVATED
    }

    /**
     * The last location can be shown: it is known and the device is reachable.
     */
    fun isRepresentable(device: Device): Boolean {
        return hasLocation(device) && !isDeviceUnreachable(device)
    }

    /**
     * A plan in use: active or on trial. Activating, expired, disabled and suspended plans are not
     * set.
     */
    fun isServicePlanAlreadySet(servicePlanStatus: ServicePlanStatus): Boolean {
        return servicePlanStatus == ServicePlanStatus.ACTIVE || servicePlanStatus == ServicePlanStatus.TRIAL
    }

    fun isServicePlanActive(device: Device): Boolean {
        return device.servicePlanStatus == ServicePlanStatus.ACTIVE
    }

    fun isServicePlanActivating(device: Device): Boolean {
        return device.servicePlanStatus == ServicePlanStatus.ACTIVATING
    }

    fun isServicePlanDisabled(device: Device): Boolean {
        return device.servicePlanStatus == ServicePlanStatus.DISABLED
    }

    /**
     * The plan is set, but the device itself has not been activated yet.
     */
    fun needServicePlanActivation(device: Device): Boolean {
        return isServicePlanAlreadySet(device.servicePlanStatus) && device.status == DeviceStatus.NON_ACTIVATED
    }

    /**
     * Battery icon for the level in percent: full from 75, medium from 50, low from 25, empty
     * below.
     */
    fun batteryIcon(device: Device, resources: Resources): Bitmap {
        val icon = when {
            device.battery >= BATTERY_FULL -> R.mipmap.ic_battery_full
            device.battery >= BATTERY_MEDIUM -> R.mipmap.ic_battery_medium
            device.battery >= BATTERY_LOW -> R.mipmap.ic_battery_low
            else -> R.mipmap.ic_battery_empty
        }
        return BitmapFactory.decodeResource(resources, icon)
    }

    private fun normalize(value: String): String {
        return value.filter { it.isLetterOrDigit() }.uppercase()
    }
}
