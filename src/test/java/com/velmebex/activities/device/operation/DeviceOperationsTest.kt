/*
 * Drives a logged-in app's device screens under Robolectric against the test backend, and checks
 * what they show against what DeviceOperationService returns for the same tracker. Each test
 * starts the app with startLoggedIn, moves between screens with openDevice, mapHome and
 * waitForScreen, and waits out asynchronous loads with idleUntil before it asserts. The token
 * getter, device() and the direct service calls all read the session the app stored, so they only
 * make sense after startLoggedIn and before tearDown calls stopApp.
 */
package com.velmebex.activities.device.operation

import android.Manifest
import android.app.DatePickerDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.DialogInterface
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.TestBackend
import com.velmebex.activities.device.DeviceDetailFragment
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.type.DeviceOperationStatus
import com.velmebex.idleUntil
import com.velmebex.mapHome
import com.velmebex.openDevice
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.UserOperationService
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.shownMap
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.waitForScreen
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceOperationsTest {

    /**
     * Robolectric's application object, which ApplicationDataUtils reads here; settings written in
     * a startLoggedIn block go through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the bearer token stored at that moment, not one captured when
     * the test object was built.
     */
    private val token get() = ApplicationDataUtils(app).getBearerToken()

    @After
    fun tearDown() = stopApp()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the item view of an adapter row; the !! throws when that row has no view holder.
     */
    private fun RecyclerView.row(position: Int): View {
        // RecyclerView only creates view holders during a layout pass, which Robolectric does not
        // run unasked; a row laid out below the 3000 px bound gets no holder.
        measure(0, 0)
        layout(0, 0, 1000, 3000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Now, moved back by the given number of days; Calendar rolls the month and year over, so five
     * days back from the 3rd of a month lands in the month before.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }

    /**
     * Fetches tracker 1001 straight from the backend by its serial; the cast throws if the lookup
     * did not succeed, and !! throws on a success without data.
     */
    private fun device() = (DeviceOperationService().getBySerialNumber(token, "VBX-1001-TAG") as UseCaseResponse.Success).data!!

    @Test
    fun locationHistoryOfTodayAndOfPickedDaysInTheChosenUnit() {
        // Device 1001 is both listed and paid for, and the block sets miles, which is why the
        // history is fetched with "MI" and the totals are expected in mi.
        val main = startLoggedIn(listOf(1001L), paid = listOf(1001L)) {
            ApplicationDataUtils(app).measurementSystem = app.getString(R.string.measure_mi)
        }
        main.openDevice(0, 1).requireView().findViewById<View>(R.id.btn_device_location_history).performClick()
        val history = main.waitForScreen<LocationHistoryFragment>()
        val view = history.requireView()
        val map = history.shownMap()
        idleUntil { view.text(R.id.tv_historical_data).startsWith("Distance: ") }

        // Opens the date chooser from the toolbar menu, sets the day on the latest
        // DatePickerDialog and confirms it; the dialog is read only after the wait because it is
        // shown asynchronously.
        fun pick(day: Calendar) {
            view.findViewById<Toolbar>(R.id.simple_toolbar_action_bar).menu.performIdentifierAction(R.id.go_to_choose_date, 0)
            idleUntil { ShadowDialog.getLatestDialog() is DatePickerDialog }
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months are zero-based like Calendar.MONTH, so the fields pass over
            // unchanged.
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        val yesterday = daysAgo(1)
        pick(yesterday)
        // The expected history is asked of the backend for the same day in miles, so the checks
        // follow its data rather than fixed values.
        val expected = (DeviceOperationService().getLocationHistory(token, 1001L, yesterday.time, "MI") as UseCaseResponse.Success).data!!
        // With a distance of 3.456 the prefix is "Distance: 3.46 mi - Moving: "; String.format
        // uses the default locale for the decimal separator.
        val totals = String.format("Distance: %.2f mi - Moving: ", expected.distance)
        idleUntil { view.text(R.id.tv_historical_data).startsWith(totals) && map.polylines.isNotEmpty() }
        // The moving time may take either form, such as "1h 05m" or "42m", while the standing time
        // must always have hours and two-digit minutes, such as "0h 07m".
        assertTrue(Regex(".* - Moving: (\\d+h \\d\\dm|\\d+m) - Standing: \\d+h \\d\\dm").matches(view.text(R.id.tv_historical_data)))
        // The single route line must have more points than there are stops, so it cannot be drawn
        // from the stop list alone.
        assertTrue(map.polylines.single().points.size > expected.locations.size)

        val stops = view.findViewById<RecyclerView>(R.id.location_history_list)
        // One list row for each recorded location.
        assertEquals(expected.locations.size, stops.adapter!!.itemCount)
        val first = stops.row(0).findViewById<TextView>(R.id.tv_start_description_detail)
        assertEquals(expected.locations[0].specificDescription, first.text.toString())
        // The first stop's description must appear in this exact colour, and the last row must
        // show its end-location block.
        assertEquals(Color.parseColor("#2E7D32"), first.currentTextColor)
        assertEquals(expected.locations[1].distanceText, stops.row(1).text(R.id.tv_distance_detail))
        assertEquals(View.VISIBLE, stops.row(expected.locations.size - 1).findViewById<View>(R.id.l_end_location).visibility)

        // Five days back is expected to hold no locations: the route line is cleared and the empty
        // message shows.
        pick(daysAgo(5))
        idleUntil { view.findViewById<View>(R.id.tv_no_location_history).visibility == View.VISIBLE && map.polylines.isEmpty() }
        assertEquals("No locations were recorded on this day.", view.text(R.id.tv_no_location_history))
        assertEquals(40.4164, map.cameraPosition.target.latitude, 0.001)
    }

    @Test
    fun usageModeMarksTheCurrentOneSendsATappedOneAndToastsAFailure() {
        // The usage mode list of paid device 1001 is expected to hold three modes, with the first,
        // "Standard", marked.
        val main = startLoggedIn(listOf(1001L), paid = listOf(1001L))
        main.openDevice(0, 1).requireView().findViewById<View>(R.id.usage_section).performClick()
        val modes = main.waitForScreen<UsageModeFragment>().requireView().findViewById<RecyclerView>(R.id.usage_mode_list)
        idleUntil { modes.adapter?.itemCount == 3 }
        // Positions of the rows whose check mark is visible; row() lays all three out.
        fun marked() = (0..2).filter { modes.row(it).findViewById<View>(R.id.iv_usage_mode_check).visibility == View.VISIBLE }
        assertEquals("Standard", modes.row(0).text(R.id.tv_usage_mode_title))
        assertEquals(listOf(0), marked())

        // The tapped row is marked at once, and the one marked before loses its look
        synchronized(TestBackend.server.lock) {
            // The tap and both checks run while the test holds TestBackend.server.lock, so any
            // backend code synchronized on that lock waits until they finish; the marks seen here
            // are the ones the tap sets by itself.
            modes.row(1).performClick()
            assertEquals(listOf(1), marked())
            assertEquals(app.getColor(R.color.text_dark), modes.row(0).findViewById<TextView>(R.id.tv_usage_mode_title).currentTextColor)
        }
        // Once the lock is released, the change must reach the backend as POWER_SAVING, and row 1
        // must stay marked.
        idleUntil { device().usageMode == "POWER_SAVING" && marked() == listOf(1) }

        // Ends the session on the server, so the next mode change fails.
        UserOperationService().singOut(token)
        modes.row(2).performClick()
        // The failure shows the generic error toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_generic_msg) }
        // Drawn again, the failed row sends nothing more
        val status = ViewModelProvider(main).get(DeviceViewModel::class.java).devicesOperationStatus
        // Redrawing every row rebinds row 2; with the lock held and the main looper idled, the
        // view model's status must still read USAGE_MODE_ERROR_UPDATING after that rebind.
        synchronized(TestBackend.server.lock) {
            modes.adapter!!.notifyDataSetChanged()
            modes.row(2)
            ShadowLooper.idleMainLooper()
            assertEquals(DeviceOperationStatus.USAGE_MODE_ERROR_UPDATING, status.value)
        }
    }

    @Test
    fun proximityRadarOpensForAHeardTrackerAndFollowsItsRange() {
        // Bluetooth scan and fine location permissions, a fresh GPS fix at 40.45, -3.68 with 5 m
        // accuracy, and an enabled adapter are all set before startLoggedIn.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        val phone = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.45; longitude = -3.68; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val main = startLoggedIn(listOf(1001L, 1002L), paid = listOf(1001L))
        main.mapHome(2)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Scan results can only be delivered once the app has registered a callback with the
        // shadow scanner.
        idleUntil { scanner.scanCallbacks.isNotEmpty() }
        // Of the two trackers only 1001 is heard
        fun hear(rssi: Int) = scanner.scanCallbacks.forEach {
            // Every registered callback gets a result for the same remote address at the given
            // signal strength, with no scan record and timestamp 0.
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice("F0:5E:CD:10:01:01"), null, rssi, 0L))
        }
        // At -79 the screens are later expected to read "About 10.0 m away", and at -59 "1.0 m",
        // so a stronger signal must give a shorter distance.
        hear(-79)
        // Hearing the tracker makes the backend record a Bluetooth location for 1001 at the
        // phone's own latitude.
        idleUntil { device().lastLocationType == "BLUETOOTH" }
        assertEquals(40.45, device().lastLatitude, 1e-9)

        // Its row opens its detail, where the radar section shows it in range; so does the detail
        // drawn again, from the device its lookup by serial gave, on the way back from the radar
        var detail = main.openDevice(0, 2).requireView()
        // Pass 0 checks the detail opened from the list; pass 1 goes back from the radar and
        // checks the detail shown then. Each pass opens the radar, so the radar is on screen after
        // the loop.
        repeat(2) {
            if (it == 1) {
                main.onBackPressedDispatcher.onBackPressed()
                detail = main.waitForScreen<DeviceDetailFragment>().requireView()
            }
            assertEquals("DEVICE 1001", detail.text(R.id.toolbar_title))
            assertEquals(app.getString(R.string.location_bluetooth_range), detail.text(R.id.tv_location_description))
            assertEquals("About 10.0 m away", detail.text(R.id.tv_proximity_radar_description))
            assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.proximity_radar_section).visibility)
            // performClick returns true only when a click listener ran, so this asserts the
            // section is clickable for a tracker that was heard.
            assertTrue(detail.findViewById<View>(R.id.proximity_radar_section).performClick())
            main.waitForScreen<ProximityRadarFragment>()
        }
        val radar = main.waitForScreen<ProximityRadarFragment>().requireView()
        hear(-59)
        // The stronger signal updates the open radar to 1.0 m.
        idleUntil { radar.text(R.id.tv_distance) == "1.0 m" }

        // The tracker not heard is out of range, and its section opens nothing
        main.onBackPressedDispatcher.onBackPressed()
        // Back from the radar to the detail, then back again to the list before the second row is
        // opened.
        main.waitForScreen<DeviceDetailFragment>()
        main.onBackPressedDispatcher.onBackPressed()
        detail = main.openDevice(1, 2).requireView()
        assertEquals("DEVICE 1002", detail.text(R.id.toolbar_title))
        assertEquals("Out of Bluetooth range", detail.text(R.id.tv_proximity_radar_description))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.proximity_radar_section).visibility)
        // The section is still visible but has no click listener, so performClick returns false.
        assertFalse(detail.findViewById<View>(R.id.proximity_radar_section).performClick())
    }
}
