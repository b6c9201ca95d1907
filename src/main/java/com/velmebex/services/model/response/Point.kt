package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * Data class represent POINT model.
 */
data class Point(

    @SerializedName("Latitude") val latitude: Double = 0.0,

    @SerializedName("Longitude") val longitude: Double = 0.0,

    @SerializedName("Azimuth") val azimuth: Int? = 0,

    @SerializedName("Accuracy") val accuracy: Double? = 0.0,

    @SerializedName("IconUrl") val url : String = "",

    @SerializedName("LocationType") val locationType : LocationType? = null
)
