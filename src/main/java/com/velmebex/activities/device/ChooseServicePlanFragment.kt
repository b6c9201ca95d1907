package com.velmebex.activities.device

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.NavHostFragment
import com.velmebex.R
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.ServicePlanViewModel
import com.velmebex.activities.utils.viewModel.type.DeviceOperation
import com.velmebex.activities.utils.webView.StripeProvider
import com.velmebex.activities.utils.webView.WebViewImplementation
import com.velmebex.activities.utils.webView.WebViewInteract
import com.velmebex.services.model.request.PrepaidPlan
import com.velmebex.services.model.request.SubscriptionPlan
import com.velmebex.services.model.request.TracePack
import com.velmebex.utils.config.NetworkConnectionManager
import com.velmebex.utils.utilities.CheckoutDialog
import com.velmebex.utils.utilities.CheckoutListener
import com.stripe.android.CustomerSession
import com.stripe.android.model.PaymentMethod

/**
 * Shows the backend's service plan page for the selected device. The page drives this screen
 * through WebViewImplementation; answers go back to it by calling the JavaScript callback it named.
 */
class ChooseServicePlanFragment : BaseFragment(), WebViewInteract {

    private val deviceViewModel: DeviceViewModel by activityViewModels()
    private val servicePlanViewModel: ServicePlanViewModel by activityViewModels()

    private lateinit var webView: WebView

    // Set by the page: true shows a close icon that leaves the screen, false a back icon.
    private var isClose = false

