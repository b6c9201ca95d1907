/*
 * Carries app settings read from JSON, such as resource folders, web page links, device icon
 * strings and platform config, under camelCase keys.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key leaves an empty string, an empty list, zero or,
 * for androidConfig, null.
 */
data class SettingResponse(
    @SerializedName("resourcesUrl") val resourcesUrl: String = "",
    @SerializedName("textsFolder") val textsFolder: String = "",
    @SerializedName("imagesFolder") val imagesFolder: String = "",
    @SerializedName("shopUrl") val shopUrl: String = "",
    @SerializedName("faqUrl") val faqUrl: String = "",
    @SerializedName("privateUrl") val privateUrl: String = "",
    @SerializedName("termsUrl") val termsUrl: String = "",
    @SerializedName("contactUrl") val contactUrl: String = "",
    @SerializedName("devicesIcons") val deviceIcons: ArrayList<String> = arrayListOf(),
    @SerializedName("androidConfig") val androidConfig: AndroidConfig? = null,
    @SerializedName("hideTimeDescription") val hideTimeDescription: Int = 0
)
