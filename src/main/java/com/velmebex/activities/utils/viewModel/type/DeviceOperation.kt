/*
 * Lists device operations, starting from INIT, through editing, detail, location, radar, history,
 * service plan, notification, use mode and new safe location.
 */
package com.velmebex.activities.utils.viewModel.type

enum class DeviceOperation {
    INIT,
    EDIT,
    DEVICE_DETAIL,
    LOCATION_STATUS,
    PROXIMITY_RADAR,
    LOCATION_HISTORY,
    SERVICE_PLAN,
    NOTIFICATION,
    USE_MODE,
    NEW_SAFE_LOCATION,
}
