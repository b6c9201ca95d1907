/*
 * Maps error lists from keys model.Email and model.Password, each empty when its key is absent.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

data class ModelState(
    @SerializedName("model.Email")
    val emailErrors: List<String> = listOf(),
    @SerializedName("model.Password")
    val passwordErrors: List<String> = listOf()
)
