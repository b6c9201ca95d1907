// Stands in for the app's backend REST API (test/dev stub): the DeviceApi endpoints (inventory
// lookup, association, images, usage modes, positions, location history) and SafeLocationApi.
package com.velmebex.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Latest position that has already happened (seeded positions later today are "not yet"). */
internal fun BackendServer.lastPosition(d: Device, now: Instant = Instant.now()): Position? {
    val fromHistory = d.positions.lastOrNull { !it.time.isAfter(now) }
    val kept = d.lastKnown
    return when {
        fromHistory == null -> kept
        kept == null -> fromHistory
        kept.time.isAfter(fromHistory.time) -> kept
        else -> fromHistory
    }
}

private fun SafeZone.contains(p: Position) =
    LocationHistory.haversine(latitude, longitude, p.latitude, p.longitude) <= (if (accuracy > 0) accuracy else 100.0)

/** Safe zone of the owner holding the position, else a known place, else the coordinates. */
internal fun BackendServer.describe(ownerId: Long?, p: Position): Pair<PlaceText, SafeZone?> {
    val zone = safeZones.values.firstOrNull { it.userId == ownerId && it.contains(p) }
    if (zone != null) return PlaceText(zone.name, zone.name) to zone
    val place = inventory.places
        .map { it to LocationHistory.haversine(it.latitude, it.longitude, p.latitude, p.longitude) }
        .filter { (pl, d) -> d <= pl.radius }
        .minByOrNull { it.second }?.first
    if (place != null) return PlaceText(place.general, place.specific) to null
    val coords = String.format(Locale.US, "%.5f, %.5f", p.latitude, p.longitude)
    return PlaceText("Unknown place", coords) to null
}

internal fun BackendServer.deviceDto(d: Device): DeviceDto {
    val now = Instant.now()
    // A device nobody has associated yet does not reveal where it is.
    val last = if (d.ownerId == null) null else lastPosition(d, now)
    val previous = last?.let { l -> d.positions.lastOrNull { it.time.isBefore(l.time) } }
    val moving = last != null && previous != null &&
        Duration.between(previous.time, last.time).toMinutes() <= 15 &&
        LocationHistory.distance(previous, last) > LocationHistory.STOP_RADIUS_M
    val (text, zone) = if (last != null) describe(d.ownerId, last) else PlaceText("", "") to null
    val status = when {
        d.ownerId == null -> "NON_ACTIVATED"
        last == null || Duration.between(last.time, now).toHours() >= 24 -> "UNREACHABLE"
        else -> "NORMAL"
    }
    val plan = d.planStatus == "ACTIVE" || d.planStatus == "TRIAL"
    return DeviceDto(
        deviceId = d.id, serialNumber = d.serialNumber, deviceName = d.name, status = status, iconUrl = d.iconUrl,
        usageMode = d.usageMode, deviceType = d.type, activationDate = d.activationDate,
        customerId = d.ownerId?.toString() ?: "",
        locationStatus = if (moving) "MOVING" else "STANDING",
        lastSafeLocationId = zone?.id ?: 0L,
        lastLatitude = last?.latitude ?: 0.0, lastLongitude = last?.longitude ?: 0.0, lastAccuracy = last?.accuracy ?: 0.0,
        lastPositionType = last?.source ?: "", lastLocationPhotoUrl = "", lastPositionUpdate = last?.time,
        lastLocationGeneralDescription = text.general, lastLocationSpecificDescription = text.specific,
        battery = d.battery, lastBatteryUpdate = d.lastBatteryUpdate, remainingBattery = d.remainingBattery,
        hasBluetooth = d.hasBluetooth, bluetoothId = d.bluetoothId, isConnected = false, feet = 0,
        shortRangeAlarmActivated = false, rangeFeedbackActivated = false,
        servicePlanStatus = d.planStatus, servicePlanExpirationDate = d.planExpirationDate,
        nextBillingDate = d.nextBillingDate, activeServicePlan = plan,
        enablePushNotifications = d.notificationsEnabled
    )
}

