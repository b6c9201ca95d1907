/*
 * Each test starts a logged-in app under Robolectric, reaches screens through waitForScreen, acts
 * on them through the v, row, sheet, done and alert helpers, and checks them against the zones the
 * backend returns from zones(). setUp grants location and sets a last known GPS fix at HERE,
 * stamped with the current time, and a new zone screen starts from that fix. In these tests a
 * SeekBar progress of p stands for a radius of p + 50 m: 0 is 50 m, 100 is 150 m and 200 is 250 m.
 */
package com.velmebex.activities.safelocation

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.TestBackend
import com.velmebex.activities.MainActivity
import com.velmebex.activities.map.MapDeviceMakerFragment
import com.velmebex.activities.utils.base.BottomSheetModal
import com.velmebex.activities.utils.viewModel.SafeZoneViewModel
import com.velmebex.activities.utils.viewModel.type.MenuType
import com.velmebex.idleUntil
import com.velmebex.services.SafeZoneOperationService
import com.velmebex.services.model.request.SafeZoneRequest
import com.velmebex.services.model.response.SafeZoneResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.shownMap
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.config.NetworkConnectionManager
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.waitForScreen
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.net.ServerSocket

/**
 * Safe zones: added from the map home, the list and the first-visit alert, edited,
 * deleted, the name and radius rules of the zone screen, and the no-connection branches. The user
 * stands at [HERE].
 */
