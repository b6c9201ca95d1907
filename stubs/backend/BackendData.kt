// Stands in for the app's backend REST API (test/dev stub): in-memory state, the data files it is
// seeded from (inventory.json, appSettings.json) and the JSON shapes it answers with.
package com.velmebex.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

// ---------------------------------------------------------------- state

class User(
    val id: Long,
    val email: String,
    var passwordHash: String,
    var salt: String,
    var name: String,
    val clientId: String,
    val platform: String
) {
    var lastName = ""
    var phoneNumber = ""
    var cellPhoneNumber = ""
    var enableSmsNotifications = false
    var lastSmsCode: String? = null
    val pushRegistrations = LinkedHashMap<String, PushRegistration>()
}

class Session(val token: String, val userId: Long, val expiresAt: Instant)

/** What POST /api/customers/pushNotificationEndpoint stored (one entry per MobileId and user). */
data class PushRegistration(val token: String, val mobileId: String, val platform: String, val deviceType: String, val registeredAt: Instant)

/** source: "GPS" for seeded positions, "BLUETOOTH" for positions posted by the app. */
class Position(val time: Instant, val latitude: Double, val longitude: Double, val accuracy: Double, val source: String = "GPS")

class Device(
    val id: Long,
    val serialNumber: String,
    val bluetoothId: String,
    val type: String,
    val hasBluetooth: Boolean,
    var battery: Int,
    var remainingBattery: String,
    var usageMode: String,
    val positions: MutableList<Position>
) {
    var ownerId: Long? = null
    var name = ""
    var iconUrl = ""
    var activationDate: Instant? = null
    var notificationsEnabled = true
    var planStatus = "DISABLED"
    var planId: String? = null
    var nextBillingDate: Instant? = null
    var planExpirationDate: Instant? = null
    var lastBatteryUpdate: Instant? = null
    /** Kept when the history is cleared, so the device still has a current position. */
    var lastKnown: Position? = null
}

class SafeZone(val id: Long, val userId: Long, var name: String, var latitude: Double, var longitude: Double,
               var accuracy: Double, var notificationEnabled: Boolean)

class StoredImage(val bytes: ByteArray, val contentType: String)

class Place(val name: String, val general: String, val specific: String, val latitude: Double, val longitude: Double, val radius: Double)

data class UsageModeDto(
    @SerializedName("usageMode") val usageMode: String,
    @SerializedName("title") val title: String,
    @SerializedName("subtitle") val subtitle: String,
    @SerializedName("description") val description: String,
    @SerializedName("iconUrl") val iconUrl: String
)

class PlanDef(val id: String, val name: String, val billingCost: Double, val discount: Double, val subscriptionMonths: Int,
              val hasTrialPeriodEnabled: Boolean, val priceDescription: String, val billingDescription: String)

