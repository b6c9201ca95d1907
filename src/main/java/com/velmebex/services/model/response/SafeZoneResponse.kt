/*
 * Holds one safe location read from JSON, each property bound to a capitalised key.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * Only longitude is a var, so it alone can change after parsing.
 */
data class SafeZoneResponse(
    @SerializedName("SafeLocationId") val locationId: Long = 0,

    @SerializedName("Name") val name: String = "",

    @SerializedName("Latitude") val latitude: Double = 0.0,

    @SerializedName("Longitude") var longitude: Double = 0.0,

    @SerializedName("Accuracy") val accuracy: Double = 0.0,

    @SerializedName("NotificationEnabled") val notificationEnable: Boolean = false
)
