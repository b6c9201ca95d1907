/*
 * Holds one timeline entry as Gson reads it, with JSON keys that differ from the property names.
 * For example, DistanceFromLastStandingLocation fills distance. Every field has a default, so keys
 * absent from the JSON keep it.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Since every parameter has a default, Kotlin also emits a no-argument constructor, which Gson can
 * call before setting the present fields.
 */
data class Location(
    @SerializedName("StartDate")
    val startDate: Date? = null,
    @SerializedName("EndDate")
    val endDate: Date? = null,
    @SerializedName("LocationType")
    val locationType: LocationType? = null,
    @SerializedName("StandingTime")
    val standingTime: Double = 0.0,
    @SerializedName("DistanceFromLastStandingLocation")
    val distance: Double = 0.0,
    @SerializedName("MovementFromLastStandingLocationText")
    val distanceText: String = "",
    @SerializedName("MovementDurationFromLastStandingLocation")
    val duration: Double = 0.0,
    @SerializedName("MovementDurationFromLastStandingLocationStr")
    val durationText: String = "",
    @SerializedName("LocationGeneralDescription")
    val description: String = "",
    @SerializedName("LocationSpecificDescription")
    val specificDescription: String = "",
    @SerializedName("TitleColor")
    val color: String = "",
    @SerializedName("IconUrl")
    val url: String = ""
)
