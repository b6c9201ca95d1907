/*
 * Holds one usage mode as read by Gson; the JSON key "iconUrl" fills the url property, and every
 * field defaults to an empty string.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

data class UsageModeResponse(
    @SerializedName("usageMode") val usageMode: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("subtitle") val subtitle: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("iconUrl") val url: String = ""
)
