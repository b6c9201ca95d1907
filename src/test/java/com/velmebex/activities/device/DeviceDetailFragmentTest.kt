/*
 * Robolectric tests of the device detail screen, opened from a map marker and from a device row,
 * checking what it shows for a device with a location and a paid plan and for one with neither. A
 * second test checks that the notifications switch sends its change to the server. Map helpers
 * come from the shared test package, and each test stops the app afterwards.
 */
package com.velmebex.activities.device

import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.idleUntil
import com.velmebex.mapHome
import com.velmebex.openDevice
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.SafeZoneOperationService
import com.velmebex.services.model.request.SafeZoneRequest
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.shownMap
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.tapMapCentre
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.waitForScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceDetailFragmentTest {

    @After
    fun tearDown() = stopApp()

    /**
     * The lookup searches only this view, which is reused after the detail screen is re-entered.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun detailOfADeviceWithAndWithoutALocation() {
        val main = startLoggedIn(listOf(1001L, 1004L), paid = listOf(1001L)) {
            // The block gets the bearer token as it and saves a safe zone named "Home" at these
            // coordinates, so the detail can name the device's location.
            SafeZoneOperationService().saveNewZone(it, SafeZoneRequest(latitude = 40.4165, longitude = -3.7038, accuracy = 150.0, name = "Home"))
        }
        // A tap on the marker of the only device with a location, where the camera is centred. The
        // safe zone's marker stands at the same place, over or under it as the loads end: it goes.
        val home = main.mapHome(2)
        val map = home.shownMap()
        // A marker without a tag is the safe zone's; waiting for it first means its load has
        // finished before it is removed.
        idleUntil { map.markers.any { it.tag == null } }
        // Every marker not tagged with a Device goes, so the centre tap can only hit 1001's
        // marker.
        map.markers.filter { it.tag !is Device }.forEach { it.remove() }
        home.tapMapCentre()
        var detail = main.waitForScreen<DeviceDetailFragment>()
        var view = detail.requireView()
        assertEquals("DEVICE 1001", view.text(R.id.toolbar_title))
        assertEquals("82%", view.text(R.id.tv_battery_level))
        assertEquals("Serial number: VBX-1001-TAG", view.text(R.id.tv_device_serial_number))
        assertEquals("Home", view.text(R.id.tv_location_description))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.iv_safe_location).visibility)
        assertEquals("Out of Bluetooth range", view.text(R.id.tv_proximity_radar_description))
        assertEquals("Active", view.text(R.id.tv_service_plan_status))
        assertTrue(view.text(R.id.tv_service_plan_description).startsWith("Next billing on "))
        assertEquals(View.GONE, view.findViewById<View>(R.id.no_service_plan_section).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.toast_view).visibility)
        // The detail's own map shows just the selected device.
        assertEquals(1001L, (detail.shownMap().markers.single().tag as Device).id)
        view.findViewById<View>(R.id.btn_device_directions).performClick()
        // The directions intent is a geo URI whose query labels the spot "Device 1001",
        // URL-encoded.
        val geo = Regex("""geo:40\.4\d*,-3\.7\d*\?q=40\.4\d*,-3\.7\d*\(Device%201001\)""")
        assertTrue(geo.matches(shadowOf(main).nextStartedActivity.dataString!!))

        // Back to the map with nothing selected, then the row of the device without a location
        main.onBackPressedDispatcher.onBackPressed()
        main.mapHome(2)
        // Going back clears the stored serial number of the selected device.
        assertEquals("", ApplicationDataUtils(RuntimeEnvironment.getApplication()).serialNumberOfDeviceSelected)
        detail = main.openDevice(1, 2)
        view = detail.requireView()
        // The unreachable notice appears after loading, so it is awaited.
        idleUntil { view.findViewById<View>(R.id.toast_view).visibility == View.VISIBLE }
        assertEquals("Device 1004 cannot be reached right now.", view.text(R.id.tv_message))
        assertEquals("Location not available", view.text(R.id.tv_location_time_description))
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_service_plan_status).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_service_plan_section).visibility)
        assertTrue(view.text(R.id.tv_no_active_service_plan_reasons).startsWith("- The service plan has expired\n- "))
        // Without an active plan the notifications switch is disabled.
        assertFalse(view.findViewById<Switch>(R.id.sw_enable_notifications).isEnabled)
        assertTrue(detail.shownMap().markers.isEmpty())
    }

    @Test
    fun notificationsSwitchSendsTheChangeWhenThePlanIsActive() {
        // Device 1002 has a paid plan and starts with notifications on.
        val main = startLoggedIn(listOf(1002L), paid = listOf(1002L))
        val switch = main.openDevice(0, 1).requireView().findViewById<Switch>(R.id.sw_enable_notifications)
        assertTrue(switch.isEnabled && switch.isChecked)
        switch.performClick()
        val token = ApplicationDataUtils(RuntimeEnvironment.getApplication()).getBearerToken()
        val service = DeviceOperationService()
        // The server is polled by serial number until it reports push notifications off.
        idleUntil { !(service.getBySerialNumber(token, "VBX-1002-TAG") as UseCaseResponse.Success).data!!.enablePushNotification }
    }
}
