/*
 * Shows how close the selected device is by sliding a radar layout up the screen. When the view is
 * created, it derives a pixel band from the display height and fills in the device name and image.
 * It then observes the view model's proximity radar data. Each emission reformats the distance
 * text and, depending on the connection flag, animates the layout to a clamped position or to a
 * fixed out-of-range offset. Both navigation paths return to the device detail screen and clear
 * the view model's operation.
 */
package com.velmebex.activities.device.operation

import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.utils.data.DistanceUtils
import com.velmebex.utils.utilities.setDeviceImageView
import kotlinx.android.synthetic.main.fragment_proximity_radar.*

class ProximityRadarFragment : BaseFragment() {

    private val viewModel by activityViewModels<DeviceViewModel>()
    // Display read only for its height when the view is created; it must be set before any range
    // update, since both bounds below derive from it.
    private lateinit var metrics: Display
    // Upper pixel bound of the radar offset, 70% of the display height; on a 2000 px screen it is
    // 1400.
    private var maxDistance = 0
    // Lower pixel bound, 5% of the display height; on a 2000 px screen it is 100.
    private var minDistance = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the back action as soon as the fragment is created, so back navigation leads
        // to the device detail screen; the override also clears the operation right away.
        onBackPressAction(R.id.action_DeviceDetailFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_proximity_radar, container, false)
        val titleText = getString(R.string.device_proximity_radar_title)
        initActionBarNoMenuView(root, titleText, R.drawable.ic_back_action)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bounds are computed before the observer is attached, because setRangeData reads them on
        // the first emission.
        metrics = activity!!.windowManager.defaultDisplay
        maxDistance = (metrics.height - metrics.height * 0.3).toInt()
        minDistance = (metrics.height - metrics.height * 0.95).toInt()

        initDeviceData()
        // The emitted value itself is not read; each update re-reads the selected device detail
        // from the view model.
        viewModel.proximityRadar.observe(viewLifecycleOwner) {
            setRangeData()
        }
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        // Toolbar navigation also leads to the detail screen and, like back press, clears the
        // current operation.
        goToNextFragment(R.id.action_DeviceDetailFragment)
        viewModel.clearOperation()
    }

    override fun onBackPressAction(actionId: Int) {
        super.onBackPressAction(actionId)
        viewModel.clearOperation()
    }

    private fun initDeviceData() {
        tv_device_name_top.text = viewModel.deviceSelectedName.toUpperCase()
        tv_device_name_right.text = viewModel.deviceSelectedName.toUpperCase()

        // Clear the proximity label and load the device image
        tv_device_proximity.text = ""
        setDeviceImageView(
            context!!,
            viewModel.deviceSelectedUrl,
            iv_device,
            AppCompatResources.getDrawable(
                context!!,
                R.drawable.ic_device_location
            )!!,
            AppCompatResources.getDrawable(
                context!!,
                R.drawable.ic_device_location
            )!!
        )
    }

    private fun setRangeData() {
        // Distance text is built from the raw bluetooth range plus the short-distance unit string
        // chosen in the application data.
        tv_distance.text = DistanceUtils.toShortDistanceFormat(
            context!!,
            viewModel.deviceSelectedDetail.bluetoothRange,
            (getString(viewModel.applicationData().measurementShortDistance))
        )

        if (viewModel.deviceSelectedDetail.isConnected) {
            // On range
            moveOnRange()
        } else {
            // Out of range
            moveOutOfRange()
        }
    }

    private fun moveOnRange() {
        // Keeps the offset within [minDistance, maxDistance]; with bounds 100 and 1400, a computed
        // 1500 becomes 1400.
        var calculatedPositionY = calculatePositionY()
        if (calculatedPositionY > maxDistance) {
            calculatedPositionY = maxDistance.toFloat()
        } else if (calculatedPositionY < minDistance) {
            calculatedPositionY = minDistance.toFloat()
        }

        // Negative translation moves the layout upward by the clamped amount, animating from its
        // current translation.
        layout_radar.animate().translationY(-calculatedPositionY)
    }

    private fun moveOutOfRange() {
        // Fixed offset of -(max - min), ignoring the range value; with bounds 1400 and 100 the
        // layout moves 1300 px up.
        val translationY = -maxDistance + minDistance
        layout_radar.animate().translationY(translationY.toFloat())
    }

    // Maps the range linearly as range / 10 × maxDistance + minDistance; a range of 10 gives 1 ×
    // 1400 + 100 = 1500 px, which moveOnRange then clamps to 1400.
    private fun calculatePositionY(): Float {
        val valueDistanceMiddleScreen = this.maxDistance.toDouble()
        val position = viewModel.deviceSelectedDetail.bluetoothRange / 10
        val proximityToPX = position * valueDistanceMiddleScreen

        return (this.minDistance + proximityToPX).toFloat()
    }
}
