/*
 * Reads the Code field of an SMS verification reply from JSON.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * An absent Code key leaves code empty.
 */
data class SmsVerificationResponse(
    @SerializedName("Code") val code: String = ""
)
