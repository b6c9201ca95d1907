/*
 * Maps the JSON Locations array into points, left empty when absent.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

data class LocationPointsResponse(
    @SerializedName("Locations")
    val points: List<Point> = listOf()
)