private fun SafeZone.dto() = SafeZoneDto(id, name, latitude, longitude, accuracy, notificationEnabled)

/**
 * Day window for RequestDate ("yyyy-MM-dd"; a time part after it is ignored) and OffSet (minutes east of
 * UTC, e.g. 120 for UTC+2; values with |v| <= 14 are whole hours; missing = the server's zone).
 */
internal fun BackendServer.dayWindow(req: Request): Pair<Instant, Instant> {
    val text = req.queryParam("RequestDate")?.trim()
    if (text.isNullOrEmpty()) throw HttpError(400, "The RequestDate parameter is required (yyyy-MM-dd).")
    val date = try {
        if (text.length > 10 && text[10] != 'T' && text[10] != ' ') throw DateTimeParseException("", text, 10)
        LocalDate.parse(text.take(10))
    } catch (e: DateTimeParseException) {
        throw HttpError(400, "RequestDate '$text' is not a yyyy-MM-dd date.")
    }
    val offsetText = req.queryParam("OffSet")?.trim()
    val dayZone: ZoneId = if (offsetText.isNullOrEmpty()) zone else {
        val v = offsetText.toLongOrNull() ?: throw HttpError(400, "OffSet must be a whole number.")
        val minutes = if (abs(v) <= 14) v * 60 else v
        if (abs(minutes) > 18 * 60) throw HttpError(400, "OffSet $v is out of range.")
        ZoneOffset.ofTotalSeconds((minutes * 60).toInt())
    }
    return date.atStartOfDay(dayZone).toInstant() to date.plusDays(1).atStartOfDay(dayZone).toInstant()
}

private fun Device.positionsBetween(start: Instant, end: Instant, now: Instant) =
    positions.filter { !it.time.isBefore(start) && it.time.isBefore(end) && !it.time.isAfter(now) }