    // Callback of the subscription checkout waiting for the payment method.
    private var checkoutCallback = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware back takes the same path as the toolbar icon.
        onBackPressAction(object : BackPressAction {
            override fun handleAction() {
                onNavigationItemSelected()
            }
        })
        servicePlanViewModel.findSettingData()
        CustomerSession.initCustomerSession(requireContext(), StripeProvider())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_choose_service_plan, container, false)
        initActionBarNoMenuView(root, getString(R.string.device_detail_service_plan_title), R.drawable.ic_back_action)
        return root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.wv_service_plan)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebViewImplementation(this), JAVASCRIPT_INTERFACE)
        startScreen("store/plans/${deviceViewModel.getDeviceSelectedId()}")
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        if (isClose) finish() else goBack()
    }

    override fun showModal(
        title: String?,
        body: String,
        mainActionTitle: String,
        secondaryActionTitle: String?,
        alternativeActionTitle: String?,
        callback: String
    ) = onMain {
        // Not cancelable, so the page always gets an answer.
        AlertDialog.Builder(requireContext()).apply {
            if (title != null) setTitle(title)
            setMessage(body)
            setCancelable(false)
            setPositiveButton(mainActionTitle) { _, _ -> resolveModal(MAIN_ACTION, callback) }
            if (secondaryActionTitle != null) setNegativeButton(secondaryActionTitle) { _, _ -> resolveModal(SECONDARY_ACTION, callback) }
            if (alternativeActionTitle != null) setNeutralButton(alternativeActionTitle) { _, _ -> resolveModal(ALTERNATIVE_ACTION, callback) }
        }.show()
    }

    override fun resolveModal(option: Int, callback: String) {
        answer(callback, option.toString())
    }

    override fun initServicePlanActivation(
        id: String,
        name: String,
        amount: Double,
        nextBillingDate: String,
        callback: String
    ) = onMain {
        servicePlanViewModel.servicePlanSelected.value =
            SubscriptionPlan(id = id, name = name, billingCostIncludingDiscount = amount)
        checkoutCallback = callback
        showCheckout(servicePlanViewModel.servicePlanSelected.value, null, object : CheckoutListener {
            override fun onCheckout() {
                // The customer's saved payment method is asked for; StripeProvider gets the key
                // from the backend. The listener is called from a background thread.
                CustomerSession.getInstance().getPaymentMethods(PaymentMethod.Type.Card,
                    object : CustomerSession.PaymentMethodsRetrievalListener {
                        override fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>) = onMain {
                            if (paymentMethods.isEmpty()) answer(callback, "false")
                            else startCheckout(paymentMethods.first())
                        }

                        override fun onError(errorCode: Int, errorMessage: String) = onMain {
                            answer(callback, "false")
                        }
                    })
            }
        })
    }

    override fun initPrepaidActivation(code: String, name: String, callback: String) = onMain {
        servicePlanViewModel.prepaidPlanSelected.value = PrepaidPlan(code, TracePack(name))
        showCheckout(null, servicePlanViewModel.prepaidPlanSelected.value, object : CheckoutListener {
            override fun onCheckout() {
                servicePlanViewModel.applyCode(deviceViewModel.getDeviceSelectedId())
                answer(callback, "true")
            }
        })
    }

    override fun startCheckout(paymentOption: PaymentMethod) {
        servicePlanViewModel.checkoutPlan(deviceViewModel.getDeviceSelectedId())
        answer(checkoutCallback, "true")
    }

    /**
     * Back to the device detail once the selected device is looked up again, so it shows what the
     * server now has (a checkout's plan, a registered device's data); the map graph is set again,
     * as the registration flow that can lead here lies outside it.
     */
    override fun finish() = onMain {
        deviceViewModel.clearOperation()
        deviceViewModel.devicesOperation.observe(viewLifecycleOwner) {
            if (it == DeviceOperation.DEVICE_DETAIL) navigateOtherStartFragment(
                parentFragment as NavHostFragment,
                R.navigation.map_navigation,
                R.id.deviceDetailFragment,
                Bundle()
            )
        }
        deviceViewModel.catchDeviceData(deviceViewModel.deviceSelectedDetail)
        deviceViewModel.findDeviceBySerialNumber()
    }

    override fun setScreenTitle(title: String) = onMain {
        updateTitle(requireView(), title)
    }

    /**
     * Paths are relative to the backend, which needs the user's token for its pages.
     */
    override fun startScreen(path: String) = onMain {
        webView.loadUrl(
            NetworkConnectionManager.baseUrl() + path.trimStart('/'),
            mapOf("Authorization" to servicePlanViewModel.applicationData().getBearerToken())
        )
    }

    override fun goBack() = onMain {
        if (webView.canGoBack()) webView.goBack() else finish()
    }

    override fun setNavigationButton(isClose: Boolean) = onMain {
        this.isClose = isClose
        requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar).navigationIcon =
            requireContext().getDrawable(if (isClose) android.R.drawable.ic_menu_close_clear_cancel else R.drawable.ic_back_action)
    }

    override fun showWait(show: Boolean) = onMain {
        if (show) servicePlanViewModel.showLoading(fragmentManager!!) else servicePlanViewModel.hideLoading()
    }

    override fun openWeb(url: String) = onMain {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun showCheckout(servicePlan: SubscriptionPlan?, prepaidPlan: PrepaidPlan?, listener: CheckoutListener) {
        CheckoutDialog(
            deviceViewModel.deviceSelectedDetail,
            servicePlan,
            prepaidPlan,
            servicePlanViewModel.settingData?.privateUrl,
            servicePlanViewModel.settingData?.termsUrl,
            listener
        ).show(fragmentManager!!, "")
    }

    /**
     * Calls the page's callback with the value.
     */
    private fun answer(callback: String, value: String) {
        webView.evaluateJavascript("$callback($value)", null)
    }

    /**
     * The page calls in on a background thread; view work runs on the main thread.
     */
    private fun onMain(action: () -> Unit) {
        activity?.runOnUiThread(action)
    }

    companion object {
        const val JAVASCRIPT_INTERFACE = "Android"

        // Options answered for the modal's buttons.
        const val MAIN_ACTION = 0
        const val SECONDARY_ACTION = 1
        const val ALTERNATIVE_ACTION = 2
    }
}
