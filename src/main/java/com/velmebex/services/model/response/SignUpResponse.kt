/*
 * Reads the sign-up reply body from JSON.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * A missing ModelState key yields a default-built ModelState, not null.
 */
data class SignUpResponse(
    @SerializedName("Message") val message: String = "",
    @SerializedName("ModelState") val modelState: ModelState = ModelState()
)
