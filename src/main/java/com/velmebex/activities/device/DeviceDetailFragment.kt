/*
 * Shows the details of the device selected in the activity-wide DeviceViewModel over a map. The
 * view is inflated with an action bar titled with the upper-cased device name, and then the detail
 * view is bound. An observer on devicesOperation turns each requested operation into a navigation
 * action. When the map is ready, the device gets a marker if it has a location; otherwise a
 * message overlay is shown. Back presses and the navigation item both clear the selected device
 * before returning to the map.
 */
package com.velmebex.activities.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import com.velmebex.R
import com.velmebex.activities.map.MapFragment
import com.velmebex.activities.utils.adapters.DeviceDetailAdapter
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.type.DeviceOperation
import com.velmebex.utils.data.DeviceUtils
import com.google.android.gms.maps.GoogleMap
import java.util.Locale

class DeviceDetailFragment : MapFragment() {
    /**
     * Scoped to the activity, so this reads the selection made by other fragments, and
     * clearDeviceData changes the data those fragments see.
     */
    private val deviceViewModel: DeviceViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back is routed through handleBack, so the selected device is cleared before leaving,
        // just as with the navigation item.
        onBackPressAction(object : BackPressAction {
            override fun handleAction() {
                handleBack()
            }
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_device_detail, container, false).also {
            initActionBarView(
                view = it,
                tittle = deviceViewModel.deviceSelectedName.uppercase(Locale.getDefault()),
                menu = R.menu.edit_action_bar,
                R.drawable.ic_back_action,
                deviceUrl = deviceViewModel.deviceSelectedUrl
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any exception thrown while binding, including from context!! when detached, is passed to
        // sendSentryLog and not rethrown.
        try {
            /* init listeners */
            setListeners()

            /* Bind the selected device's details to its view. */
            DeviceDetailAdapter(
                requireView().findViewById<View>(R.id.view_device_detail),
                deviceViewModel.deviceSelectedDetail,
                context!!,
                deviceViewModel
            )
        } catch (e: Exception) {
            sendSentryLog(e)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // The marker is added only after super.onMapReady has run.
        addDeviceMarker()
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        handleBack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.btn_go_edit_menu -> {
                // The edit operation is set before navigating, so the view model already holds it
                // when the new graph starts at deviceDetailStepFragment.
                deviceViewModel.setEditOperation()
                // The cast throws if the parent is not a NavHostFragment; the empty Bundle passes
                // no arguments.
                navigateOtherStartFragment(
                    parentFragment as NavHostFragment, R.navigation.new_device_navigation,
                    R.id.deviceDetailStepFragment,
                    Bundle()
                )
                true
            }
            else -> false
        }
    }

    private fun setListeners() {
        // The observer is tied to viewLifecycleOwner, so it is removed with the view and added
        // again on each onViewCreated. Null values and any operation besides the four listed are
        // ignored.
        deviceViewModel.devicesOperation.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                when (it) {
                    DeviceOperation.LOCATION_HISTORY -> {
                        goToNextFragment(R.id.action_deviceDetailFragment_to_locationHistoryFragment)
                    }
                    DeviceOperation.USE_MODE -> {
                        goToNextFragment(R.id.action_deviceDetailFragment_to_usageModeFragment)
                    }
                    DeviceOperation.PROXIMITY_RADAR -> {
                        goToNextFragment(R.id.action_deviceDetailFragment_to_proximityRadarFragment)
                    }
                    DeviceOperation.SERVICE_PLAN -> {
                        goToNextFragment(R.id.action_deviceDetailFragment_to_chooseServicePlanFragment)
                    }
                    else -> {

                    }
                }
            }
        })
    }

    private fun handleBack() {
        // Cleared before navigating, so the map screen no longer has this device selected.
        deviceViewModel.clearDeviceData()
        goToNextFragment(R.id.action_MapFragment)
    }

    private fun addDeviceMarker() {
        // With a location, the overlay is hidden and only the marker is shown.
        if (DeviceUtils.hasLocation(deviceViewModel.deviceSelectedDetail)) {
            val toastView: View = requireView().findViewById(R.id.toast_view)
            toastView.visibility = View.GONE
            addDeviceMaker(deviceViewModel.deviceSelectedDetail)
        } else {
            // Without a location, a set service plan shows the SIM activation message; otherwise
            // the unreachable message is shown with the device name inserted through
            // String.format.
            if (DeviceUtils.isServicePlanAlreadySet(deviceViewModel.deviceSelectedDetail.servicePlanStatus)) {
                requireView().findViewById<TextView>(R.id.tv_message)
                    .setText(getString(R.string.device_sim_card_processing_activation))
            } else {
                val message = getString(R.string.device_unreachable_message)
                requireView().findViewById<TextView>(R.id.tv_message).setText(
                    String.format(message, deviceViewModel.deviceSelectedName)
                )
            }
            val toastView: View = requireView().findViewById(R.id.toast_view)
            toastView.visibility = View.VISIBLE
            // Raises the overlay above its sibling views so the map does not cover it.
            requireView().findViewById<View>(R.id.toast_view).bringToFront()
        }
    }
}
