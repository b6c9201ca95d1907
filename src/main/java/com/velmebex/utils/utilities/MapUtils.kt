/*
 * Draws device, safe-zone, user-location and route overlays on a GoogleMap and moves the camera to
 * fit them. Callers start with onMapReady, which configures the map and, once location permission
 * is held, places the user's last known location; a permission answer comes back through
 * onRequestPermissionsResult and repeats that setup. Each public drawing method adds its overlays,
 * then hands its points to centerCameraUpdateCenteringSeveralPoints, which picks either a
 * fixed-zoom move or a bounds fit. Marker and polyline references live in instance fields that
 * keep pointing at overlays after googleMap.clear() removes them; clearMapOptions drops those
 * references.
 */
package com.velmebex.utils.utilities

import android.Manifest
import android.content.ContentValues.TAG
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.MapViewModel
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.model.response.Point
import com.velmebex.services.model.response.SafeZoneResponse
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.SquareCap
import com.google.maps.android.SphericalUtil

open class MapUtils {

    companion object {
        /**
         * Zoom level used whenever the camera centers on one point.
         */
        private const val DEFAULT_MAX_ZOOM = 14F
        /**
         * Meters, compared with SphericalUtil.computeDistanceBetween; two points this close or
         * closer are framed as a single point.
         */
        private const val DEFAULT_MAX_DISTANCE_BETWEEN = 100
        /**
         * Fraction of the screen width used as bounds padding on every side; a 1080 px wide
         * display gives 54 px.
         */
        private const val DEFAULT_PADDING_PERCENT = 0.05
        /**
         * Sent by requestPermission and matched in onRequestPermissionsResult; another request
         * code is ignored there.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Holds the markers from the last non-empty device list; getPoints reads them to frame the
     * camera.
     */
    private var deviceMakers: List<Marker?> = listOf()
    private var personalMaker: Marker? = null
    private var polyLine: Polyline? = null
    private var safeZoneMakers: List<Marker?> = listOf()

    /**
     * The click listener is set before setUpMap, so markers placed later already report clicks;
     * the fragment must be attached, because context!! throws otherwise.
     */
    fun onMapReady(
        googleMap: GoogleMap,
        fragment: Fragment,
        onMarkerClickListener: GoogleMap.OnMarkerClickListener,
        viewModel: MapViewModel
    ) {
        Log.w(TAG, "MAP onMapReady")
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isCompassEnabled = true
        googleMap.uiSettings.isTiltGesturesEnabled = true
        googleMap.setOnMarkerClickListener(onMarkerClickListener)
        setUpMap(googleMap, fragment.context!!, fragment, viewModel)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray,
        fragment: Fragment,
        viewModel: MapViewModel,
        googleMap: GoogleMap
    ) {
        // Only the first result is checked, because requestPermission asks for one permission; an
        // empty result array is ignored.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setUpMap(googleMap, fragment.context!!, fragment, viewModel)
        }
    }

