/*
 * Shows a selected device's location history for one day: a summary line of distance, moving time
 * and standing time, a list of points, and a polyline drawn on the map inherited from MapFragment.
 * The history view model is initialized in onCreate with the device id, the current date and the
 * upper-cased distance unit. Observers on locationHistory and locationPoints are registered only
 * in onMapReady, so summary, list and route update once a map exists. Choosing a date in the
 * picker moves currentDay, retitles the action bar and asks the view model for that day, with a
 * loading indicator shown until the history observer hides it.
 */
package com.velmebex.activities.device.operation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.map.MapFragment
import com.velmebex.activities.utils.adapters.LocationHistoryPointAdapter
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.LocationHistoryViewModel
import com.velmebex.services.model.response.LocationHistoryResponse
import com.velmebex.utils.data.DateUtils
import com.velmebex.utils.data.DistanceUtils
import com.velmebex.utils.data.StringUtils
import com.velmebex.utils.utilities.DatePicker
import com.velmebex.utils.utilities.setDeviceImageView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import io.sentry.Sentry
import java.util.Calendar

class LocationHistoryFragment : MapFragment() {

    private val deviceViewModel: DeviceViewModel by activityViewModels()
    private val historyViewModel: LocationHistoryViewModel by activityViewModels()

    /**
     * Starts at the moment of creation; the date picker only replaces year, month and day, so the
     * time-of-day fields keep their original values.
     */
    private var currentDay = Calendar.getInstance()

    /**
     * Assigned in onCreate and reused by the date picker, so each day query uses the same unit
     * string as the first one.
     */
    private lateinit var measureSystem: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressAction(R.id.action_DeviceDetailFragment)
        measureSystem =
            getString(deviceViewModel.applicationData().measurementLongDistance).toUpperCase()
        historyViewModel.initialize(
            deviceViewModel.getDeviceSelectedId(),
            currentDay.time,
            measureSystem
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView: View =
            inflater.inflate(R.layout.fragment_location_history, container, false)
        initActionBarView(
            fragmentView,
            DateUtils.longDateFormat(context!!, currentDay.time),
            R.menu.calendar_action_bar,
            R.drawable.ic_back_action
        )
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        historyViewModel.showLoading(fragmentManager!!)
        setDeviceData()
    }

    /**
     * Listeners wait for the map because the points observer draws on it; the direct drawPolyLine
     * call renders any points the view model already holds before an observer fires.
     */
    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        setListeners()
        drawPolyLine()
    }

    /**
     * Both leaving paths, this one and the back press, clear the selected operation on the device
     * view model.
     */
    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(R.id.action_DeviceDetailFragment)
        // Clears the selected operation after leaving.
        deviceViewModel.clearOperation()
    }

    override fun onBackPressAction(actionId: Int) {
        super.onBackPressAction(actionId)
        deviceViewModel.clearOperation()
    }

    private fun setListeners() {
        // Observers are bound to viewLifecycleOwner so they stop when the view is destroyed; any
        // exception while rendering is sent to Sentry instead of crashing the fragment.
        historyViewModel.locationHistory.observe(viewLifecycleOwner, Observer {
            try {
                setLocationHistoryData(it)
            } catch (ex: Exception) {
                sendSentryLog(ex)
            }
        })
        historyViewModel.locationPoints.observe(viewLifecycleOwner, Observer {
            try {
                drawPolyLine()
            } catch (ex: Exception) {
                sendSentryLog(ex)
            }
        })
    }

    /**
     * Only the calendar item is consumed here; every other item returns false so other handlers
     * can process it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.go_to_choose_date -> {
                showDatePickerDialog()
                return true
            }
        }
        return false
    }

    /**
     * With null or empty points the map is centered on a one-element list holding the device's
     * last known latitude and longitude, so a day without movement still shows the device.
     */
    private fun drawPolyLine() {
        val pointList = historyViewModel.getPoints()

        if (pointList == null || pointList.isEmpty())
            centerMap(listOf(LatLng(deviceViewModel.deviceSelectedDetail.latitude, deviceViewModel.deviceSelectedDetail.longitude)))
        else
            drawPolyLine(pointList)

    }

    private fun setLocationHistoryData(history: LocationHistoryResponse) {

        val distanceString = DistanceUtils.toLongDistanceFormat(
            context!!,
            history.distance,
            getString(historyViewModel.applicationData().measurementLongDistance)
        )
        // Builds three "label value" pieces and joins them with " - ", giving a line shaped like
        // "distance X - moving Y - standing Z".
        requireView().findViewById<TextView>(R.id.tv_historical_data).text = StringUtils.concat(
            listOf(
                getString(R.string.location_history_distance) + " " + distanceString,
                getString(R.string.location_history_moving) + " " + DateUtils.durationFormat(history.movingTimeText),
                getString(R.string.location_history_standing) + " " + DateUtils.durationFormat(history.standingTimeText)
            ),
            " - "
        )


        // Both branches hide the loading indicator, which was shown in onViewCreated or in the
        // date picker callback.
        if (historyViewModel.locationList.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.location_history_list).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_no_location_history).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_no_location_history).text =
                getString(R.string.location_history_empty)

            historyViewModel.hideLoading()
        } else {
            initLocationListView()
            historyViewModel.hideLoading()
        }

    }

    private fun initLocationListView() {
        val layoutManager = LinearLayoutManager(
            context!!,
            LinearLayoutManager.VERTICAL, false
        )
        // The non-null assertion relies on the caller, which reaches this only after isNullOrEmpty
        // returned false.
        val adapterList = LocationHistoryPointAdapter(historyViewModel.locationList!!)

        val recyclerView = requireView().findViewById<RecyclerView>(com.velmebex.R.id.location_history_list)
        adapterList.notifyDataSetChanged()
        recyclerView.adapter = adapterList
        recyclerView.layoutManager = layoutManager
        recyclerView.visibility = View.VISIBLE
        // Hides the empty-history message in case an earlier day with no points had made it
        // visible.
        requireView().findViewById<TextView>(R.id.tv_no_location_history).visibility =
            View.GONE
    }

    private fun showDatePickerDialog() {
        // The picker reports day, month and year, and they are passed to Calendar.set in year,
        // month, day order; month goes through unchanged.
        val datePickerDialog = DatePicker { day, month, year ->
            currentDay.set(year, month, day)
            updateTitle(
                requireView(),
                DateUtils.longDateFormat(context!!, currentDay.time)
            )
            // Loading is shown before the request, and the history observer hides it when the new
            // day's data arrives.
            historyViewModel.showLoading(fragmentManager!!)
            historyViewModel.findLocations(currentDay.time, measureSystem)
        }
        datePickerDialog.show(fragmentManager!!, R.string.app_name.toString())
    }

    /**
     * Fills the device card with the selected device's image and name; any failure is reported to
     * Sentry as a message and the rest of the screen still loads.
     */
    private fun setDeviceData() {
        try {
            setDeviceImageView(
                context!!,
                deviceViewModel.deviceSelectedUrl,
                requireView().findViewById(R.id.im_device),
                requireView().resources.getDrawable(R.drawable.ic_device_unreachable),
                requireView().resources.getDrawable(R.drawable.ic_device_without_image)
            )
            requireView().findViewById<TextView>(R.id.tv_device_name).text =
                deviceViewModel.deviceSelectedName
        } catch (e: Exception) {
            Sentry.captureMessage("Can't put device value on LH card - ERROR: ${e.message}")
        }
    }

}
