/*
 * Outcomes of device calls: a network failure, device lookup done, and the three stages of a
 * use-mode update.
 */
package com.velmebex.activities.utils.viewModel.type

enum class DeviceOperationStatus {
    NETWORK_ERROR,
    FIND_DEVICES_DONE,
    USAGE_MODE_UPDATING,
    USAGE_MODE_UPDATED,
    USAGE_MODE_ERROR_UPDATING,
}