/** Everything read from inventory.json. Position minutes are relative to the start of the current day in [zone]. */
class Inventory(val devices: List<Device>, val places: List<Place>, val usageModes: List<UsageModeDto>, val plans: List<PlanDef>) {
    companion object {
        fun load(file: File, gson: Gson, zone: ZoneId, now: Instant): Inventory {
            val root = readJsonObject(file, gson)
            val startOfToday = ZonedDateTime.ofInstant(now, zone).toLocalDate().atStartOfDay(zone).toInstant()
            val places = root.arr("places").map {
                val o = it.asJsonObject
                Place(o.str("name"), o.str("general"), o.str("specific"), o.dbl("latitude"), o.dbl("longitude"), o.dbl("radius", 150.0))
            }
            val modes = root.arr("usageModes").map {
                val o = it.asJsonObject
                UsageModeDto(o.str("usageMode"), o.str("title"), o.str("subtitle"), o.str("description"), o.str("iconUrl"))
            }
            val plans = root.arr("plans").map {
                val o = it.asJsonObject
                PlanDef(o.str("id"), o.str("name"), o.dbl("billingCost"), o.dbl("discount"), o.dbl("subscriptionMonths").toInt(),
                    o.bool("hasTrialPeriodEnabled"), o.str("priceDescription"), o.str("billingDescription"))
            }
            val devices = root.arr("devices").map {
                val o = it.asJsonObject
                val positions = o.arr("positions").map { p ->
                    val po = p.asJsonObject
                    Position(startOfToday.plusSeconds((po.dbl("minute") * 60).toLong()), po.dbl("latitude"), po.dbl("longitude"), po.dbl("accuracy", 10.0))
                }.sortedBy { p -> p.time }.toMutableList()
                Device(o.dbl("deviceId").toLong(), o.str("serialNumber"), o.str("bluetoothId"), o.str("deviceType"), o.bool("hasBluetooth"),
                    o.dbl("battery").toInt(), o.str("remainingBattery"), o.str("usageMode"), positions).apply {
                    lastBatteryUpdate = positions.lastOrNull { p -> !p.time.isAfter(now) }?.time
                }
            }
            require(devices.map { it.id }.toSet().size == devices.size) { "Duplicate deviceId in $file" }
            require(devices.map { it.serialNumber.lowercase() }.toSet().size == devices.size) { "Duplicate serialNumber in $file" }
            return Inventory(devices, places, modes, plans)
        }

        fun readJsonObject(file: File, gson: Gson): JsonObject {
            require(file.isFile) { "Data file not found: ${file.absolutePath} (set -Dvelmebex.backend.dataDir)" }
            val el = gson.fromJson(file.readText(Charsets.UTF_8), JsonElement::class.java)
            require(el != null && el.isJsonObject) { "${file.absolutePath} must hold a JSON object" }
            return el.asJsonObject
        }

        private fun JsonObject.arr(name: String) = if (has(name) && get(name).isJsonArray) getAsJsonArray(name).toList() else emptyList()
        private fun JsonObject.str(name: String) = if (has(name) && !get(name).isJsonNull) get(name).asString else ""
        private fun JsonObject.dbl(name: String, default: Double = 0.0) = if (has(name) && !get(name).isJsonNull) get(name).asDouble else default
        private fun JsonObject.bool(name: String) = has(name) && !get(name).isJsonNull && get(name).asBoolean
    }
}

// ---------------------------------------------------------------- response shapes (keys = the app's @SerializedName names)

data class AuthDto(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("userName") val userName: String,
    @SerializedName(".issued") val issued: String,
    @SerializedName(".expires") val expires: String
)

data class AuthErrorDto(
    @SerializedName("error") val error: String,
    @SerializedName("error_description") val errorDescription: String
)

data class ModelStateErrorDto(
    @SerializedName("Message") val message: String,
    @SerializedName("ModelState") val modelState: Map<String, List<String>>
)

data class AccountDto(
    @SerializedName("CustomerId") val customerId: Long,
    @SerializedName("FullName") val fullName: String,
    @SerializedName("Name") val name: String,
    @SerializedName("LastName") val lastName: String,
    @SerializedName("Email") val email: String,
    @SerializedName("PhoneNumber") val phoneNumber: String,
    @SerializedName("CellPhoneNumber") val cellPhoneNumber: String,
    @SerializedName("EnableSmsNotifications") val enableSmsNotifications: Boolean
)

data class SubscriptionPlanDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("BillingCostIncludingDiscount") val billingCostIncludingDiscount: Double,
    @SerializedName("NextBillingDate") val nextBillingDate: Instant?,
    @SerializedName("BillingCost") val billingCost: Double,
    @SerializedName("HasTrialPeriodEnabled") val hasTrialPeriodEnabled: Boolean,
    @SerializedName("SubscriptionMonths") val subscriptionMonths: Int,
    @SerializedName("Discount") val discount: Double,
    @SerializedName("priceDescription") val priceDescription: String,
    @SerializedName("billingDescription") val billingDescription: String
)

