/*
 * Declares what the native side of the web view must handle. WebViewImplementation forwards most
 * page calls here unchanged. resolveModal and startCheckout take inputs the bridge does not
 * produce: an option index with a callback, and a Stripe PaymentMethod.
 */
package com.velmebex.activities.utils.webView

import com.stripe.android.model.PaymentMethod

interface WebViewInteract {

    fun showModal(
        title: String?,
        body: String,
        mainActionTitle: String,
        secondaryActionTitle: String?,
        alternativeActionTitle: String?,
        callback: String
    )

    fun resolveModal(option: Int, callback: String)

    fun initServicePlanActivation(
        id: String,
        name: String,
        amount: Double,
        nextBillingDate: String,
        callback: String
    )

    fun initPrepaidActivation(code: String, name: String, callback: String)

    fun finish()

    fun startCheckout(paymentOption : PaymentMethod)

    fun setScreenTitle(title: String)

    fun startScreen(path: String)

    fun goBack()

    fun setNavigationButton(isClose: Boolean)

    fun showWait(show: Boolean)

    fun openWeb(url: String)
}