@RunWith(RobolectricTestRunner::class)
class SafeZoneTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = HERE.latitude; longitude = HERE.longitude; time = System.currentTimeMillis() })
    }

    @After
    fun tearDown() = stopApp()

    @Test
    fun addFromTheMapHomeSavesTheZoneWhereTheMapWasDraggedAndShowsItsMarker() {
        val main = startLoggedIn(emptyList())
        // A user with no devices sees two option rows; row 1 is the add-safe-zone option.
        val options = main.waitForScreen<MapDeviceMakerFragment>().v<RecyclerView>(R.id.list_device_and_options)
        idleUntil { options.adapter?.itemCount == 2 }
        row(options, 1).performClick()

        val screen = main.waitForScreen<SafeZoneFragment>()
        val map = screen.shownMap()
        // A new zone starts at the user's fix with the smallest radius, 50 m.
        assertEquals(HERE, map.cameraPosition.target)
        assertEquals(listOf(HERE to 50.0), map.circles.map { it.center to it.radius })
        assertEquals("50 m", screen.text(R.id.tv_radius_range))
        screen.v<TextInputEditText>(R.id.et_safe_location_name).setText("Home")
        // Progress 100 gives a radius of 150 m.
        screen.v<SeekBar>(R.id.sb_accuracy).progress = 100
        screen.v<Switch>(R.id.sw_notifications).isChecked = true
        // The drag goes to the view of the map fragment inside the zone screen; the camera moves,
        // and the circle must follow the new centre while keeping 150 m.
        drag(screen.childFragmentManager.findFragmentById(R.id.content_map_view)!!.requireView())
        val centre = map.cameraPosition.target
        assertNotEquals(HERE, centre)
        assertEquals(listOf(centre to 150.0), map.circles.map { it.center to it.radius })
        // Saving goes back to the map home.
        screen.done()

        val back = main.waitForScreen<MapDeviceMakerFragment>()
        // single() fails if the save made no zone, or more than one.
        val zone = zones(main).single()
        assertEquals(listOf("Home", 150.0, true), listOf(zone.name, zone.accuracy, zone.notificationEnable))
        assertEquals(centre, LatLng(zone.latitude, zone.longitude))
        val homeMap = back.shownMap()
        // The map home is expected to put a marker on the saved centre.
        idleUntil { homeMap.markers.any { it.position == centre } }
    }

    @Test
    fun tappingARowEditsTheZoneAndTheListShowsTheChange() {
        // Seeds one zone with a 120 m radius through the service before the list is opened.
        val main = startLoggedIn(emptyList()) { token ->
            SafeZoneOperationService().saveNewZone(token, SafeZoneRequest(latitude = 4.61, longitude = -74.07, accuracy = 120.0, name = "Office", notificationEnabled = true))
        }
        val list = openList(main)
        val rows = list.v<RecyclerView>(R.id.safe_zone_list)
        idleUntil { rows.adapter?.itemCount == 1 }
        row(rows, 0).performClick()

        val screen = main.waitForScreen<SafeZoneFragment>()
        val map = screen.shownMap()
        assertEquals("Edit safe zone", screen.text(R.id.toolbar_title))
        assertEquals("Office", screen.text(R.id.et_safe_location_name))
        assertTrue(screen.v<Switch>(R.id.sw_notifications).isChecked)
        // A 120 m radius shows as progress 70, the radius less 50.
        assertEquals(70, screen.v<SeekBar>(R.id.sb_accuracy).progress)
        assertEquals("120 m", screen.text(R.id.tv_radius_range))
        assertEquals(listOf(LatLng(4.61, -74.07) to 120.0), map.circles.map { it.center to it.radius })
        screen.v<TextInputEditText>(R.id.et_safe_location_name).setText("Work")
        // Progress 150 means 200 m; the centre is not touched, so the saved latitude and longitude
        // stay as seeded.
        screen.v<SeekBar>(R.id.sb_accuracy).progress = 150
        screen.done()

        val again = main.waitForScreen<SafeZoneListFragment>()
        val newRows = again.v<RecyclerView>(R.id.safe_zone_list)
        idleUntil { newRows.adapter?.itemCount == 1 }
        assertEquals("Work", row(newRows, 0).findViewById<TextView>(R.id.tv_safe_zone_name).text.toString())
        val zone = zones(main).single()
        assertEquals(listOf("Work", 200.0, 4.61, -74.07), listOf(zone.name, zone.accuracy, zone.latitude, zone.longitude))
    }

    @Test
    fun theBottomSheetEditsTheZoneOrDeletesItAndReloadsTheList() {
        // Two zones with the same centre and radius; the list is expected to show Gym in row 0 and
        // School in row 1.
        val main = startLoggedIn(emptyList()) { token ->
            listOf("Gym", "School").forEach { SafeZoneOperationService().saveNewZone(token, SafeZoneRequest(latitude = 4.6, longitude = -74.0, accuracy = 60.0, name = it)) }
        }
        openList(main).let { list ->
            val rows = list.v<RecyclerView>(R.id.safe_zone_list)
            idleUntil { rows.adapter?.itemCount == 2 }
            // Row 1's options icon opens the bottom sheet, and its edit entry opens School for
            // editing.
            row(rows, 1).findViewById<View>(R.id.iv_go_to_zone_options).performClick()
            sheet(list).v<View>(R.id.iv_go_to_edit_zone).performClick()
        }
        val screen = main.waitForScreen<SafeZoneFragment>()
        screen.shownMap()
        assertEquals(listOf("Edit safe zone", "School", "60 m"), listOf(R.id.toolbar_title, R.id.et_safe_location_name, R.id.tv_radius_range).map { screen.text(it) })
        // The toolbar's up button leaves the screen without saving.
        screen.v<Toolbar>(R.id.simple_toolbar_action_bar).children.first { it is ImageButton }.performClick()

        main.waitForScreen<SafeZoneListFragment>().let { list ->
            val rows = list.v<RecyclerView>(R.id.safe_zone_list)
            idleUntil { rows.adapter?.itemCount == 2 }
            // Row 0 opens the sheet for Gym; sheet() waits until the sheet has a view.
            row(rows, 0).findViewById<View>(R.id.iv_go_to_zone_options).performClick()
            sheet(list)
        }
        // Recreated, as after a rotation, the sheet keeps its title and deletes the zone
        val controller = ReflectionHelpers.getField<ActivityController<MainActivity>>(shadowOf(main), "controller")
        main.recreate()
        ShadowLooper.idleMainLooper()
        // The list and its sheet are looked up again among the new activity's fragments.
        val list = controller.get().waitForScreen<SafeZoneListFragment>()
        val sheet = sheet(list)
        assertEquals("Options for Gym", sheet.v<TextView>(R.id.tv_safe_menu_title).text.toString())
        // Deleting from the sheet reloads the list down to the remaining zone and removes the
        // sheet.
        sheet.v<View>(R.id.tv_go_to_delete_zone).performClick()
        val rows = list.v<RecyclerView>(R.id.safe_zone_list)
        idleUntil { rows.adapter?.itemCount == 1 }
        assertEquals("School", row(rows, 0).findViewById<TextView>(R.id.tv_safe_zone_name).text.toString())
        // zones(main) still works with the old activity, which only serves as the Context for
        // reading the stored token.
        assertEquals(listOf("School"), zones(main).map { it.name })
        assertFalse(sheet.isAdded)
    }

    @Test
    fun anEmptyListShowsTheEmptyStateAndItsAddMenuLeadsBackToTheList() {
        val main = startLoggedIn(emptyList())
        val list = openList(main)
        val empty = list.v<View>(R.id.non_safe_zone_data)
        // With no zones the empty view shows and the list view is hidden.
        idleUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, list.v<View>(R.id.safe_zone_data).visibility)
        // The toolbar's add entry opens a new zone screen.
        list.v<Toolbar>(R.id.simple_toolbar_action_bar).menu.performIdentifierAction(R.id.go_to_add, 0)

        val screen = main.waitForScreen<SafeZoneFragment>()
        screen.shownMap()
        assertEquals("New safe zone", screen.text(R.id.toolbar_title))
        screen.v<TextInputEditText>(R.id.et_safe_location_name).setText("Park")
        // Saved with the default centre and radius; the screen then goes back to the list.
        screen.done()

        val again = main.waitForScreen<SafeZoneListFragment>()
        val rows = again.v<RecyclerView>(R.id.safe_zone_list)
        idleUntil { rows.adapter?.itemCount == 1 }
        assertEquals("Park", row(rows, 0).findViewById<TextView>(R.id.tv_safe_zone_name).text.toString())
        assertEquals(View.GONE, again.v<View>(R.id.non_safe_zone_data).visibility)
    }

    @Test
    fun theZoneScreenRejectsAMissingNameAndARadiusOutOfRangeAndShowsTheRadiusInTheChosenUnit() {
        val main = startLoggedIn(emptyList()) {
            // The flag brings up the first-visit alert, and miles make radii show in yards.
            ApplicationDataUtils(app).isNewOnMAp = true
            ApplicationDataUtils(app).measurementSystem = app.getString(R.string.measure_mi)
        }
        main.waitForScreen<MapDeviceMakerFragment>()
        // The alert's positive button opens a new zone screen.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val screen = main.waitForScreen<SafeZoneFragment>()
        val map = screen.shownMap()
        // 50 m is about 54.7 yd, shown rounded as 55 yd.
        assertEquals("55 yd", screen.text(R.id.tv_radius_range))
        screen.v<SeekBar>(R.id.sb_accuracy).progress = 200
        // Progress 200 is 250 m, about 273.4 yd, shown as 273 yd; the circle on the map keeps its
        // radius in metres.
        assertEquals("273 yd", screen.text(R.id.tv_radius_range))
        assertEquals(250.0, map.circles.single().radius, 0.0)

        // A name of only spaces is rejected like an empty one, and the alert shows the name
        // string.
        screen.v<TextInputEditText>(R.id.et_safe_location_name).setText("   ")
        screen.done()
        assertEquals(app.getString(R.string.name), dialogMessage())

        val viewModel = ViewModelProvider(main).get(SafeZoneViewModel::class.java)
        screen.v<TextInputEditText>(R.id.et_safe_location_name).setText("Lake")
        // 251 m is set on the view model directly, past what the seek bar reaches; the alert shows
        // the 273 yd limit, nothing is saved and the screen stays.
        viewModel.setZoneAccuracy(251.0)
        screen.done()
        assertEquals("273 yd", dialogMessage())
        assertTrue(zones(main).isEmpty())
        assertEquals(screen, main.waitForScreen<SafeZoneFragment>())
    }

    @Test
    fun withoutAConnectionTheListShowsTheMessageAndTheEmptyStateAndASaveStaysOnTheScreen() {
        // TestBackend.server is touched before the property is read, so TestBackend's
        // initialisation has run first; finally puts this value back for later tests.
        val live = TestBackend.server.let { System.getProperty(NetworkConnectionManager.API_URL_PROPERTY) }
        // A port is bound and released at once, so this test leaves nothing listening at that
        // address.
        val dead = ServerSocket(0).use { "http://localhost:${it.localPort}/" }
        try {
            // The dead URL is set in the startLoggedIn block, after which the map's load is
            // expected to fail with the no-connection alert.
            val main = startLoggedIn(emptyList()) { System.setProperty(NetworkConnectionManager.API_URL_PROPERTY, dead) }
            main.waitForScreen<MapDeviceMakerFragment>()
            assertEquals(app.getString(R.string.non_connection), dialogMessage())
            val list = openList(main)
            // The list falls back to its empty state and shows the alert once more.
            idleUntil { list.v<View>(R.id.non_safe_zone_data).visibility == View.VISIBLE }
            assertEquals(app.getString(R.string.non_connection), dialogMessage())
            assertEquals(View.GONE, list.v<View>(R.id.safe_zone_data).visibility)

            list.v<Toolbar>(R.id.simple_toolbar_action_bar).menu.performIdentifierAction(R.id.go_to_add, 0)
            val screen = main.waitForScreen<SafeZoneFragment>()
            screen.shownMap()
            screen.v<TextInputEditText>(R.id.et_safe_location_name).setText("Home")
            // Saving fails with the same alert, and the zone screen stays.
            screen.done()
            assertEquals(app.getString(R.string.non_connection), dialogMessage())
            assertEquals(screen, main.waitForScreen<SafeZoneFragment>())
        } finally {
            System.setProperty(NetworkConnectionManager.API_URL_PROPERTY, live)
        }
    }

    /**
     * Opens the list from the drawer, using the MANAGE_SAFE_ZONE ordinal as the position, once the
     * map screen is up.
     */
    private fun openList(main: MainActivity): SafeZoneListFragment {
        val home = main.waitForScreen<MapDeviceMakerFragment>()
        home.shownMap()
        home.v<ListView>(R.id.menu_list_view).performItemClick(null, MenuType.MANAGE_SAFE_ZONE.ordinal, 0)
        return main.waitForScreen()
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Lays the list out so the requested row has a view holder; the !! throws for a row
        // outside the 1000 by 2000 px bounds.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The sheet is a fragment in the list's parent manager under the tag BottomSheetModal; the
     * wait lasts until it has a view, because callers tap its views.
     */
    private fun sheet(list: SafeZoneListFragment): BottomSheetModal {
        idleUntil { (list.parentFragmentManager.findFragmentByTag("BottomSheetModal") as? BottomSheetModal)?.view != null }
        return list.parentFragmentManager.findFragmentByTag("BottomSheetModal") as BottomSheetModal
    }

    /**
     * findViewById on the fragment's view, with the view type taken from the call site.
     */
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)

    private fun SafeZoneFragment.text(id: Int) = v<TextView>(id).text.toString()

    /**
     * Saves through the toolbar's done item.
     */
    private fun SafeZoneFragment.done() {
        v<Toolbar>(R.id.simple_toolbar_action_bar).menu.performIdentifierAction(R.id.btn_go_done_menu, 0)
    }

    /**
     * The last AlertDialog still showing; dismissed ones are skipped, so a dialog already read by
     * dialogMessage is not returned again.
     */
    private fun alert(): AlertDialog {
        fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing } as AlertDialog?
        idleUntil { shown() != null }
        return shown()!!
    }

    /**
     * Returns the message and dismisses the dialog, so the next call waits for a newly shown one.
     */
    private fun dialogMessage(): String = alert().let { it.findViewById<TextView>(android.R.id.message)!!.text.toString().also { _ -> it.dismiss() } }

    /** A finger drags the map 200 px to the right. */
    private fun drag(mapView: View) {
        // The touches start at x 100, y 100 and reach x 300 in two moves; all of them share time
        // 0.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
            .forEach { (action, dx) -> mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f + dx, 100f, 0)) }
    }

    /**
     * The user's zones as the backend holds them; the cast throws if the call did not succeed.
     */
    private fun zones(main: MainActivity): List<SafeZoneResponse> =
        (SafeZoneOperationService().getByUser(ApplicationDataUtils(main).getBearerToken()) as UseCaseResponse.Success).data!!

    companion object {
        /**
         * The user's position in every test, set in setUp.
         */
        private val HERE = LatLng(4.6, -74.08)
    }
}
