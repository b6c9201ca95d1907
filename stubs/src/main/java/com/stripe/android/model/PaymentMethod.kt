// Stand-in for the Stripe Android SDK's PaymentMethod: a saved means of payment of a customer.
package com.stripe.android.model

data class PaymentMethod(
    val id: String?,
    val type: Type?,
    val customerId: String?,
    val liveMode: Boolean = false
) {
    enum class Type(val code: String) {
        Card("card")
    }
}
