/*
 * Outcomes of device registration, covering availability, photo upload, network failure and OK;
 * message is shared per constant.
 */
package com.velmebex.activities.utils.viewModel.type

enum class DeviceRegistrationStatus {
    AVAILABLE,
    NOT_AVAILABLE,
    UPLOAD_PHOTO_ERROR,
    UPLOAD_PHOTO_DONE,
    NETWORK_ERROR,
    OK,
    ;
    var message: String = ""
}
