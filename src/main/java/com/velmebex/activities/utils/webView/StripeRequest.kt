/*
 * Body sent to the backend when requesting a key, serialised by Gson with the field named
 * StripeVersion.
 */
package com.velmebex.activities.utils.webView

import com.google.gson.annotations.SerializedName

data class StripeRequest(
    @SerializedName("StripeVersion")
    val stripeVersion: String? = "",
)
