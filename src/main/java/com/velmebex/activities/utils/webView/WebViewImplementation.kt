/*
 * Bridges page JavaScript to native code. Once an instance is added to a WebView, each method
 * annotated with @JavascriptInterface becomes callable from the page. Each method forwards its
 * arguments unchanged to the WebViewInteract passed in. Android runs these calls on a WebView
 * background thread rather than the main thread, so the receiver must switch threads before
 * touching views. Callback strings are passed through untouched, for the receiver to use when
 * answering the page.
 */
package com.velmebex.activities.utils.webView

import android.webkit.JavascriptInterface

class WebViewImplementation(private val webViewInteract: WebViewInteract) {

    @JavascriptInterface
    fun showModal(
        title: String?,
        body: String,
        mainActionTitle: String,
        secondaryActionTitle: String?,
        alternativeActionTitle: String?,
        callback: String
    ) {
        webViewInteract.showModal(title, body, mainActionTitle, secondaryActionTitle, alternativeActionTitle, callback)
    }

    @JavascriptInterface
    fun startSubscriptionCheckout(
        id: String,
        name: String,
        amount: Double,
        nextBillingDate: String,
        callback: String
    ) {
        webViewInteract.initServicePlanActivation(id, name, amount, nextBillingDate, callback)
    }

    @JavascriptInterface
    fun finish() {
        webViewInteract.finish()
    }

    @JavascriptInterface
    fun startPrepaidCheckout(code: String, name: String, callback: String) {
        webViewInteract.initPrepaidActivation(code, name, callback)
    }

    @JavascriptInterface
    fun setScreenTitle(title: String) {
        webViewInteract.setScreenTitle(title)
    }

    @JavascriptInterface
    fun startScreen(path: String) {
        webViewInteract.startScreen(path)
    }

    @JavascriptInterface
    fun goBack() {
        webViewInteract.goBack()
    }

    @JavascriptInterface
    fun setNavigationButton(isClose: Boolean) {
        webViewInteract.setNavigationButton(isClose)
    }

    @JavascriptInterface
    fun showWait(show: Boolean) {
        webViewInteract.showWait(show)
    }

    @JavascriptInterface
    fun openWeb(URL: String) {
        webViewInteract.openWeb(URL)
    }
}
