/*
 * Carries one safe zone's id, position, accuracy, name and notification flag, each with a default
 * value.
 */
package com.velmebex.services.model.request

data class SafeZoneRequest(
    internal var safeLocationId: Long = 0,
    internal var latitude: Double = 0.0,
    internal var longitude: Double = 0.0,
    internal var accuracy: Double = 0.0,
    internal var name: String = "",
    internal var notificationEnabled: Boolean? = false
)