internal fun BackendServer.registerDeviceRoutes(router: Router) {

    // ---- GET /api/v2/devices                     -> the caller's devices (list)
    // ---- GET /api/v2/devices?SerialNumber=XYZ     -> one inventory device; 404 unknown, 409 owned by someone else
    router.add("GET", "/api/v2/devices") { req ->
        val user = authenticate(req)
        if (req.query.keys.any { it.equals("SerialNumber", true) }) {
            val serial = req.queryParam("SerialNumber")!!.trim()
            val device = devices.values.firstOrNull { serial.isNotEmpty() && it.serialNumber.equals(serial, true) }
                ?: throw HttpError(404, "No device with serial number '$serial'.")
            if (device.ownerId != null && device.ownerId != user.id)
                throw HttpError(409, "The device '$serial' is already associated with another account.")
            Reply(200, deviceDto(device))
        } else {
            Reply(200, devices.values.filter { it.ownerId == user.id }.sortedBy { it.id }.map { deviceDto(it) })
        }
    }

    // ---- POST api/devices/v3/associate  (JSON DeviceRegistrationRequest: deviceId, serialNumber, deviceName, iconUrl)
    router.add("POST", "/api/devices/v3/associate") { req ->
        val user = authenticate(req)
        val serial = req.jsonString("serialNumber")?.trim() ?: ""
        val requestedId = req.jsonDouble("deviceId")?.toLong() ?: 0L
        val device = when {
            serial.isNotEmpty() -> devices.values.firstOrNull { it.serialNumber.equals(serial, true) }
                ?: throw HttpError(404, "No device with serial number '$serial'.")
            requestedId != 0L -> devices[requestedId] ?: throw HttpError(404, "Device $requestedId not found.")
            else -> throw HttpError(400, "The serialNumber field is required.")
        }
        if (requestedId != 0L && requestedId != device.id)
            throw HttpError(400, "deviceId $requestedId does not match serial number '$serial'.")
        if (device.ownerId != null && device.ownerId != user.id)
            throw HttpError(409, "The device is already associated with another account.")
        val name = req.jsonString("deviceName")?.trim() ?: ""
        if (name.length > 50) throw HttpError(400, "The deviceName field must be at most 50 characters.")
        if (device.ownerId == null) {
            device.ownerId = user.id
            device.activationDate = Instant.now()
            device.notificationsEnabled = true
        }
        device.name = name.ifEmpty { device.name.ifEmpty { "Device ${device.serialNumber.takeLast(4)}" } }
        req.jsonString("iconUrl")?.trim()?.takeIf { it.isNotEmpty() }?.let { device.iconUrl = it }
        if (device.iconUrl.isEmpty()) device.iconUrl = publicUrl(req, "images/${BackendServer.DEFAULT_DEVICE_IMAGE}")
        Reply(200)
    }

    // ---- POST /api/devices/v3/{deviceId}/image  (multipart, part "photo") -> {"imageUrl": ...}, served by GET /images/{name}
    router.add("POST", "/api/devices/v3/{deviceId}/image") { req ->
        val user = authenticate(req)
        val device = devices[pathLong(req, 0)] ?: throw HttpError(404, "Device not found.")
        if (device.ownerId != null && device.ownerId != user.id) throw HttpError(403, "Not your device.")
        val photo = req.parts.firstOrNull { it.name == "photo" } ?: throw HttpError(400, "The multipart field 'photo' is missing.")
        if (photo.bytes.isEmpty()) throw HttpError(400, "The photo is empty.")
        val ext = photo.fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "jpg"
        val fileName = "device-${device.id}-${nextImageId++}.$ext"
        val type = photo.contentType?.takeIf { it.startsWith("image/") }?.replace("image/jpg", "image/jpeg") ?: "image/jpeg"
        images[fileName] = StoredImage(photo.bytes, type)
        Reply(200, ImageDto(publicUrl(req, "images/$fileName")))
    }

    // ---- GET api/devices/v3/{deviceId}/usageModesSettings
    router.add("GET", "/api/devices/v3/{deviceId}/usageModesSettings") { req ->
        ownedDevice(authenticate(req), pathLong(req, 0))
        Reply(200, inventory.usageModes)
    }

    // ---- POST /api/devices/v3/{deviceId}/usageMode  (form usageMode)
    router.add("POST", "/api/devices/v3/{deviceId}/usageMode") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        val wanted = req.requireForm("usageMode").trim()
        val mode = inventory.usageModes.firstOrNull { it.usageMode.equals(wanted, true) }
            ?: throw HttpError(400, "Unknown usage mode '$wanted'.")
        device.usageMode = mode.usageMode
        Reply(200)
    }

    // ---- POST /api/v2/devices/{deviceId}/switchnotifications  (toggles EnablePushNotifications)
    router.add("POST", "/api/v2/devices/{deviceId}/switchnotifications") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        device.notificationsEnabled = !device.notificationsEnabled
        Reply(200, mapOf("EnablePushNotifications" to device.notificationsEnabled))
    }

    // ---- POST /api/devices/{deviceId}/bluetoothLocation  (form latitude, longitude, accuracy, batteryVoltage)
    router.add("POST", "/api/devices/{deviceId}/bluetoothLocation") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        val lat = req.formDouble("latitude")
        val lon = req.formDouble("longitude")
        val acc = req.formDouble("accuracy")
        val voltage = req.requireForm("batteryVoltage").trim().toIntOrNull()
            ?: throw HttpError(400, "The field 'batteryVoltage' must be a whole number")
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw HttpError(400, "Coordinates out of range.")
        if (acc < 0) throw HttpError(400, "accuracy must not be negative.")
        if (voltage < 0) throw HttpError(400, "batteryVoltage must not be negative.")
        val now = Instant.now()
        val position = Position(now, lat, lon, acc, "BLUETOOTH")
        val at = device.positions.indexOfFirst { it.time.isAfter(now) }.let { if (it < 0) device.positions.size else it }
        device.positions.add(at, position)
        // 0..100 is taken as a percentage; larger values as millivolts of a coin cell (2200 mV = 0 %, 3000 mV = 100 %).
        device.battery = if (voltage <= 100) voltage else (((voltage - 2200) / 8.0).roundToInt()).coerceIn(0, 100)
        device.lastBatteryUpdate = now
        Reply(200)
    }

    // ---- DELETE /api/v2/devices/{deviceId}/locationHistory  (the current position is kept)
    router.add("DELETE", "/api/v2/devices/{deviceId}/locationHistory") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        device.lastKnown = lastPosition(device)
        device.positions.clear()
        Reply(200)
    }

    // ---- GET /api/devices/v3/{deviceId}/locationHistoryDetails?RequestDate=yyyy-MM-dd&DistanceType=KM|MI&OffSet=minutes
    router.add("GET", "/api/devices/v3/{deviceId}/locationHistoryDetails") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        val (start, end) = dayWindow(req)
        val unit = DistanceUnit.parse(req.queryParam("DistanceType"))
        val pts = device.positionsBetween(start, end, Instant.now())
        Reply(200, LocationHistory.history(device.id, start, pts, unit) { p -> describe(device.ownerId, p).first })
    }

    // ---- GET /api/devices/v3/{deviceId}/locationHistoryMap?RequestDate=yyyy-MM-dd&OffSet=minutes
    router.add("GET", "/api/devices/v3/{deviceId}/locationHistoryMap") { req ->
        val device = ownedDevice(authenticate(req), pathLong(req, 0))
        val (start, end) = dayWindow(req)
        Reply(200, LocationHistory.points(device.positionsBetween(start, end, Instant.now())))
    }

    // ================================================================ safe zones (SafeLocationApi)

    fun readZone(req: Request, zone: SafeZone?, userId: Long): SafeZone {
        val name = req.jsonString("name")?.trim() ?: ""
        val lat = req.jsonDouble("latitude") ?: throw HttpError(400, "The latitude field is required.")
        val lon = req.jsonDouble("longitude") ?: throw HttpError(400, "The longitude field is required.")
        val acc = req.jsonDouble("accuracy") ?: 0.0
        val notify = req.jsonBoolean("notificationEnabled") ?: false
        if (name.isEmpty()) throw HttpError(400, "The name field is required.")
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw HttpError(400, "Coordinates out of range.")
        if (acc < 0) throw HttpError(400, "accuracy must not be negative.")
        return (zone ?: SafeZone(nextSafeZoneId++, userId, name, lat, lon, acc, notify)).apply {
            this.name = name; latitude = lat; longitude = lon; accuracy = acc; notificationEnabled = notify
        }
    }

    fun ownedZone(user: User, id: Long): SafeZone =
        safeZones[id]?.takeIf { it.userId == user.id } ?: throw HttpError(404, "Safe location $id not found.")

    router.add("GET", "/api/safelocations") { req ->
        val user = authenticate(req)
        Reply(200, safeZones.values.filter { it.userId == user.id }.map { it.dto() })
    }

    router.add("POST", "/api/safelocations") { req ->
        val user = authenticate(req)
        val zone = readZone(req, null, user.id)
        safeZones[zone.id] = zone
        Reply(200, zone.dto())
    }

    router.add("PUT", "/api/safelocations/{safeLocationId}") { req ->
        val user = authenticate(req)
        val id = pathLong(req, 0)
        val zone = ownedZone(user, id)
        val bodyId = req.jsonDouble("safeLocationId")?.toLong() ?: 0L
        if (bodyId != 0L && bodyId != id) throw HttpError(400, "safeLocationId $bodyId does not match the URL ($id).")
        readZone(req, zone, user.id)
        Reply(200, zone.dto())
    }

    router.add("POST", "/api/safelocations/{safeLocationId}/delete") { req ->
        val user = authenticate(req)
        safeZones.remove(ownedZone(user, pathLong(req, 0)).id)
        Reply(200)
    }
}
