/*
 * Walks the add-device flow and device editing through the app's navigation graph under
 * Robolectric, checking each result both on screen and in TestBackend.server's stored devices and
 * images. Most steps go through a few helpers: current() finds the fragment the nav host shows,
 * at() waits for a destination that has a view, click() and text() act on its views, and answer()
 * feeds a result back to the activity the app started for a result. openRegistration or
 * startLoggedIn must run first, because they set the lateinit activity that every helper reads.
 */
package com.velmebex.activities.device.registration

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velmebex.R
import com.velmebex.TestBackend
import com.velmebex.activities.MainActivity
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.idleUntil
import com.velmebex.shownMap
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.tapMapCentre
import com.velmebex.utils.config.NetworkConnectionManager
import com.velmebex.utils.data.ApplicationDataUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 12 and 13: registering a device from the map's "add device" (manual entry or camera scan,
 * personalize with a photo) and editing it from its detail screen, against the started backend.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {

    /**
     * The backend's in-memory devices and images are read and changed directly; reads of a
     * device's ownerId while the app is saving are done under server.lock.
     */
    private val server = TestBackend.server
    /**
     * Set by openRegistration or startLoggedIn; a helper used before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /** The user has let the app use the location (the map asks for it) and the camera. */
    @Before
    fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    @After
    fun tearDown() = stopApp()

    @Test
    fun buyLinkThenManualRegistrationWithCameraPhotoSavesTheDeviceAndGoesOnToTheServicePlan() {
        // Device 1002 is freed so this new user can claim it.
        val device = freeDevice(1002)
        openRegistration()
        val settings = ViewModelProvider(activity).get(AccountViewModel::class.java)
        // Waits for the account settings to load before the buy link is tapped.
        idleUntil { settings.settingData != null }
        click(R.id.tv_buy_device_title)
        // The buy link starts an outside activity for the shop address instead of moving inside
        // the graph.
        assertEquals(Uri.parse("https://shop.example.com/"), shadowOf(activity).nextStartedActivity.data)
        click(R.id.btn_manually_new_device)
        at(R.id.serialNumberStepFragment)
        // The serial is typed in lower case with spaces around it, so "VBX-1002-TAG" goes in as "
        // vbx-1002-tag "; the step is expected to find the device anyway.
        lookUp(" ${device.serialNumber.lowercase()} ")
        at(R.id.successFragment)
        click(R.id.btn_go_next_fragment)
        at(R.id.deviceDetailStepFragment)

        // Counting the stored images first and waiting for the count to grow ties the wait to this
        // photo's upload, which happens before Done is pressed.
        val images = server.images.size
        // Choice 0 of the photo dialog is the camera; its result carries a bitmap under "data",
        // the extra a capture intent uses for its thumbnail.
        choosePhoto(0, Intent().putExtra("data", qrPhoto("photo")), MediaStore.ACTION_IMAGE_CAPTURE)
        idleUntil { server.images.size > images }
        text(R.id.et_name, "Bike keys")
        click(R.id.btn_go_done)
        // The backend writes ownerId while the app saves, so it is read under the lock; the flow
        // must both assign the device and reach the success step.
        idleUntil { synchronized(server.lock) { device.ownerId } != null && nav().currentDestination?.id == R.id.successFragment }

        assertEquals(server.userByEmail(ApplicationDataUtils(activity).getEmail()!!)!!.id, device.ownerId)
        assertEquals("Bike keys", device.name)
        // The icon address holds the device id, so device 1002's icon sits under
        // /images/device-1002-.
        assertTrue(device.iconUrl.contains("/images/device-${device.id}-"))
        // The image is fetched over HTTP from the address the backend gave; the test expects a 200
        // and a non-empty body.
        val image = URL(device.iconUrl).openConnection() as HttpURLConnection
        assertEquals(200, image.responseCode)
        assertTrue(image.inputStream.readBytes().isNotEmpty())
        click(R.id.btn_go_next_fragment)
        at(R.id.chooseServicePlanFragment)

        // Leaving the plans shows the registered device as the backend has it
        current().requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar).navigationIconView().performClick()
        at(R.id.deviceDetailFragment)
        val detail = current().requireView()
        assertEquals("Serial number: ${device.serialNumber}", detail.findViewById<TextView>(R.id.tv_device_serial_number).text.toString())
        assertEquals("${device.battery}%", detail.findViewById<TextView>(R.id.tv_battery_level).text.toString())
        // No toast overlay is left showing on the detail.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.toast_view).visibility)
    }

    @Test
    fun cameraScanReadsTheSerialFromTheCodeAndOpensThePersonalizeStep() {
        val device = freeDevice()
        openRegistration()
        click(R.id.btn_camera_new_device)
        at(R.id.scanDeviceFragment)
        // Without the permissions each tap asks for the first one missing: the camera, granted,
        // opens the camera; then the storage, denied, opens nothing
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        click(R.id.btn_take_picture)
        shadowOf(app).grantPermissions(CAMERA)
        // Camera is granted now, so answering the request with the shadow's current grants lets
        // the tap go on and start the camera.
        answerPermissionRequest()
        // The camera returns an empty result, with no bitmap, before the next tap.
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent())
        click(R.id.btn_take_picture)
        answerPermissionRequest()
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        // Calls the @Before method again, which grants every permission before the real scan.
        grantPermissions()
        // The scanned photo is a QR code of the free device's serial.
        scan(qrPhoto(device.serialNumber))
        at(R.id.successFragment)
        click(R.id.btn_go_next_fragment)
        at(R.id.deviceDetailStepFragment)
    }

    @Test
    fun editAfterAMarkerTapSavesTheNewNameAndPhotoAndReturnsToTheDetail() {
        // Device 1003 is listed for this user, so three rows are expected: its row plus the two
        // rows a user with no devices also gets.
        activity = startLoggedIn(listOf(1003))
        val device = server.devices.getValue(1003)
        idleUntil { deviceRows() == 3 }
        val home = current()
        home.shownMap()
        // A tap at the map centre is expected to hit the device's marker and open its detail.
        home.tapMapCentre()
        at(R.id.deviceDetailFragment)
        val toolbar = current().requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar)
        // performIdentifierAction returns true only when the menu item handled the action.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.btn_go_edit_menu, 0))
        at(R.id.deviceDetailStepFragment)
        assertEquals("Device 1003", current().requireView().findViewById<TextView>(R.id.et_name).text.toString())

        // The old icon address is kept so the test can see that a new photo changes it.
        val icon = device.iconUrl
        val images = server.images.size
        choosePhoto(0, Intent().putExtra("data", qrPhoto("photo")), MediaStore.ACTION_IMAGE_CAPTURE)
        idleUntil { server.images.size > images }
        text(R.id.et_name, "Spare keys")
        click(R.id.btn_go_done)
        at(R.id.deviceDetailFragment)
        // The backend's device object changes with the save; the toolbar shows the new name in
        // capitals, and the view model's selected url follows the new icon.
        assertEquals("Spare keys", device.name)
        assertTrue(device.iconUrl != icon)
        assertEquals("SPARE KEYS", current().requireView().findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(device.iconUrl, ViewModelProvider(activity).get(DeviceViewModel::class.java).deviceSelectedUrl)
    }

    @Test
    fun unknownSerialAndUnreadablePhotoSaySoAndStayOnTheStep() {
        openRegistration()
        click(R.id.btn_manually_new_device)
        at(R.id.serialNumberStepFragment)
        // A serial the backend does not know.
        lookUp("VBX-0000-NONE")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Device is not available" }
        // The step must not move on after the failure.
        assertEquals(R.id.serialNumberStepFragment, nav().currentDestination?.id)

        // Back to the start of registration, then into the scan step.
        current().requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar).navigationIconView().performClick()
        at(R.id.startRegistrationFragment)
        click(R.id.btn_camera_new_device)
        at(R.id.scanDeviceFragment)
        // A plain white 120 by 120 bitmap holds no code; this toast is checked without waiting, so
        // it must appear within the looper idle that answer() runs.
        scan(Bitmap.createBitmap(IntArray(120 * 120) { Color.WHITE }, 120, 120, Bitmap.Config.ARGB_8888))
        assertEquals("Code not readable", ShadowToast.getTextOfLatestToast())
        // A readable code for an unknown serial fails the lookup just as a typed one does, and the
        // scan step stays on screen.
        scan(qrPhoto("VBX-0000-NONE"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Device is not available" }
        assertEquals(R.id.scanDeviceFragment, nav().currentDestination?.id)
    }

    @Test
    fun failedUploadOfAGalleryPhotoResetsThePhotoAndSaysSo() {
        val device = freeDevice()
        openRegistration()
        click(R.id.btn_manually_new_device)
        at(R.id.serialNumberStepFragment)
        lookUp(device.serialNumber)
        at(R.id.successFragment)
        click(R.id.btn_go_next_fragment)
        at(R.id.deviceDetailStepFragment)
        // The session ends on the server before the upload: it answers 401.
        logout(ApplicationDataUtils(activity).getBearerToken())
        // The count is taken after the logout; an unchanged count at the end shows that no image
        // was stored.
        val images = server.images.size

        // The gallery choice gets a real file: a QR bitmap written as PNG into the cache directory
        // and passed back as a file Uri.
        val picked = File(activity.cacheDir, "picked.png").apply {
            outputStream().use { qrPhoto("gallery").compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Choice 1 of the photo dialog is the gallery, answered as an ACTION_PICK result.
        choosePhoto(1, Intent().setData(Uri.fromFile(picked)), Intent.ACTION_PICK)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Image not supported" }
        val photo = current().requireView().findViewById<ImageView>(R.id.image_circle)
        // After the failed upload the photo view falls back to the camera drawable.
        assertEquals(R.drawable.ic_camera, shadowOf(photo.drawable).createdFromResId)
        assertEquals(images, server.images.size)
    }

    // ---- helpers

    /** A seeded device nobody owns (taken back from an earlier test's user). */
    private fun freeDevice(id: Long = 1004) = server.devices.getValue(id).apply { ownerId = null }

    /**
     * Ends the given session on the backend with a POST to api/account/logout, sending the token
     * unchanged in the Authorization header; the base comes from the API_URL system property, so
     * it must end in a slash.
     */
    private fun logout(token: String) {
        val url = URL(System.getProperty(NetworkConnectionManager.API_URL_PROPERTY) + "api/account/logout")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", token)
        }
        // Reading responseCode sends the request; any answer but 200 fails the test here.
        assertEquals(200, connection.responseCode)
    }

    /** A new user on the map taps "add device". */
    private fun openRegistration() {
        // A user with no devices gets exactly two rows, and row 0 starts registration.
        activity = startLoggedIn(emptyList())
        idleUntil { deviceRows() == 2 }
        tapRow(0)
        at(R.id.startRegistrationFragment)
    }

    private fun rows() = current().requireView().findViewById<RecyclerView>(R.id.list_device_and_options)

    /**
     * Returns -1 while the map screen or its view is not up, so idleUntil keeps polling instead of
     * throwing on a missing view.
     */
    private fun deviceRows(): Int {
        if (nav().currentDestination?.id != R.id.mapDeviceMakerFragment || current().view == null) return -1
        return rows().adapter?.itemCount ?: -1
    }

    private fun tapRow(position: Int) {
        val list = rows()
        // A row only has a view holder after a layout pass; the !! throws for a row outside the
        // 1000 by 2000 px bounds.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun lookUp(serial: String) {
        text(R.id.et_serial_number, serial)
        click(R.id.btn_go_next)
    }

    /**
     * Opens the camera from the scan step and returns the photo as its bitmap result.
     */
    private fun scan(photo: Bitmap) {
        click(R.id.btn_take_picture)
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", photo))
    }

    /** The user answers the permission dialog as the shadow's grants say. */
    private fun answerPermissionRequest() {
        // Answers the last permission request with what checkSelfPermission says now for each
        // permission asked, so the shadow's grants and denials decide the outcome; the looper is
        // idled so the callback runs before the caller goes on.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        val results = asked.map { activity.checkSelfPermission(it) }.toIntArray()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens the add-photo dialog, taps the item at the given position and answers the activity it
     * started; the action check in answer() catches a choice that started something else.
     */
    private fun choosePhoto(choice: Int, result: Intent, action: String) {
        click(R.id.im_add_photo)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0L)
        answer(action, result)
    }

    private fun answer(action: String, result: Intent) {
        // Takes the next activity started for a result; the asserts fail at once when the app
        // started nothing, or started something with another action.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(started)
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, result)
        ShadowLooper.idleMainLooper()
    }

    private fun qrPhoto(text: String): Bitmap {
        // ZXing encodes the text as a 240 by 240 module matrix.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixels are filled row by row, as createBitmap expects: index 241 is x 1, y 1 and is read
        // as matrix[1, 1].
        val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888)
    }

    private fun nav() = Navigation.findNavController(activity, R.id.main_start_fragment)

    /**
     * The fragment the nav host shows is the primary navigation fragment of the host's child
     * manager; both !! throw if the host or that fragment is missing.
     */
    private fun current(): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.main_start_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * Waits until the graph is at the destination and its fragment has a view, since the helpers
     * then call requireView.
     */
    private fun at(destination: Int) =
        idleUntil { nav().currentDestination?.id == destination && current().view != null }

    /**
     * Asserting performClick's result makes a tap on a view with no click listener fail the test.
     */
    private fun click(id: Int) = assertTrue(current().requireView().findViewById<View>(id).performClick())

    private fun text(id: Int, value: String) = current().requireView().findViewById<TextView>(id).setText(value)

    /**
     * The toolbar's up button is found as its first ImageButton child; first throws if there is
     * none.
     */
    private fun Toolbar.navigationIconView(): View =
        (0 until childCount).map { getChildAt(it) }.first { it is android.widget.ImageButton }
}
