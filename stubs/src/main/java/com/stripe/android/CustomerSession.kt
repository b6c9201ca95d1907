// Stand-in for the Stripe Android SDK's CustomerSession: fetches an ephemeral key through the
// app's EphemeralKeyProvider, reads the customer id from it, and looks up that customer's payment
// methods. No billing backend exists here, so the lookup finds none (unpaid) unless test code sets
// paymentMethodOnFileForTests; no main code sets it.
package com.stripe.android

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.stripe.android.model.PaymentMethod
import org.json.JSONObject

class CustomerSession private constructor(private val keyProvider: EphemeralKeyProvider) {

    interface PaymentMethodsRetrievalListener {
        fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>)
        fun onError(errorCode: Int, errorMessage: String)
    }

    fun getPaymentMethods(paymentMethodType: PaymentMethod.Type, listener: PaymentMethodsRetrievalListener) {
        keyProvider.createEphemeralKey(API_VERSION, object : EphemeralKeyUpdateListener {
            override fun onKeyUpdate(stripeResponseJson: String) {
                val customerId = try {
                    customerIdOf(stripeResponseJson)
                } catch (e: Exception) {
                    listener.onError(0, "Invalid ephemeral key: ${e.message}")
                    return
                }
                val methods = if (paymentMethodOnFileForTests) {
                    listOf(PaymentMethod("pm_" + Integer.toHexString(customerId.hashCode()), paymentMethodType, customerId))
                } else emptyList()
                listener.onPaymentMethodsRetrieved(methods)
            }

            override fun onKeyUpdateFailure(responseCode: Int, message: String) {
                listener.onError(responseCode, message)
            }
        })
    }

    private fun customerIdOf(json: String): String {
        val objects = JSONObject(json).getJSONArray("associated_objects")
        for (i in 0 until objects.length()) {
            val o = objects.getJSONObject(i)
            if (o.optString("type") == "customer") return o.getString("id")
        }
        throw IllegalArgumentException("no customer in associated_objects")
    }

    companion object {
        const val API_VERSION = "2020-03-02"

        /** Unpaid by default; only tests may set this to make the lookup find a card. */
        @VisibleForTesting
        @JvmStatic
        var paymentMethodOnFileForTests: Boolean = false

        private var instance: CustomerSession? = null

        @JvmStatic
        fun initCustomerSession(context: Context, ephemeralKeyProvider: EphemeralKeyProvider) {
            instance = CustomerSession(ephemeralKeyProvider)
        }

        @JvmStatic
        fun getInstance(): CustomerSession =
            instance ?: throw IllegalStateException("Attempted to get instance of CustomerSession without initialization.")
    }
}
