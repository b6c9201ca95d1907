/*
 * Hosts a Google Map child fragment and forwards setup, permission results and drawing to a
 * MapUtils instance, sharing location state with the activity-scoped MapViewModel. Order matters:
 * onAttachFragment finds the SupportMapFragment and requests the map, and onMapReady stores it.
 * Every map operation below reads the lateinit map, so it must run after that. Location updates
 * start in onResume and are removed in onPause through the view model's fused client and callback.
 */
package com.velmebex.activities.map

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.MapViewModel
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.model.response.Point
import com.velmebex.services.model.response.SafeZoneResponse
import com.velmebex.utils.data.DeviceUtils
import com.velmebex.utils.utilities.MapUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

open class MapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Set only in onMapReady; any read before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var map: GoogleMap
    private lateinit var viewGoogleMap: SupportMapFragment
    internal val mapViewModel: MapViewModel by activityViewModels()
    private val mapOptions = MapUtils()

    override fun onPause() {
        super.onPause()
        viewGoogleMap.onPause()
        // Removes the callback that startLocationUpdates registered in onResume, so no updates
        // arrive while paused.
        mapViewModel.fusedLocationClient.removeLocationUpdates(mapViewModel.locationCallback)
    }

    override fun onResume() {
        super.onResume()
        viewGoogleMap.onResume()
        requestLocation()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        mapOptions.onMapReady(googleMap, this, this, mapViewModel)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Passes map, so a permission result arriving before onMapReady would fail on the lateinit
        // access.
        mapOptions.onRequestPermissionsResult(requestCode, grantResults, this, mapViewModel, map)
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // The cast assumes the child at content_map_view is a SupportMapFragment; any other type
        // throws ClassCastException.
        viewGoogleMap = childFragmentManager.findFragmentById(R.id.content_map_view) as SupportMapFragment
        viewGoogleMap.getMapAsync(this)
    }

    /**
     * The camera target is the centre of the visible map, not the device location.
     */
    fun getCurrentPosition(): LatLng = map.cameraPosition.target

    private fun requestLocation() {
        mapViewModel.requestFusedLocationProvider(context!!)
        mapOptions.startLocationUpdates(this, mapViewModel)
    }


    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning true consumes the click and suppresses the default camera move; the info
        // window opens only for titled markers.
        if (marker.title.isNullOrEmpty()) return true
        marker.showInfoWindow()
        return true
    }

    // MAP OPERATION
    fun addSafeZoneMaker(safeZoneLocation: LatLng, radius: Double) {
        mapOptions.setSafeZoneLocationIcon(map, safeZoneLocation, radius)
    }

    fun addDeviceMaker(device: Device) {
        mapOptions.setSingleDeviceMaker(context!!, map, device)
    }

    fun addSafeZoneListMaker(safeZones: List<SafeZoneResponse>) {
        mapOptions.setListOfMakers(context!!, map, safeZones = safeZones)
    }

    fun addDeviceListMaker(devices: List<Device>) {
        // Devices failing DeviceUtils.hasLocation are dropped, e.g. three devices with one lacking
        // a location yield two markers.
        mapOptions.setListOfMakers(context!!, map, devices = devices.filter {
            DeviceUtils.hasLocation( it)
        })
    }

    fun drawPolyLine(locations: List<Point>) {
        mapOptions.drawPolyLine(locations, map, context!!)
    }

    fun centerMap(locations: List<LatLng>) {
        mapOptions.centerCameraPoints(context!!, map, locations)
    }
}
