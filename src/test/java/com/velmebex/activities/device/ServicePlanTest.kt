/*
 * Robolectric tests of the service plan screen, whose WebView page talks to the app through a
 * registered JavaScript interface. The tests call that interface directly, as the page's script
 * would, then drive the checkout dialog it opens. They check the callback script the app evaluates
 * and the plan state the shared backend records. Billing success and a saved payment method are
 * flags on the server and on CustomerSession; tearDown resets both before stopping the app, so one
 * test's payment set-up never reaches another.
 */
package com.velmebex.activities.device

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.stripe.android.CustomerSession
import com.velmebex.R
import com.velmebex.TestBackend
import com.velmebex.activities.MainActivity
import com.velmebex.activities.map.MapDeviceMakerFragment
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.ServicePlanViewModel
import com.velmebex.activities.utils.webView.WebViewImplementation
import com.velmebex.idleUntil
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.utilities.CheckoutDialog
import com.velmebex.waitForScreen
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class ServicePlanTest {

    /**
     * Device 1004 is registered without a paid plan, so its detail offers plan activation.
     */
    private val deviceId = 1004L
    private val server get() = TestBackend.server

    @After
    fun tearDown() {
        // The shared server outlives the test, so its billing flag is set back to unpaid.
        server.billingPaid = false
        CustomerSession.paymentMethodOnFileForTests = false
        stopApp()
    }

    /** Map -> the device tapped in the bottom sheet -> its detail -> "Activate service plan". */
    private fun openPlans(): Pair<MainActivity, ChooseServicePlanFragment> {
        val main = startLoggedIn(listOf(deviceId))
        main.waitForScreen<MapDeviceMakerFragment>()
        val devices = ViewModelProvider(main).get(DeviceViewModel::class.java)
        // The device list loads asynchronously; selecting the device before it arrives would hit
        // the non-null assertion below.
        idleUntil { devices.getDeviceFromList(deviceId) != null }
        devices.catchDeviceData(devices.getDeviceFromList(deviceId)!!.device)
        // Looking the device up by serial number leads to its detail screen.
        devices.findDeviceBySerialNumber()
        main.waitForScreen<DeviceDetailFragment>().click(R.id.btn_activate_service_plan)
        // The screen type comes from the declared return type.
        return main to main.waitForScreen()
    }

    private fun androidx.fragment.app.Fragment.click(id: Int) =
        assertTrue(requireView().findViewById<View>(id).performClick())

    private val ChooseServicePlanFragment.web: ShadowWebView
        get() = shadowOf(requireView().findViewById<WebView>(R.id.wv_service_plan))

    /** What the page's script calls: the interface object the screen registered. */
    private val ChooseServicePlanFragment.page: WebViewImplementation
        get() = web.getJavascriptInterface(ChooseServicePlanFragment.JAVASCRIPT_INTERFACE) as WebViewImplementation

    /** Taps "Check out" in the checkout dialog the page opened, after checking the plan it names. */
    private fun ChooseServicePlanFragment.checkOut(planName: String) {
        // The dialog fragment is awaited until its view exists, since the plan name is read from
        // that view.
        idleUntil { parentFragmentManager.fragments.any { it is CheckoutDialog && it.view != null } }
        val dialog = parentFragmentManager.fragments.filterIsInstance<CheckoutDialog>().single()
        assertEquals(planName, dialog.requireView().findViewById<TextView>(R.id.tv_service_plan).text.toString())
        dialog.click(R.id.btn_checkout)
    }

    @Test
    fun subscriptionCheckoutIsAnsweredUnpaidAndThePlanStaysInactive() {
        val (_, plans) = openPlans()
        val http = okhttp3.OkHttpClient()
        // The page is fetched again with the URL and extra headers the WebView was given, because
        // Robolectric's WebView renders nothing.
        val request = okhttp3.Request.Builder().url(plans.web.lastLoadedUrl)
        plans.web.lastAdditionalHttpHeaders.forEach { (name, value) -> request.header(name, value) }
        val html = http.newCall(request.build()).execute().body()!!.string()
        // The served HTML must name the plan and call the same interface method the test calls
        // next.
        assertTrue(html, html.contains("plan_monthly") && html.contains("Android.startSubscriptionCheckout"))

        // Arguments are plan id, name, price, an empty string and the callback's name, which the
        // app calls with the checkout result.
        plans.page.startSubscriptionCheckout("plan_monthly", "Monthly", 4.99, "", "onCheckout")
        plans.checkOut("Monthly")
        idleUntil { plans.web.lastEvaluatedJavascript != null }
        // With billing unpaid the callback gets false and the plan stays disabled.
        assertEquals("onCheckout(false)", plans.web.lastEvaluatedJavascript)
        assertEquals("DISABLED", server.servicePlanStatus(deviceId))
    }

    @Test
    fun subscriptionWithAPaymentMethodOnFileActivatesThePlanShownOnClose() {
        val (main, plans) = openPlans()
        server.billingPaid = true
        // Both flags are set before checkout, so the purchase is paid with a saved card.
        CustomerSession.paymentMethodOnFileForTests = true

        plans.page.startSubscriptionCheckout("plan_yearly", "Yearly", 47.9, "", "onCheckout")
        plans.checkOut("Yearly")
        idleUntil { server.servicePlanStatus(deviceId) == "ACTIVE" }
        assertEquals("plan_yearly", server.devices.getValue(deviceId).planId)
        // The callback gets true once the plan and its id are stored on the server.
        assertEquals("onCheckout(true)", plans.web.lastEvaluatedJavascript)

        // The page's close icon (here hardware back) leaves for the detail, showing the new plan
        plans.page.setNavigationButton(true)
        main.onBackPressedDispatcher.onBackPressed()
        val detail = main.waitForScreen<DeviceDetailFragment>().requireView()
        // The detail shows the newly active plan without being reopened.
        assertEquals("Active", detail.findViewById<TextView>(R.id.tv_service_plan_status).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.tv_service_plan_description).text.startsWith("Next billing on "))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.no_service_plan_section).visibility)
    }

    @Test
    fun prepaidCodeIsSentAndRefused() {
        val (main, plans) = openPlans()
        plans.page.startPrepaidCheckout("PRE-1234", "Prepaid pack", "onCheckout")
        plans.checkOut("Prepaid pack")
        // The callback reports true once the code is sent, before the server's answer is known.
        assertEquals("onCheckout(true)", plans.web.lastEvaluatedJavascript)

        val viewModel = ViewModelProvider(main).get(ServicePlanViewModel::class.java)
        // The view model's jobs are awaited until none remain, so the server's refusal has been
        // handled before its status is read.
        idleUntil { viewModel.coroutineContext[Job]!!.children.none() }
        assertEquals("DISABLED", server.servicePlanStatus(deviceId))
    }

    @Test
    fun pageSetsTheTitleOpensLinksAndGetsTheModalButtonChosen() {
        val (main, plans) = openPlans()
        plans.page.setScreenTitle("Plans for you")
        // The page's title replaces the toolbar title.
        assertEquals("Plans for you", plans.requireView().findViewById<TextView>(R.id.toolbar_title).text.toString())

        plans.page.openWeb("https://www.example.com/terms")
        // Links from the page open in an outside browser via an ACTION_VIEW intent.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.com/terms", browser.dataString)

        // Only the body and main action are required.
        plans.page.showModal(null, "Cancel the checkout?", "Yes", "No", null, "onModal")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val modal = ShadowDialog.getLatestDialog() as AlertDialog
        // With no neutral text the neutral button is hidden.
        assertEquals(View.GONE, modal.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        modal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { plans.web.lastEvaluatedJavascript != null }
        // The negative button reports index 1 to the callback.
        assertEquals("onModal(1)", plans.web.lastEvaluatedJavascript)
    }
}
