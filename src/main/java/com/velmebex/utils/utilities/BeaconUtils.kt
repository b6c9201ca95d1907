package com.velmebex.utils.utilities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.api.DeviceApi
import java.io.IOException
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.qualifier.named
import retrofit2.Retrofit

/**
 * Scans Bluetooth LE for a limited time looking for the user's devices by their bluetooth id.
 * A device heard during the scan is marked connected with its estimated range, and the phone's
 * last known position is sent once as the device's bluetooth location. Devices not heard by the
 * end of the scan are marked out of range. The view model is told of every change through its
 * Observer interface.
 */
class BeaconUtils(context: Context, private val deviceViewModel: DeviceViewModel) : KoinComponent {

    private val context: Context = context.applicationContext ?: context
    private val observer: Observer = deviceViewModel
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Resolved on the first report, so no Retrofit is built when nothing is found.
     */
    private val retrofit: Retrofit by lazy { get<Retrofit>(named("ack")) }

    private val foundIds = mutableSetOf<String>()
    private val reportedDeviceIds = mutableSetOf<Long>()
    private var scanner: BluetoothLeScanner? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onDeviceFound(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onDeviceFound(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            scanner = null
        }
    }

    /**
     * Starts a scan of SCAN_PERIOD_MILLIS. Nothing happens without Bluetooth LE, with Bluetooth
     * off, without the scan permission or when no device of the user has a bluetooth id.
     */
    fun startScan() {
        if (scanner != null || watchedDevices().isEmpty() || !hasScanPermission()) return

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter: BluetoothAdapter = manager?.adapter ?: return
        val leScanner = try {
            if (!adapter.isEnabled) return
            adapter.bluetoothLeScanner
        } catch (e: SecurityException) {
            null
        } ?: return

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // No filter: the ids are compared here, since they may be an address or a service id.
            leScanner.startScan(null, settings, scanCallback)
            scanner = leScanner
            handler.postDelayed({ stopScan() }, SCAN_PERIOD_MILLIS)
        } catch (e: SecurityException) {
            scanner = null
        } catch (e: IllegalStateException) {
            // Bluetooth was turned off meanwhile
            scanner = null
        }
    }

    private fun stopScan() {
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
        } catch (e: IllegalStateException) {
        }
        scanner = null

        // Devices not heard during this scan are out of range
        var changed = false
        watchedDevices()
            .filter { normalize(it.bluetoothId) !in foundIds }
            .forEach {
                if (it.isConnected || it.bluetoothRange != 0.0) changed = true
                it.isConnected = false
                it.bluetoothRange = 0.0
            }
        foundIds.clear()
        reportedDeviceIds.clear()
        if (changed) observer.update()
    }

    private fun onDeviceFound(result: ScanResult) {
        val identifiers = identifiers(result)
        val devices = watchedDevices().filter { normalize(it.bluetoothId) in identifiers }
        if (devices.isEmpty()) return

        val range = rssiToMeters(result.rssi)
        devices.forEach {
            foundIds.add(normalize(it.bluetoothId))
            it.isConnected = true
            it.bluetoothRange = range
            // The same device may sit in the list and in the selection: report it once per scan
            if (reportedDeviceIds.add(it.id)) {
                reportLocation(it)
            }
        }
        observer.update()
    }

    /**
     * The address, the advertised service ids and the advertised name, normalised like the
     * devices' bluetooth ids.
     */
    private fun identifiers(result: ScanResult): Set<String> {
        val values = mutableSetOf<String>()
        values.add(normalize(result.device.address ?: ""))
        result.scanRecord?.serviceUuids?.forEach { values.add(normalize(it.uuid.toString())) }
        result.scanRecord?.deviceName?.let { values.add(normalize(it)) }
        values.remove("")
        return values
    }

    /**
     * The user's devices with a bluetooth id: those of the list and the selected one, which is a
     * separate Device instance.
     */
    private fun watchedDevices(): List<Device> {
        val selected = deviceViewModel.optionSelected.value?.device
        return (deviceViewModel.deviceList + listOfNotNull(selected))
            .filter { it.bluetoothId.isNotBlank() }
    }

    /**
     * Sends the phone's last known position as the device's location, since the device is next
     * to the phone. Without a known position or a token nothing is sent; errors are ignored.
     */
    private fun reportLocation(device: Device) {
        val location = lastKnownLocation() ?: return
        deviceViewModel.launch {
            val token = deviceViewModel.getCurrentToken()
            if (token.isEmpty()) return@launch
            withContext(Dispatchers.IO) {
                try {
                    retrofit.create(DeviceApi::class.java)
                        .updateBluetoothLocation(
                            token,
                            device.id,
                            location.latitude,
                            location.longitude,
                            location.accuracy.toDouble(),
                            device.battery
                        )
                        .execute()
                } catch (e: IOException) {
                } catch (e: RuntimeException) {
                }
            }
        }
    }

    /**
     * The most recent fix among the location providers; null without location permission or fix.
     */
    private fun lastKnownLocation(): Location? {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) return null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        return try {
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    private fun hasScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun normalize(value: String): String {
        return value.filter { it.isLetterOrDigit() }.uppercase()
    }

    companion object {
        const val SCAN_PERIOD_MILLIS = 10_000L

        /**
         * Signal strength at one meter and the path-loss exponent of free space.
         */
        private const val TX_POWER = -59
        private const val PATH_LOSS_EXPONENT = 2.0

        /**
         * Range in meters from the signal strength: 10^((txPower - rssi) / (10 * n)). An rssi of
         * -59 gives 1 m, -79 gives 10 m.
         */
        fun rssiToMeters(rssi: Int): Double {
            return 10.0.pow((TX_POWER - rssi) / (10 * PATH_LOSS_EXPONENT))
        }
    }
}
