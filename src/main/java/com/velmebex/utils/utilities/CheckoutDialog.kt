/*
 * Shows a checkout dialog for one device and its plan. onViewCreated fills the inflated layout
 * with a title, plan name, price and device labels taken from the constructor values, then wires
 * up the buttons. The price and the title come only from the subscription plan, while the plan
 * name falls back to the prepaid plan. Pressing checkout calls the CheckoutListener and then
 * dismisses the dialog. The privacy and terms links open their URLs in an external viewer when
 * those URLs are present.
 */
package com.velmebex.utils.utilities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.model.request.PrepaidPlan
import com.velmebex.services.model.request.SubscriptionPlan
import com.velmebex.utils.data.IntegerUtils
import com.velmebex.utils.data.StringUtils

/**
 * Either plan may be null; each null case produces an empty or alternative label rather than an
 * error.
 */
class CheckoutDialog(
    private val device: Device,
    private val servicePlan: SubscriptionPlan?,
    private val prepaidPlan: PrepaidPlan?,
    private val privateUrl: String?,
    private val termsUrl: String?,
    private val callback: CheckoutListener
) : DialogFragment() {

    /**
     * Adds the dialog with commitAllowingStateLoss, so showing it after the host has saved its
     * state does not throw; any IllegalStateException from the transaction is caught and dropped,
     * and the dialog is then simply not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_checkout_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().apply {
            findViewById<TextView>(R.id.tv_service_plan).text = getServicePlanName()
            findViewById<TextView>(R.id.tv_price).text = getAmount()
            findViewById<TextView>(R.id.tv_title).text = getTitle()
            findViewById<TextView>(R.id.tv_device_name).text = getDeviceName()
            findViewById<TextView>(R.id.tv_serial_number).text = getDeviceSerialNumber()

            // onCheckout is called before dismiss; the close button below dismisses without
            // notifying the listener.
            findViewById<Button>(R.id.btn_checkout).setOnClickListener {
                callback.onCheckout()
                dismiss()
            }

            findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
                // A null URL makes the tap a no-op; otherwise the string is parsed and handed to
                // whatever app handles ACTION_VIEW.
                privateUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }

            findViewById<TextView>(R.id.tv_terms_conditions).setOnClickListener {
                termsUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }


            findViewById<ImageView>(R.id.btn_close).setOnClickListener {
                dismiss()
            }
        }

    }


    private fun getTitle(): String {
        // The title depends only on whether a subscription plan exists, even when a prepaid plan
        // was passed.
        return if (servicePlan == null) {
            getString(R.string.device_no_active_service_plan_action)
        } else {
            getString(R.string.checkout_title)
        }
    }

    private fun getServicePlanName(): String {
        // Picks the first non-empty name: a subscription plan named "Basic" wins even if a prepaid
        // plan is present; with no subscription name, the prepaid plan's trace-pack description is
        // used, and with neither the label is empty.
        if ((servicePlan?.name?.length ?: 0) > 0) {
            return servicePlan?.name ?: ""
        }

        if ((prepaidPlan?.tracePack?.tracePackDescription?.length ?: 0) > 0) {
            return prepaidPlan?.tracePack?.tracePackDescription ?: ""
        }

        return ""
    }

    private fun getAmount(): String {
        // A price is shown only for a subscription plan whose discounted cost is above zero; a
        // zero or negative cost, or a missing plan, leaves the price blank.
        return if (servicePlan?.let { it.billingCostIncludingDiscount > 0 } == true) {
            val includingDiscount = servicePlan.billingCostIncludingDiscount

            IntegerUtils.toMoneyFormat(includingDiscount)
        } else {
            ""
        }
    }

    private fun getDeviceName(): String {
        // Builds the label by passing a localized prefix and device.name to StringUtils.concat,
        // with an empty string as its second argument.
        return StringUtils.concat(
            listOf(
                getString(R.string.location_history_from),
                device.name
            ), ""
        )
    }

    private fun getDeviceSerialNumber(): String {
        // The "SN: " prefix is a literal rather than a string resource, so it is not localized.
        return StringUtils.concat(
            listOf(
                "SN: ",
                device.serialNumber
            ), ""
        )
    }
}
