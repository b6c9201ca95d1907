/*
 * Wraps one trace pack description, read by Gson from its capitalized JSON key.
 */
package com.velmebex.services.model.request

import com.google.gson.annotations.SerializedName

data class TracePack(
    @SerializedName("TracePackDescription")
    var tracePackDescription: String = ""
)
