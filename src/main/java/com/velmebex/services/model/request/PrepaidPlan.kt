/*
 * Gson maps the JSON keys Code and TracePack onto these properties. tracePack defaults to a new
 * TracePack().
 */
package com.velmebex.services.model.request

import com.google.gson.annotations.SerializedName

data class PrepaidPlan(
        @SerializedName("Code")
        val code: String = "",
        @SerializedName("TracePack")
        var tracePack: TracePack = TracePack()
)
