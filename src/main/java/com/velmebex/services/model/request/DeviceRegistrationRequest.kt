/*
 * Request body for saveOrUpdateDevice. Its nullable fields default to 0 or empty strings, and
 * being a data class it gets copy().
 */
package com.velmebex.services.model.request

data class DeviceRegistrationRequest(
        internal var deviceId: Long? = 0,
        internal var serialNumber: String? = "",
        internal var deviceName: String? = "",
        internal var iconUrl: String? = "")
