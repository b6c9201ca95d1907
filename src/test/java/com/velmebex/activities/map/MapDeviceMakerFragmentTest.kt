/*
 * Checks the map home of a user with two devices and one safe zone under Robolectric: the
 * first-visit alert, the markers and the camera, the bottom sheet list and its refresh, and the
 * drawer's entries. Location permission and a last known GPS fix are set on the application before
 * startLoggedIn. The block given to startLoggedIn creates the zone and sets the first-visit flag
 * with the session token it receives, so both are in place when the map screen opens.
 */
package com.velmebex.activities.map

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.MenuType
import com.velmebex.idleUntil
import com.velmebex.mapHome
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.SafeZoneOperationService
import com.velmebex.services.model.request.DeviceRegistrationRequest
import com.velmebex.services.model.request.SafeZoneRequest
import com.velmebex.shownMap
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.data.ApplicationDataUtils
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

@RunWith(RobolectricTestRunner::class)
class MapDeviceMakerFragmentTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun mapHomeShowsDevicesSafeZoneUserListAndDrawer() {
        val app = RuntimeEnvironment.getApplication()
        val data = ApplicationDataUtils(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val me = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.43; longitude = -3.69; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, me)
        // Captured in the startLoggedIn block for the rename made later.
        var token = ""
        val main = startLoggedIn(listOf(1001L, 1002L)) {
            token = it
            SafeZoneOperationService().saveNewZone(it, SafeZoneRequest(latitude = 40.4153, longitude = -3.6845, accuracy = 200.0, name = "Park"))
            // Setting isNewOnMAp asks for the welcome alert; showing it is expected to reset the
            // flag to false.
            data.isNewOnMAp = true
        }
        val home = main.mapHome(2)
        val map = home.shownMap()
        // Four markers: the two devices, the safe zone and the user's position.
        idleUntil { map.markers.size == 4 }

        // The welcome alert, once after sign up
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.map_initial_alert_description), alert.findViewById<TextView>(android.R.id.message)!!.text)
        assertFalse(data.isNewOnMAp)
        alert.dismiss()

        // Markers of both devices, the safe zone and the user; the camera fitted to the devices
        assertEquals(listOf(1001L, 1002L), map.markers.mapNotNull { (it.tag as? Device)?.id }.sorted())
        // Every device marker icon must be a 190 by 200 px bitmap.
        assertTrue(map.markers.filter { it.tag is Device }.all { it.getIcon()!!.bitmap.run { width == 190 && height == 200 } })
        assertTrue(map.markers.any { it.position.latitude == 40.4153 && it.position.longitude == -3.6845 })
        assertTrue(map.markers.any { it.position.latitude == 40.43 && it.position.longitude == -3.69 })
        val centre = map.cameraPosition.target
        assertTrue(centre.latitude in 40.4165..40.423 && centre.longitude in -3.7122..-3.7039)

        // The bottom sheet: the devices, then add device and add safe zone; refresh reloads it
        val list = home.requireView().findViewById<RecyclerView>(R.id.list_device_and_options)
        // Reads a text from a bound row; the rows must already be laid out when it is first used.
        fun row(i: Int, id: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()
        assertEquals("Device 1001", row(0, R.id.tv_device_name))
        // Rows 0 and 1 are the devices, followed by the new-device and new-safe-zone options.
        assertEquals(app.getString(R.string.new_device_option), row(2, R.id.tv_option_description))
        assertEquals(app.getString(R.string.new_safe_location_option), row(3, R.id.tv_option_description))
        // Renames 1002 to "Keys" directly on the backend, so only the refresh can bring the new
        // name to the list.
        DeviceOperationService().saveOrUpdateDevice(token, DeviceRegistrationRequest(1002L, "VBX-1002-TAG", "Keys"))
        home.requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar).menu.performIdentifierAction(R.id.btn_refresh, 0)
        // The list is laid out inside the wait so that the rebound row 1 has a holder after the
        // refresh.
        idleUntil { list.adapter!!.itemCount == 4 && list.also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }.let { row(1, R.id.tv_device_name) == "Keys" } }

        // The drawer: account data, web pages, the support mail and the account screen
        assertEquals("Ann", home.requireView().findViewById<TextView>(R.id.tv_user_name).text)
        assertEquals(data.getEmail(), home.requireView().findViewById<TextView>(R.id.tv_user_email).text)
        val menu = home.requireView().findViewById<ListView>(R.id.menu_list_view)
        // The menu's positions follow the MenuType order, so a type's ordinal is the row tapped.
        fun tap(type: MenuType) = menu.performItemClick(null, type.ordinal, 0L)
        tap(MenuType.FAQ)
        assertEquals("https://www.example.com/faq", shadowOf(main).nextStartedActivity.dataString)
        tap(MenuType.BUY_NEW_DEVICE)
        assertEquals("https://shop.example.com/", shadowOf(main).nextStartedActivity.dataString)
        tap(MenuType.GET_SUPPORT)
        // The support entry starts a chooser, so the mail intent is the one wrapped under
        // EXTRA_INTENT; its text lists the email, the device count and the serials separated by
        // spaces.
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(mail.startsWith("Account: ${data.getEmail()}\nDevices: 2\nSerial numbers: VBX-1001-TAG VBX-1002-TAG"))
        tap(MenuType.MANAGE_SAFE_ZONE)
        // MANAGE_SAFE_ZONE navigates inside the app instead of starting an activity.
        assertEquals(R.id.safeZoneListFragment, home.findNavController().currentDestination!!.id)
    }
}
