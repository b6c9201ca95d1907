// Stand-in for the Stripe Android SDK's EphemeralKeyProvider and EphemeralKeyUpdateListener: the
// app's bridge that fetches an ephemeral key (raw JSON) from its own backend for the SDK.
package com.stripe.android

interface EphemeralKeyProvider {
    fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener)
}

interface EphemeralKeyUpdateListener {
    fun onKeyUpdate(stripeResponseJson: String)
    fun onKeyUpdateFailure(responseCode: Int, message: String)
}
