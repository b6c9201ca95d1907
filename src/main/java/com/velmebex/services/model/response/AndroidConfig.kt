/*
 * Gson model of the Android app configuration, holding version values and two store link strings.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep the empty-string or zero defaults.
 */
data class AndroidConfig(
		@SerializedName("appVersion")
		val appVersion: String = "",
		@SerializedName("contentVersion")
		val contentVersion: Int = 0,
		@SerializedName("numberVersion")
		val numberVersion: Int = 0,
        @SerializedName("storeLink")
		val storeLink: String = "",
		@SerializedName("chineseStoreLink")
		val chineseStoreLink: String = ""
)
