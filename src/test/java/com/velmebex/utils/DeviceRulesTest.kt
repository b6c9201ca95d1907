/*
 * Checks device rules and helpers. It covers status parsing, location and plan checks, and battery
 * icons in DeviceUtils, and a recycled BottomSheetAdapter row. It also covers camera placement in
 * MapUtils, location history from the backend, and the signal and distance formats. device builds
 * a Device from a DeviceResponse and fills defaults for fields a test does not set. The history
 * test changes the JVM-wide default time zone, so tearDown restores the zone saved at construction
 * and then calls stopApp.
 */
package com.velmebex.utils

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.velmebex.R
import com.velmebex.activities.utils.adapters.BottomSheetAdapter
import com.velmebex.activities.utils.viewModel.model.BottomSheetItem
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.services.model.response.LocationHistoryResponse
import com.velmebex.services.model.response.LocationType
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.services.model.response.type.DeviceStatus
import com.velmebex.services.model.response.type.ServicePlanStatus
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.utils.data.DateUtils
import com.velmebex.utils.data.DeviceUtils
import com.velmebex.utils.data.DistanceUtils
import com.velmebex.utils.utilities.BeaconUtils
import com.velmebex.utils.utilities.MapUtils
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {

    /**
     * Read once per test instance, since JUnit creates a new instance for each test.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        stopApp()
    }

    /**
     * Defaults are an empty status, coordinates 0,0, battery 0 and a DISABLED plan.
     */
    private fun device(status: String = "", lat: Double = 0.0, lng: Double = 0.0, battery: Int = 0, plan: ServicePlanStatus = ServicePlanStatus.DISABLED) =
        Device(DeviceResponse(status = status, lastLatitude = lat, lastLongitude = lng, battery = battery, servicePlanStatus = plan))

    @Test
    fun deviceStatusLocationPlanAndBatteryRules() {
        // Parsing accepts hyphenated and camel-case spellings, and any unknown text falls back to
        // NORMAL.
        assertEquals(DeviceStatus.RF_OFF, DeviceUtils.getStatus("rf-off"))
        assertEquals(DeviceStatus.BAG_OUT_OF_RANGE, DeviceUtils.getStatus("BagOutOfRange"))
        assertEquals(DeviceStatus.NORMAL, DeviceUtils.getStatus("unknown"))
        // Coordinates 0,0 count as no location, and latitude 91 is out of range, but latitude 0
        // with longitude 1 is a real position.
        assertFalse(DeviceUtils.hasLocation(device()))
        assertFalse(DeviceUtils.hasLocation(device(lat = 91.0, lng = 1.0)))
        assertTrue(DeviceUtils.hasLocation(device(lat = 0.0, lng = 1.0)))
        // A device with a location is representable unless its status is UNREACHABLE, DISABLED or
        // NON_ACTIVATED.
        assertTrue(DeviceUtils.isRepresentable(device("NORMAL", 40.4, -3.7)))
        listOf("UNREACHABLE", "DISABLED", "NON_ACTIVATED").forEach { assertFalse(DeviceUtils.isRepresentable(device(it, 40.4, -3.7))) }
        // TRIAL counts as an active plan, but ACTIVATING does not.
        assertTrue(device(plan = ServicePlanStatus.TRIAL).hasActiveServicePlan)
        assertFalse(device(plan = ServicePlanStatus.ACTIVATING).hasActiveServicePlan)
        // Activation is needed for a NON_ACTIVATED device whose plan is ACTIVE, but not when the
        // plan has EXPIRED.
        assertTrue(DeviceUtils.needServicePlanActivation(device("NON_ACTIVATED", plan = ServicePlanStatus.ACTIVE)))
        assertFalse(DeviceUtils.needServicePlanActivation(device("NON_ACTIVATED", plan = ServicePlanStatus.EXPIRED)))
        // The pairs pin each threshold: 75 and up is full, 50 to 74 medium, 25 to 49 low and below
        // 25 empty. createdFromResId tells which resource the drawable came from.
        mapOf(75 to R.mipmap.ic_battery_full, 74 to R.mipmap.ic_battery_medium, 50 to R.mipmap.ic_battery_medium,
            49 to R.mipmap.ic_battery_low, 25 to R.mipmap.ic_battery_low, 24 to R.mipmap.ic_battery_empty).forEach { (level, icon) ->
            assertEquals("battery $level", icon, shadowOf(DeviceUtils.batteryIcon(device(battery = level), context.resources)).createdFromResId)
        }
    }

    @Test
    fun aBottomSheetRowBoundAgainToAnotherDeviceShowsThatDevicesLocationColourAndPlanPrompt() {
        // The first device has a last location id and an ACTIVE plan; the second has a location, a
        // DISABLED plan and no location id.
        val safeWithPlan = Device(DeviceResponse(lastLatitude = 40.4, lastLongitude = -3.7, lastLocationId = 7, servicePlanStatus = ServicePlanStatus.ACTIVE))
        val adapter = BottomSheetAdapter(listOf(safeWithPlan, device(lat = 40.4, lng = -3.7)).map { BottomSheetItem(device = it) }, null)
        val row = adapter.onCreateViewHolder(FrameLayout(context), 0)
        // One view holder is bound to the first item and then to the second, so the asserts show
        // that the second binding replaces every value the first set.
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals(context.getColor(R.color.text_dark), row.itemView.findViewById<TextView>(R.id.tv_device_location).currentTextColor)
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.tv_device_description).visibility)
    }

    @Test
    fun cameraStaysForNoPointZoomsOnOneOrTwoClosePointsAndFitsDistantOnes() {
        val map = GoogleMap(context)
        val start = map.cameraPosition
        // With no points the camera must not move.
        MapUtils().centerCameraPoints(context, map, emptyList())
        assertEquals(start, map.cameraPosition)
        val home = LatLng(40.4165, -3.7038)
        MapUtils().centerCameraPoints(context, map, listOf(home))
        assertEquals(home, map.cameraPosition.target)
        assertEquals(14f, map.cameraPosition.zoom)
        // These two points are about 55 m apart, and the camera goes to the first point at zoom
        // 14, not to their midpoint.
        MapUtils().centerCameraPoints(context, map, listOf(LatLng(40.4170, -3.7038), home))
        assertEquals(LatLng(40.4170, -3.7038), map.cameraPosition.target)
        assertEquals(14f, map.cameraPosition.zoom)
        val office = LatLng(40.4472, -3.6925)
        MapUtils().centerCameraPoints(context, map, listOf(home, office))
        // For distant points the camera targets the centre of their bounds: latitude (40.4165 +
        // 40.4472) / 2 = 40.43185 and longitude (-3.7038 - 3.6925) / 2 = -3.69815.
        assertEquals(40.4318, map.cameraPosition.target.latitude, 0.001)
        assertEquals(-3.6981, map.cameraPosition.target.longitude, 0.001)
        val two = map.cameraPosition.zoom
        assertTrue(two < 14f)
        MapUtils().centerCameraPoints(context, map, listOf(home, office, LatLng(40.3, -3.8)))
        // Longitude bounds are now -3.8 to -3.6925, whose centre is -3.74625. The wider spread
        // must zoom out further.
        assertEquals(-3.7463, map.cameraPosition.target.longitude, 0.001)
        assertTrue(map.cameraPosition.zoom < two)
    }

    @Test
    fun historyTotalsInBothUnitsWithinTheDayOfThePhonesOffset() {
        // Logs in with device 1002, whose history is asked for below.
        startLoggedIn(listOf(1002L))
        val token = ApplicationDataUtils(context).getBearerToken()
        // Sets the default zone, takes local midnight at the start of yesterday, and answers that
        // instant together with the history for that day in the given unit.
        fun yesterday(zoneId: String, unit: String): Pair<Long, LocationHistoryResponse> {
            TimeZone.setDefault(TimeZone.getTimeZone(zoneId))
            val day = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            return day.timeInMillis to (DeviceOperationService().getLocationHistory(token, 1002L, day.time, unit) as UseCaseResponse.Success).data!!
        }
        val (eastStart, km) = yesterday("GMT+03:00", "KM")
        // timezone() is expected to answer the zone offset in whole hours: 3 here, -3 below.
        assertEquals(3L, DateUtils.timezone())
        assertTrue(km.distance > 1.0)
        // The mile total must equal the km total divided by 1.609344, the exact km-per-mile
        // factor.
        assertEquals(km.distance / 1.609344, yesterday("GMT+03:00", "MI").second.distance, 0.002)
        // Totals must match the sum of the segments, and the list must run from a START to an END
        // location.
        assertEquals(km.locations.sumOf { it.distance }, km.distance, 0.01)
        assertEquals(km.locations.sumOf { it.duration }, km.movingTime, 0.01)
        assertEquals(LocationType.START, km.locations.first().locationType)
        assertEquals(LocationType.END, km.locations.last().locationType)

        // Six hours further west the same date covers other positions, each within its own day
        val (westStart, west) = yesterday("GMT-03:00", "KM")
        assertEquals(-3L, DateUtils.timezone())
        // Each segment must lie within its own local day, from midnight up to, but not including,
        // midnight plus 86,400,000 ms.
        listOf(eastStart to km, westStart to west).forEach { (start, history) ->
            assertTrue(history.locations.all { it.startDate!!.time >= start && it.endDate!!.time < start + 86_400_000 })
        }
        assertNotEquals(km.locations, west.locations)
    }

    @Test
    fun rangeFromSignalStrengthAndDistanceTexts() {
        // The three points fit 10^((-59 - rssi) / 20): -59 gives 1 m, -79 gives 10^1 = 10 m and
        // -39 gives 10^-1 = 0.1 m.
        assertEquals(1.0, BeaconUtils.rssiToMeters(-59), 1e-9)
        assertEquals(10.0, BeaconUtils.rssiToMeters(-79), 1e-9)
        assertEquals(0.1, BeaconUtils.rssiToMeters(-39), 1e-9)
        // Long distances show two decimals, so 3.456 rounds to 3.46 and 2.1 is padded to 2.10.
        assertEquals("3.46 km", DistanceUtils.toLongDistanceFormat(context, 3.456, context.getString(R.string.measure_kilometer)))
        assertEquals("2.10 mi", DistanceUtils.toLongDistanceFormat(context, 2.1, context.getString(R.string.measure_mi)))
        assertEquals("0.00 km", DistanceUtils.toLongDistanceFormat(context, 0.0, ""))
        assertEquals("2.5 m", DistanceUtils.toShortDistanceFormat(context, 2.5, context.getString(R.string.measure_meter)))
        // In feet the same 2.5 m is converted and shown with one decimal: 2.5 × 3.28084 ≈ 8.2 ft.
        assertEquals("8.2 ft", DistanceUtils.toShortDistanceFormat(context, 2.5, context.getString(R.string.measure_feet)))
    }
}
