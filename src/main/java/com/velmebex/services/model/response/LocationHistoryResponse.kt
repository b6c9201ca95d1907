/*
 * Carries one device's location history for one date. It holds standing-time, moving-time and
 * distance totals, the times each paired with a text form, plus the Location entries.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * locations defaults to an empty list, so a reply without Locations gives no entries rather than
 * null.
 */
data class LocationHistoryResponse(
    @SerializedName("DeviceId")
    val deviceId: Long = 0,
    @SerializedName("Date")
    val date: Date? = null,
    @SerializedName("TotalStandingTime")
    val standingTime: Double = 0.0,
    @SerializedName("TotalStandingTimeStr")
    val standingTimeText: String = "",
    @SerializedName("TotalMovingTime")
    val movingTime: Double = 0.0,
    @SerializedName("TotalMovingTimeStr")
    val movingTimeText: String = "",
    @SerializedName("TotalDistance")
    val distance: Double = 0.0,
    @SerializedName("Locations")
    val locations: List<Location> = listOf()
)