    /**
     * Registers the view model's callback and request with the fused client. The null looper makes
     * updates arrive on the calling thread's looper, so this must run on a thread that has one.
     */
    fun startLocationUpdates(fragment: Fragment, viewModel: MapViewModel) {
        // Either fine or coarse permission is enough to proceed.
        if (ActivityCompat.checkSelfPermission(
                fragment.context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                fragment.context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The dialog answer arrives later through onRequestPermissionsResult. Updates start on
            // the next resume, once the permission is granted.
            requestPermission(fragment)
            return
        }
        viewModel.fusedLocationClient.requestLocationUpdates(
            viewModel.locationRequest,
            viewModel.locationCallback,
            null
        )
    }

    /**
     * Only references are dropped; removing the overlays from the map is left to
     * googleMap.clear().
     */
    fun clearMapOptions() {
        personalMaker = null
        deviceMakers = emptyList()
        safeZoneMakers = emptyList()
        polyLine = null
    }


    /**
     * An empty list leaves the earlier marker list in place, so with no devices the camera step
     * frames the previous device markers. Safe-zone markers are added without clearing the map and
     * never take part in framing.
     */
    fun setListOfMakers(
        context: Context,
        googleMap: GoogleMap,
        devices: List<Device> = emptyList(),
        safeZones: List<SafeZoneResponse> = emptyList()
    ) {
        if (devices.isNotEmpty()) {
            deviceMakers = devices.map { this.deviceMarker(context, googleMap, it) }
        }

        if (safeZones.isNotEmpty()) {
            safeZoneMakers = safeZones.map {
                placeMarkerOnMap(
                    googleMap,
                    convertToLatLng(it.latitude, it.longitude),
                    context,
                    R.mipmap.ic_safe_location_maker,
                    ""
                )
            }
        }
        centerCameraUpdateCenteringSeveralPoints(context, googleMap, this.getPoints())
    }

    /**
     * The map is cleared, then one device marker is placed and centered at zoom 14; deviceMakers
     * is not updated, so getPoints still returns the earlier list.
     */
    fun setSingleDeviceMaker(context: Context, googleMap: GoogleMap, device: Device) {
        googleMap.clear()
        val deviceMaker = deviceMarker(context, googleMap, device)
        this.centerCameraUpdateCenteringSeveralPoints(
            context,
            googleMap,
            listOf(deviceMaker!!.position)
        )
    }

    /**
     * Removes every overlay, then draws only the zone circle; the camera does not move.
     */
    fun setSafeZoneLocationIcon(googleMap: GoogleMap, location: LatLng, radius: Double) {
        googleMap.clear()
        drawCircle(googleMap, location, radius)
    }

    /**
     * With one point it places a single marker and no line. With two or more it draws a line
     * through every point, plus image markers only for points that have a url. An empty list
     * reaches the else branch, which draws an empty line and leaves the camera as is.
     */
    fun drawPolyLine(locations: List<Point>, googleMap: GoogleMap, context: Context) {
        googleMap.clear()
        val listLocations = locations.map {
            convertToLatLng(it.latitude, it.longitude)
        }

        when (locations.size) {
            1 -> {
                val url = locations[0].url
                if (url.isNullOrEmpty()) {
                    placeMarkerOnMap(
                        googleMap,
                        listLocations.first(),
                        context,
                        R.drawable.ic_circle_point,
                        ""
                    )
                } else {
                    // A centered anchor keeps the 70 by 70 image over the point, not above it.
                    googleMap.addMarker(
                        MarkerOptions()
                            .position(
                                convertToLatLng(
                                    listLocations.first().latitude,
                                    listLocations.first().longitude
                                )
                            )
                            .title("")
                            .anchor(0.5F, 0.5F)
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    bitmapScaleFromUrl(
                                        locations.first().url,
                                        70,
                                        70
                                    )
                                )
                            )
                    )
                }
            }

            else -> {
                // Points without a url still shape the line but get no marker.
                locations.filter {
                    !it.url.isNullOrEmpty()
                }.forEach {
                    googleMap.addMarker(
                        MarkerOptions()
                            .position(convertToLatLng(it.latitude, it.longitude))
                            .title("")
                            .anchor(0.5F, 0.5F)
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    bitmapScaleFromUrl(it.url, 70, 70)
                                )
                            )
                    )
                }
                initializePolyLine(googleMap, context, listLocations)
            }
        }

        centerCameraUpdateCenteringSeveralPoints(context, googleMap, listLocations)
    }

    fun centerCameraPoints(context: Context, googleMap: GoogleMap, locations: List<LatLng>) {
        googleMap.clear()
        centerCameraUpdateCenteringSeveralPoints(context, googleMap, locations)
    }

    /**
     * The radius is in meters; zIndex -1 keeps the circle under overlays left at the default
     * zIndex of 0.
     */
    private fun drawCircle(googleMap: GoogleMap, location: LatLng, radius: Double) {
        googleMap.addCircle(
            CircleOptions()
                .center(location)
                .radius(radius)
                .zIndex(-1F)
                .strokeColor(Color.GREEN)
                .fillColor(0x304CD964)
                .strokeWidth(7F)
        )
    }

    /**
     * Places the container marker and tags it with its Device, which is readable later through
     * marker.tag. It then passes the marker, two drawables and a freshly inflated layout to
     * setIconMaker.
     */
    private fun deviceMarker(
        context: Context,
        map: GoogleMap,
        device: Device
    ): Marker? {
        val position = convertToLatLng(device.latitude, device.longitude)
        val marker = placeMarkerOnMap(
            map,
            position,
            context,
            R.mipmap.ic_device_maker_container,
            ""
        )
        marker?.tag = device
        setIconMaker(
            context,
            device.url,
            marker!!,
            context.getDrawable(R.drawable.ic_device_unreachable)!!,
            context.getDrawable(R.drawable.ic_device_unreachable)!!,
            customLayoutDeviceMaker(context)
        )
        return marker
    }

    /**
     * For example, two points 80 m apart fall under the 100 m limit, so the camera centers on the
     * first point at zoom 14, while points 150 m apart are fit by bounds. An empty list leaves the
     * camera where it is.
     */
    private fun centerCameraUpdateCenteringSeveralPoints(
        context: Context,
        googleMap: GoogleMap,
        positionsList: List<LatLng>
    ) {
        when (positionsList.size) {
            0 -> {
                //DO NOTHING
            }

            1 -> {
                moveCameraAsSinglePoint(googleMap, positionsList.first())
            }

            // Points that nearly coincide would otherwise form a tiny bounds box, and the fit
            // would zoom in as far as the map allows.
            2 -> {
                val distanceBetween = SphericalUtil.computeDistanceBetween(
                    positionsList.first(),
                    positionsList.last()
                )
                if (distanceBetween <= DEFAULT_MAX_DISTANCE_BETWEEN)
                    moveCameraAsSinglePoint(googleMap, positionsList.first())
                else
                    moveCameraAsListPoint(context, googleMap, positionsList)
            }

            else -> {
                moveCameraAsListPoint(context, googleMap, positionsList)
            }
        }
    }

    private fun moveCameraAsListPoint(
        context: Context,
        googleMap: GoogleMap,
        positionsList: List<LatLng>
    ) {
        val cameraUpdate = cameraCenteringAListPoint(context, positionsList)
        googleMap.moveCamera(cameraUpdate)
    }

    private fun moveCameraAsSinglePoint(
        googleMap: GoogleMap,
        position: LatLng
    ) {
        val locationCameraUpdate = cameraCenteringASinglePoint(position)
        googleMap.moveCamera(locationCameraUpdate)
    }

    /**
     * The fragment must be attached. The last known location arrives asynchronously and may be
     * null; in that case nothing is posted or drawn.
     */
    private fun setUpMap(
        googleMap: GoogleMap,
        context: Context,
        fragment: Fragment,
        viewModel: MapViewModel
    ) {
        if (ActivityCompat.checkSelfPermission(
                fragment.context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                fragment.context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // onRequestPermissionsResult sets the map up again once the permission is granted.
            requestPermission(fragment)
            return
        }
        viewModel.fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            location?.let {
                // postValue hands the location to LiveData observers on the main thread, whatever
                // thread the listener runs on.
                viewModel.personalLocation.postValue(it)
                setPersonalMaker(googleMap, context, location)
            }
        }
    }

    private fun setPersonalMaker(
        googleMap: GoogleMap,
        context: Context,
        location: Location
    ) {
        val personalLatLngLocation = convertToLatLng(location.latitude, location.longitude)
        // Only the field reference is replaced; an earlier personal marker stays on the map until
        // it is cleared.
        personalMaker = placeMarkerOnMap(
            googleMap,
            personalLatLngLocation,
            context,
            R.mipmap.ic_user_maker,
            ""
        )
    }


    /**
     * Anchor 0.5, 0.5 centers the icon on the location instead of the default bottom-center.
     */
    private fun placeMarkerOnMap(
        googleMap: GoogleMap,
        location: LatLng,
        context: Context,
        drawable: Int,
        title: String
    ): Marker? {
        return googleMap.addMarker(
            MarkerOptions()
                .position(location)
                .title(title)
                .anchor(0.5F, 0.5F)
                .icon(customMarker(context, drawable))
        )
    }

    private fun cameraCenteringASinglePoint(latLng: LatLng): CameraUpdate {
        return CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_MAX_ZOOM)
    }

    /**
     * The bounds cover every point. Passing the display size lets the update be built before the
     * map view is laid out, and the padding is 5% of the width on each side.
     */
    private fun cameraCenteringAListPoint(
        context: Context,
        listLatLng: List<LatLng>
    ): CameraUpdate {
        val builder = LatLngBounds.builder()
        listLatLng.forEach {
            builder.include(it)
        }
        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        val bounds = builder.build()
        val paddingPixels: Int = (screenWidth * DEFAULT_PADDING_PERCENT).toInt()

        return CameraUpdateFactory.newLatLngBounds(
            bounds,
            screenWidth,
            screenHeight,
            paddingPixels
        )
    }

    /**
     * Only device markers count; every entry must be non-null, because it!! throws otherwise.
     */
    private fun getPoints(): List<LatLng> {
        val locations: MutableList<LatLng> = mutableListOf()
        deviceMakers.forEach {
            val position = it!!.position
            if (position != null) {
                locations.add(position)
            }
        }
        return locations
    }

    private fun convertToLatLng(lat: Double, lng: Double): LatLng {
        return LatLng(lat, lng)
    }

    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap for a marker icon; a
     * resource without a positive intrinsic size makes createBitmap throw.
     */
    private fun customMarker(context: Context, drawable: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(
            context,
            drawable
        )!!

        vectorDrawable.setBounds(
            0,
            0,
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )

        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Inflated without a parent, so the layout parameters of the XML root are not applied.
     */
    private fun customLayoutDeviceMaker(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.item_device_maker, null, false)
    }

    /**
     * Asks only for fine location, using the code that onRequestPermissionsResult matches.
     */
    private fun requestPermission(fragment: Fragment) {
        fragment.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * The line gets a square start cap and round joints, and the result is stored in polyLine.
     */
    private fun initializePolyLine(
        googleMap: GoogleMap,
        context: Context,
        polyLineList: List<LatLng>
    ) {
        polyLine = googleMap.addPolyline(
            PolylineOptions()
                .addAll(polyLineList)
                .color(context.resources.getColor(R.color.violet))
                .width(8F)
                .startCap(SquareCap())
                .jointType(JointType.ROUND)
        )
    }
}
