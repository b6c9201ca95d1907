package com.velmebex

import com.velmebex.activities.MainActivity
import com.velmebex.activities.device.DeviceDetailFragment
import com.velmebex.activities.map.MapDeviceMakerFragment
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.backend.BackendServer
import com.velmebex.backend.Inventory
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.UserOperationService
import com.velmebex.services.api.AccountApi
import com.velmebex.services.model.request.AccountRequest
import com.velmebex.services.model.request.AuthenticationRequest
import com.velmebex.services.model.request.DeviceRegistrationRequest
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.utils.config.KoinApplicationGlobalContext
import com.velmebex.utils.config.NetworkConnectionManager
import com.velmebex.utils.config.networkingModule
import com.velmebex.utils.config.useCasesModule
import com.velmebex.utils.data.ApplicationDataUtils
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.UrlConnectionDownloader
import java.io.IOException
import java.io.File
import java.time.Instant
import org.junit.Assert.assertTrue
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit

/**
 * The backend replacement, started once for the test run, with the app's API setting pointed at it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer(port = 0).also { server ->
            val port = server.start()
            System.setProperty(NetworkConnectionManager.API_URL_PROPERTY, "http://localhost:$port/")
            installLocalPicasso()
        }
    }

    /**
     * Picasso of the test runs: it loads pictures from this machine only, so the outside hosts the
     * data names (static maps, icons) are never reached and their pictures fail as offline.
     */
    private fun installLocalPicasso() {
        val context = RuntimeEnvironment.getApplication()
        Picasso.setSingletonInstance(Picasso.Builder(context).downloader(object : UrlConnectionDownloader(context) {
            override fun load(uri: Uri, networkPolicy: Int): Downloader.Response {
                if (uri.host != "localhost" && uri.host != "127.0.0.1") throw IOException("offline: ${uri.host}")
                return super.load(uri, networkPolicy)
            }
        }).build())
    }
}

/**
 * The test runs' application: Robolectric's phone has no ANDROID_ID, which NotificationService
 * sends with the push token.
 */
class TestDeviceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-phone")
        // Mixpanel's endpoints point at a closed port of this machine, so no event leaves it.
        Shadows.shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo.metaData = Bundle().apply {
            listOf("Events", "People", "Groups", "Decide").forEach { putString("com.mixpanel.android.MPConfig.${it}Endpoint", "http://localhost:9/") }
            putBoolean("com.mixpanel.android.MPConfig.DisableDecideChecker", true)
        }
    }
}

/**
 * Stops the Koin application MainActivity started, so the next test starts its own.
 */
fun stopApp() {
    KoinApplicationGlobalContext.stop()
    stopKoin()
}

/**
 * Runs the main looper until [condition] holds; the app's view models answer from background
 * coroutines and post to the main thread.
 */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        assertTrue("condition not met in $timeoutMillis ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * Signs a new user up and in through the app's services and stores the token as the app does; gives
 * it the seeded devices [deviceIds] (back in their seeded state, taken from earlier tests' users),
 * each with an uploaded photo as icon; activates the plans of [paid] by a paid checkout; runs
 * [before] with the token; then starts MainActivity, which goes straight to the map.
 */
fun startLoggedIn(deviceIds: List<Long>, paid: List<Long> = emptyList(), before: (String) -> Unit = {}): MainActivity {
    val server = TestBackend.server
    val seeded = Inventory.load(File(server.dataDir, "inventory.json"), Gson(), server.zone, Instant.now()).devices
    deviceIds.forEach { id ->
        val seed = seeded.single { it.id == id }
        server.devices.getValue(id).apply {
            ownerId = null; planStatus = "DISABLED"; planId = null; lastKnown = null
            usageMode = seed.usageMode; battery = seed.battery; positions.clear(); positions.addAll(seed.positions)
        }
    }
    val koin = startKoin { modules(listOf(useCasesModule, networkingModule)) }.koin
    val email = "user-${System.nanoTime()}@example.com"
    val users = UserOperationService()
    users.sendUserAccount(AccountRequest(email, "secret12", "Ann"))
    val data = ApplicationDataUtils(RuntimeEnvironment.getApplication())
    data.setAuthorizationValue((users.userAuthentication(AuthenticationRequest(email, "secret12")) as UseCaseResponse.Success).data!!)
    data.setLoggingValue(email, "secret12")
    val token = data.getBearerToken()
    val devices = DeviceOperationService()
    val photo = File.createTempFile("icon", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
    deviceIds.forEach { id ->
        val icon = (devices.uploadDeviceImage(token, id, photo) as UseCaseResponse.Success).data!!.imageUrl
        devices.saveOrUpdateDevice(token, DeviceRegistrationRequest(id, server.devices.getValue(id).serialNumber, "Device $id", icon))
    }
    paid.forEach { id ->
        val plan = koin.get<Retrofit>().create(AccountApi::class.java).getStripePlans(token, id).execute().body()!!.first().id
        server.billingPaid = true
        users.applyServicePlan(token, id, plan)
        server.billingPaid = false
    }
    before(token)
    stopKoin()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * The screen MainActivity's NavHost shows, once it is a [T].
 */
inline fun <reified T : Fragment> MainActivity.waitForScreen(): T {
    val host = supportFragmentManager.findFragmentById(R.id.main_start_fragment)!!
    idleUntil { host.childFragmentManager.primaryNavigationFragment is T }
    return host.childFragmentManager.primaryNavigationFragment as T
}

/**
 * The Google Maps stand-in of a map screen, once its SupportMapFragment has delivered it.
 */
fun Fragment.shownMap(): GoogleMap {
    var map: GoogleMap? = null
    (childFragmentManager.findFragmentById(R.id.content_map_view) as SupportMapFragment).getMapAsync { map = it }
    idleUntil { map != null }
    return map!!
}

/**
 * Taps the centre of a map screen's map, where the camera's target is.
 */
fun Fragment.tapMapCentre() {
    val surface = childFragmentManager.findFragmentById(R.id.content_map_view)!!.requireView()
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        surface.dispatchTouchEvent(MotionEvent.obtain(time, time, it, surface.width / 2f, surface.height / 2f, 0))
    }
}

/**
 * The map home once its bottom sheet lists [devices] devices and the two add entries, laid out so
 * that its rows can be tapped.
 */
fun MainActivity.mapHome(devices: Int): MapDeviceMakerFragment {
    val home = waitForScreen<MapDeviceMakerFragment>()
    home.shownMap()
    val list = home.requireView().findViewById<RecyclerView>(R.id.list_device_and_options)
    idleUntil { list.adapter?.itemCount == devices + 2 }
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    return home
}

/**
 * Taps the map home's bottom sheet row at [position] and returns the detail screen it opens, once
 * the row's lookup by serial has answered. The backend answers it only after the detail is shown,
 * as a remote one would.
 */
fun MainActivity.openDevice(position: Int, devices: Int): DeviceDetailFragment {
    val list = mapHome(devices).requireView().findViewById<RecyclerView>(R.id.list_device_and_options)
    val detail = synchronized(TestBackend.server.lock) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        waitForScreen<DeviceDetailFragment>()
    }
    val viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
    idleUntil { viewModel.deviceSelectedDetail !in viewModel.deviceList }
    return detail
}
