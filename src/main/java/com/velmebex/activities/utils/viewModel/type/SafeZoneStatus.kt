/*
 * Results of validating and saving a safe zone, with a message carried on the shared constant.
 */
package com.velmebex.activities.utils.viewModel.type

enum class SafeZoneStatus {
    INIT,
    INVALID_NAME,
    INVALID_ACCURACY,
    VALID_REQUEST,
    NETWORK_ERROR,
    OK
    ;
    var message: String = ""
}
