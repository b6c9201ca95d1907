/*
 * Fills the views of one device's detail screen from a single Device. The constructor runs seven
 * section initializers, and each one looks up its own views in itemView, then sets their text,
 * icons, enabled state and visibility and attaches click handlers. Most user actions are not
 * handled here. They are posted as a DeviceOperation to viewModel.devicesOperation, except that
 * the directions button starts a maps intent and the notification switch calls
 * viewModel.switchDeviceNotifications(). Most sections depend on whether the device has an active
 * service plan, and network connectivity is checked only once, at bind time.
 */
package com.velmebex.activities.utils.adapters

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.DeviceOperation
import com.velmebex.services.model.response.type.LocationStatus
import com.velmebex.utils.config.NetworkConnectionManager
import com.velmebex.utils.data.DateUtils
import com.velmebex.utils.data.DeviceUtils
import com.velmebex.utils.data.DistanceUtils
import com.velmebex.utils.data.StringUtils

/**
 * Every view id looked up below must exist in itemView's layout. findViewById yields a platform
 * type here, so a missing id only fails later, when that section first uses the view.
 */
class DeviceDetailAdapter(
        private val itemView: View,
        private val device: Device,
        private val context: Context,
        private val viewModel: DeviceViewModel) {

    /**
     * Each section writes only to its own view ids, so the order of these calls does not change
     * the result. All binding happens once, during construction.
     */
    init {
        initBatterySection()
        initSafeLocationSection()
        initProximityRadarSection()
        initServicePlanSection()
        initNotificationSection()
        initUsageModeSection()
        initSerialNumberSection()
    }

    private fun initBatterySection() {
        val tvBatteryLevel = itemView.findViewById<TextView>(R.id.tv_battery_level)
        val ivBatteryLevel = itemView.findViewById<ImageView>(R.id.iv_battery_level)
        val tvBatteryRemaining = itemView.findViewById<TextView>(R.id.tv_battery_remaining)

        tvBatteryLevel.text = StringUtils.battery(device.battery.toString())
        tvBatteryRemaining.text = device.batteryRemaining
        ivBatteryLevel.setImageBitmap(DeviceUtils.batteryIcon(device, itemView.resources))
    }

    private fun initSafeLocationSection() {
        val ivSafeLocation = itemView.findViewById<ImageView>(R.id.iv_safe_location)
        val tvLocationDescription = itemView.findViewById<TextView>(R.id.tv_location_description)
        val tvLocationTimeDescription = itemView.findViewById<TextView>(R.id.tv_location_time_description)
        val btnDeviceLocationHistory = itemView.findViewById<Button>(R.id.btn_device_location_history)
        val btnDeviceDirections = itemView.findViewById<TextView>(R.id.btn_device_directions)

        // Both history and directions need an active plan and a connection at the moment of
        // binding. Directions also needs a known location on a reachable device.
        if (device.hasActiveServicePlan && hasInternetConnection()) {
            btnDeviceLocationHistory.isEnabled = true
            btnDeviceDirections.isEnabled = DeviceUtils.hasLocation(device) && !DeviceUtils.isDeviceUnreachable(device)

            // The screen itself does not open history; it only posts LOCATION_HISTORY for whoever
            // observes devicesOperation.
            btnDeviceLocationHistory.setOnClickListener { viewModel.devicesOperation.postValue(DeviceOperation.LOCATION_HISTORY) }
            btnDeviceDirections.setOnClickListener {
                // Open the device position in a maps app, labelled with the device name
                val uri = "geo:${device.latitude},${device.longitude}?q=" +
                        "${device.latitude},${device.longitude}(${Uri.encode(device.name)})"
                // For example, latitude 40.1, longitude -3.5 and the name "My Tag" give
                // geo:40.1,-3.5?q=40.1,-3.5(My%20Tag). Uri.encode keeps characters such as spaces
                // and parentheses in the name from breaking the label syntax.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            }
        } else {
            // In this branch no click listeners are attached, so the buttons stay inert even if
            // they are enabled somewhere else.
            btnDeviceLocationHistory.isEnabled = false
            btnDeviceDirections.isEnabled = false
            btnDeviceLocationHistory.setTextColor(itemView.resources.getColor(R.color.white))
            btnDeviceDirections.setTextColor(itemView.resources.getColor(R.color.grey))
        }

        // The checks run in priority order. A Bluetooth connection wins over everything else, a
        // device that is not representable shows "not available", and only the remaining case
        // shows the safe-location icon and description.
        if (device.isConnected) {
            ivSafeLocation.visibility = View.GONE
            tvLocationDescription.text = getString(R.string.location_bluetooth_range)
            tvLocationTimeDescription.text = ""
        } else if (!DeviceUtils.isRepresentable(device)) {
            ivSafeLocation.visibility = View.GONE
            tvLocationDescription.text = ""
            tvLocationTimeDescription.text = getString(R.string.location_not_available)
        } else {
            ivSafeLocation.visibility = if (device.isSafeLocation) {
                View.VISIBLE
            } else {
                View.GONE
            }

            tvLocationDescription.text = device.locationDescription
            // The last-update timestamp is shown only when the position may be stale, meaning the
            // device is in flight mode or the phone is offline. The text is "<p> label date time
            // </p>", run through fromHtml, with the date and time in the user's locale formats.
            if (device.locationStatus == LocationStatus.FLIGHTMODE || !hasInternetConnection()) {
                tvLocationTimeDescription.text = StringUtils.fromHtml("<p> " +
                        "${getString(R.string.device_service_plan_last_update)} " +
                        "${DateFormat.getMediumDateFormat(context).format(device.lastLocationUpdate)} " +
                        "${DateFormat.getTimeFormat(context).format(device.lastLocationUpdate)} " +
                        "</p>")
            } else {
                // When the location is current, the whole time line is hidden instead of left
                // empty.
                tvLocationTimeDescription.visibility = View.GONE
            }
        }
    }

    private fun initProximityRadarSection() {
        val proximityRadarSection = itemView.findViewById<LinearLayout>(R.id.proximity_radar_section)
        val ivProximityRadar = itemView.findViewById<ImageView>(R.id.iv_proximity_radar)
        val tvProximityRadarTitle = itemView.findViewById<TextView>(R.id.tv_proximity_radar_title)
        val tvProximityRadarDescription = itemView.findViewById<TextView>(R.id.tv_proximity_radar_description)

        // The section is shown only when the type string equals "GEGO" exactly, compared
        // case-sensitively. The rest of this method still binds the hidden views.
        proximityRadarSection.visibility = if (device.type == "GEGO") {
            View.VISIBLE
        } else {
            View.GONE
        }
        tvProximityRadarTitle.isEnabled = device.isConnected

        if (device.isConnected) {
            ivProximityRadar.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.mipmap.ic_radar_on))
            // The radius comes from device.bluetoothRange and is formatted with the short-distance
            // unit string taken from the view model's application data.
            tvProximityRadarDescription.text = formatStringValue(R.string.device_proximity_radar_around_value,
                    DistanceUtils.toShortDistanceFormat(context, device.bluetoothRange, getString(viewModel.applicationData().measurementShortDistance)))
            // The radar screen can only be opened while connected. When the device is out of
            // range, no listener is set and the section ignores taps.
            proximityRadarSection.setOnClickListener { viewModel.devicesOperation.postValue(DeviceOperation.PROXIMITY_RADAR) }
        } else {
            ivProximityRadar.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.mipmap.ic_radar_off))
            tvProximityRadarDescription.text = getString(R.string.device_proximity_radar_out_of_range)
        }
    }

    private fun initServicePlanSection() {
        val servicePlanSection = itemView.findViewById<LinearLayout>(R.id.service_plan_detail_section)
        val tvServicePlanStatus = itemView.findViewById<TextView>(R.id.tv_service_plan_status)
        val tvServicePlanDescription = itemView.findViewById<TextView>(R.id.tv_service_plan_description)
        val noServicePlanSection = itemView.findViewById<LinearLayout>(R.id.no_service_plan_section)
        val tvNoActiveServicePlanReasons = itemView.findViewById<TextView>(R.id.tv_no_active_service_plan_reasons)
        val btnActivateServicePlan = itemView.findViewById<Button>(R.id.btn_activate_service_plan)

        // The status label is always made visible here first. Only the disabled branch below hides
        // it again.
        setServicePlanStatus(tvServicePlanStatus)
        tvNoActiveServicePlanReasons.text = getReasons()
        // The no-plan block starts hidden and is shown only in the disabled and expired branches.
        // A plan that is still activating keeps it hidden.
        noServicePlanSection.visibility = View.GONE

        // Both targets post SERVICE_PLAN whatever the plan state is, so the service-plan screen is
        // always reachable.
        servicePlanSection.setOnClickListener { viewModel.devicesOperation.postValue(DeviceOperation.SERVICE_PLAN) }
        btnActivateServicePlan.setOnClickListener { viewModel.devicesOperation.postValue(DeviceOperation.SERVICE_PLAN) }
        if (device.hasActiveServicePlan) {

            // The checks run in order. A plan awaiting activation wins, then a known next billing
            // date, and otherwise the expiration date is used. The !! is reached only after
            // isNotNull has accepted the date.
            tvServicePlanDescription.text = when {
                DeviceUtils.needServicePlanActivation(device) -> getString(R.string.device_service_plan_not_activated)
                DateUtils.isNotNull(device.nextBillingDate) -> {
                    formatStringValue(getBillingDateResourceInt(), DateUtils.billingDateFormat(device.nextBillingDate!!))
                }
                else -> formatStringValue(R.string.device_service_plan_expire, getExpireDateLabel())
            }
        } else if (DeviceUtils.isServicePlanActivating(device)) {
            // An activating plan shows only the status text, without the activation button block.
            tvServicePlanDescription.text = getString(R.string.device_service_plan_activating)
        } else if (DeviceUtils.isServicePlanDisabled(device)) {
            tvServicePlanDescription.text = getString(R.string.device_service_plan_disabled)
            tvServicePlanStatus.visibility = View.GONE
            noServicePlanSection.visibility = View.VISIBLE
        } else {
            // Any plan that is not active, activating or disabled is described as expired.
            tvServicePlanDescription.text = getString(R.string.device_service_plan_expired)
            noServicePlanSection.visibility = View.VISIBLE
        }
    }

    private fun initNotificationSection() {
        val tvEnableNotificationTitle = itemView.findViewById<TextView>(R.id.tv_enable_notification_title)
        val tvEnableNotificationDescription = itemView.findViewById<TextView>(R.id.tv_enable_notification_description)
        val swEnableNotifications = itemView.findViewById<Switch>(R.id.sw_enable_notifications)
        val ivEnableNotification = itemView.findViewById<ImageView>(R.id.iv_enable_notification)

        // The checked state is set before the listener is attached at the listener line below.
        // This keeps the initial value from triggering switchDeviceNotifications().
        swEnableNotifications.isChecked = device.enablePushNotification
        tvEnableNotificationTitle.isEnabled = device.hasActiveServicePlan
        tvEnableNotificationDescription.isEnabled = device.hasActiveServicePlan
        swEnableNotifications.isEnabled = device.hasActiveServicePlan

        if (device.hasActiveServicePlan) {
            ivEnableNotification.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.mipmap.ic_notifications_on))
            tvEnableNotificationDescription.text = getString(R.string.receive_notification_description)

            // The listener ignores the new checked value and only asks the view model to toggle.
            // The switch and the stored setting therefore stay consistent only if every change
            // goes through this call.
            swEnableNotifications.setOnCheckedChangeListener { _, _ ->
                viewModel.switchDeviceNotifications()
            }
        } else {
            ivEnableNotification.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.mipmap.ic_notifications_off))
            tvEnableNotificationDescription.text = getString(R.string.device_service_plan_required)
        }
    }

    private fun initUsageModeSection() {
        val usageModeSection = itemView.findViewById<LinearLayout>(R.id.usage_section)
        val tvUsageModeTitle = itemView.findViewById<TextView>(R.id.tv_usage_mode_title)
        val tvUsageModeDescription = itemView.findViewById<TextView>(R.id.tv_usage_mode_description)
        val ivUsageMode = itemView.findViewById<ImageView>(R.id.iv_usage_mode)

        // The listener is always attached, but the plan is checked at click time. Without an
        // active plan, a tap does nothing.
        usageModeSection.setOnClickListener {
            if (device.hasActiveServicePlan) {
                viewModel.devicesOperation.postValue(DeviceOperation.USE_MODE)
            }
        }

        tvUsageModeTitle.isEnabled = device.hasActiveServicePlan
        tvUsageModeDescription.isEnabled = device.hasActiveServicePlan

        if (device.hasActiveServicePlan) {
            ivUsageMode.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.mipmap.ic_usage_mode_on))
            tvUsageModeDescription.text = getString(R.string.receive_notification_description)
        } else {
            ivUsageMode.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.mipmap.ic_usage_mode_off))
            tvUsageModeDescription.text = getString(R.string.device_service_plan_required)
        }
    }

    private fun initSerialNumberSection() {
        val tvDeviceSerialNumber = itemView.findViewById<TextView>(R.id.tv_device_serial_number)
        // The serial number is inserted into the resource pattern through formatStringValue. A
        // null serial prints as "null".
        tvDeviceSerialNumber.text = formatStringValue(R.string.serial_number, device.serialNumber)
    }

    /**
     * String.format is called with a single argument, so the pattern should hold one placeholder.
     * For example, "Serial %s" with "A1" gives "Serial A1". It uses the default locale.
     */
    private fun formatStringValue(resourceInt: Int, args: Any?): String {
        return String.format(getString(resourceInt), args)
    }

    private fun getReasons(): String {
        // Only the first reason gets its "- " here. The separator passed to concat supplies the
        // line break and dash before each later reason, so the four reasons read as a dashed list.
        val reasons = listOf("- " + getString(R.string.device_no_active_service_plan_reason_1),
                getString(R.string.device_no_active_service_plan_reason_2),
                getString(R.string.device_no_active_service_plan_reason_3),
                getString(R.string.device_no_active_service_plan_reason_4))

        return StringUtils.concat(reasons, "\n- ")
    }

    private fun getBillingDateResourceInt(): Int {
        // The same billing date is worded as "next billing" for an active plan and as "will be
        // billed" otherwise.
        return if (DeviceUtils.isServicePlanActive(device)) {
            R.string.device_service_plan_next_billing
        } else {
            R.string.device_service_plan_be_billed
        }
    }

    /**
     * Without an expiration date, no date text is inserted into the expire template.
     */
    private fun getExpireDateLabel(): String {
        return if (DateUtils.isNotNull(device.expirationDate)) {
            DateUtils.simpleDateFormat(device.expirationDate!!)
        } else {
            ""
        }
    }

    /**
     * Both the label text and its background come from resource ids carried by
     * device.servicePlanStatus. Each status value therefore decides its own look.
     */
    private fun setServicePlanStatus(statusTextView: TextView) {
        statusTextView.visibility = View.VISIBLE
        statusTextView.text = getString(device.servicePlanStatus.textValue)
        statusTextView.background = itemView.resources.getDrawable(device.servicePlanStatus.textBackground)
    }

    /**
     * Every string this class shows resolves through itemView's resources, so it follows that
     * view's configuration.
     */
    private fun getString(resourceInt: Int): String {
        return itemView.resources.getString(resourceInt)
    }

    /**
     * The result is read each time the method is called. It is used only during binding, so later
     * connectivity changes do not update the screen.
     */
    private fun hasInternetConnection(): Boolean {
        return NetworkConnectionManager.hasInternetConnection(context)
    }
}