data class DeviceDto(
    @SerializedName("DeviceId") val deviceId: Long,
    @SerializedName("SerialNumber") val serialNumber: String,
    @SerializedName("DeviceName") val deviceName: String,
    @SerializedName("Status") val status: String,
    @SerializedName("IconUrl") val iconUrl: String,
    @SerializedName("UsageMode") val usageMode: String,
    @SerializedName("DeviceType") val deviceType: String,
    @SerializedName("ActivationDate") val activationDate: Instant?,
    @SerializedName("CustomerId") val customerId: String,
    @SerializedName("LocationStatus") val locationStatus: String,
    @SerializedName("LastSafeLocationId") val lastSafeLocationId: Long,
    @SerializedName("LastLatitude") val lastLatitude: Double,
    @SerializedName("LastLongitude") val lastLongitude: Double,
    @SerializedName("LastAccuracy") val lastAccuracy: Double,
    @SerializedName("lastPositionType") val lastPositionType: String,
    @SerializedName("LastLocationPhotoUrl") val lastLocationPhotoUrl: String,
    @SerializedName("LastPositionUpdate") val lastPositionUpdate: Instant?,
    @SerializedName("LastLocationGeneralDescription") val lastLocationGeneralDescription: String,
    @SerializedName("LastLocationSpecificDescription") val lastLocationSpecificDescription: String,
    @SerializedName("Battery") val battery: Int,
    @SerializedName("LastBatteryUpdate") val lastBatteryUpdate: Instant?,
    @SerializedName("RemainingBattery") val remainingBattery: String,
    @SerializedName("HasBluetooth") val hasBluetooth: Boolean,
    @SerializedName("BluetoothID") val bluetoothId: String,
    @SerializedName("isConnected") val isConnected: Boolean,
    @SerializedName("feet") val feet: Int,
    @SerializedName("shortRangeAlarmActivated") val shortRangeAlarmActivated: Boolean,
    @SerializedName("rangeFeedbackActivated") val rangeFeedbackActivated: Boolean,
    @SerializedName("ServicePlanStatus") val servicePlanStatus: String,
    @SerializedName("ServicePlanExpirationDate") val servicePlanExpirationDate: Instant?,
    @SerializedName("NextBillingDate") val nextBillingDate: Instant?,
    @SerializedName("ActiveServicePlan") val activeServicePlan: Boolean,
    @SerializedName("EnablePushNotifications") val enablePushNotifications: Boolean
)

data class SafeZoneDto(
    @SerializedName("SafeLocationId") val safeLocationId: Long,
    @SerializedName("Name") val name: String,
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("Accuracy") val accuracy: Double,
    @SerializedName("NotificationEnabled") val notificationEnabled: Boolean
)

data class ImageDto(@SerializedName("imageUrl") val imageUrl: String)

data class SmsCodeDto(@SerializedName("Code") val code: String)

data class LocationDto(
    @SerializedName("StartDate") val startDate: Instant,
    @SerializedName("EndDate") val endDate: Instant,
    @SerializedName("LocationType") val locationType: String,
    @SerializedName("StandingTime") val standingTime: Double,
    @SerializedName("DistanceFromLastStandingLocation") val distance: Double,
    @SerializedName("MovementFromLastStandingLocationText") val distanceText: String,
    @SerializedName("MovementDurationFromLastStandingLocation") val duration: Double,
    @SerializedName("MovementDurationFromLastStandingLocationStr") val durationText: String,
    @SerializedName("LocationGeneralDescription") val description: String,
    @SerializedName("LocationSpecificDescription") val specificDescription: String,
    @SerializedName("TitleColor") val titleColor: String,
    @SerializedName("IconUrl") val iconUrl: String
)

data class LocationHistoryDto(
    @SerializedName("DeviceId") val deviceId: Long,
    @SerializedName("Date") val date: Instant,
    @SerializedName("TotalStandingTime") val totalStandingTime: Double,
    @SerializedName("TotalStandingTimeStr") val totalStandingTimeStr: String,
    @SerializedName("TotalMovingTime") val totalMovingTime: Double,
    @SerializedName("TotalMovingTimeStr") val totalMovingTimeStr: String,
    @SerializedName("TotalDistance") val totalDistance: Double,
    @SerializedName("Locations") val locations: List<LocationDto>
)

data class PointDto(
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("Azimuth") val azimuth: Int,
    @SerializedName("Accuracy") val accuracy: Double,
    @SerializedName("IconUrl") val iconUrl: String,
    @SerializedName("LocationType") val locationType: String
)

data class LocationPointsDto(@SerializedName("Locations") val locations: List<PointDto>)
