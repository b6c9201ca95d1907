// Stands in for the app's backend REST API (test/dev stub): the server object, its settings, auth
// and the main() entry point. Only the JDK HttpServer and Gson are used; it binds to 127.0.0.1 only.
package com.velmebex.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * In-memory replacement for the app's REST backend.
 *
 * Tests: `val server = BackendServer(port = 0); val port = server.start(); ...; server.stop()`.
 * Billing: checkout answers 402 until a test sets [billingPaid] = true.
 *
 * @param port TCP port on 127.0.0.1; 0 picks a free one (see [start]).
 * @param dataDir folder holding inventory.json and appSettings.json.
 * @param zone zone whose "today" anchors the inventory's position minutes (and the history day when no OffSet is sent).
 */
class BackendServer(
    private val port: Int = 0,
    val dataDir: File = defaultDataDir(),
    val zone: ZoneId = defaultZone(),
    val tokenLifetimeSeconds: Long = 86_400
) {
    /** Billing stand-in: false (default) = every checkout is unpaid (HTTP 402); true = checkouts succeed. */
    @Volatile
    var billingPaid: Boolean = false

    internal val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Instant::class.java, JsonSerializer<Instant> { src, _, _ -> JsonPrimitive(isoUtc(src)) })
        .disableHtmlEscaping()
        .create()

    internal val lock = Any()
    internal val random = SecureRandom()
    internal val users = LinkedHashMap<Long, User>()
    internal val sessions = HashMap<String, Session>()
    internal val safeZones = LinkedHashMap<Long, SafeZone>()
    internal val images = HashMap<String, StoredImage>()
    internal val recoveryRequests = mutableListOf<String>()
    internal val settings: JsonObject
    internal val inventory: Inventory
    internal val devices: Map<Long, Device>
    internal var nextUserId = 1L
    internal var nextSafeZoneId = 1L
    internal var nextImageId = 1L

    private val router = Router()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val settingsFile = File(dataDir, "appSettings.json")
        settings = Inventory.readJsonObject(settingsFile, gson).also { s ->
            s.keySet().filter { it.startsWith("_") }.forEach { s.remove(it) }
        }
        inventory = Inventory.load(File(dataDir, "inventory.json"), gson, zone, Instant.now())
        devices = inventory.devices.associateBy { it.id }
        registerAccountRoutes(router)
        registerDeviceRoutes(router)
        registerServicePlanPage(router)
        images[DEFAULT_DEVICE_IMAGE] = StoredImage(defaultDeviceImage(), "image/png")
        router.add("GET", "/images/{name}") { req ->
            val img = synchronized(lock) { images[req.pathParams[0]] } ?: throw HttpError(404, "No such image")
            Reply(200, img.bytes, img.contentType)
        }
    }

    /** Starts listening on 127.0.0.1 and returns the bound port. */
    fun start(): Int {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    val boundPort: Int get() = server?.address?.port ?: throw IllegalStateException("not started")

    val baseUrl: String get() = "http://127.0.0.1:$boundPort/"

    // ------------------------------------------------------------ read-outs for tests

    /** Push registrations stored for the user with this e-mail (one per MobileId, latest wins). */
    fun pushRegistrations(email: String): List<PushRegistration> = synchronized(lock) {
        userByEmail(email)?.pushRegistrations?.values?.toList() ?: emptyList()
    }

    /** The last SMS verification code generated for this user, or null. */
    fun lastSmsCode(email: String): String? = synchronized(lock) { userByEmail(email)?.lastSmsCode }

    /** E-mails for which a password recovery was accepted, in order. */
    fun passwordRecoveryRequests(): List<String> = synchronized(lock) { recoveryRequests.toList() }

    /** ServicePlanStatus of a device ("DISABLED", "ACTIVE", ...). */
    fun servicePlanStatus(deviceId: Long): String? = synchronized(lock) { devices[deviceId]?.planStatus }

    // ------------------------------------------------------------ plumbing

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = normalisePath(exchange)
            val method = exchange.requestMethod.uppercase()
            val (handler, params) = router.find(if (method == "HEAD") "GET" else method, path)
            val request = Request(exchange, path, params, gson)
            synchronized(lock) { handler(request) }
        } catch (e: HttpError) {
            if (e.status == 401) exchange.responseHeaders.set("WWW-Authenticate", "Bearer")
            Reply(e.status, e.body ?: mapOf("Message" to (e.message ?: "Error")))
        } catch (e: Exception) {
            Reply(500, mapOf("Message" to "An error has occurred.", "ExceptionMessage" to (e.toString())))
        }
        try {
            writeReply(exchange, reply, gson)
        } catch (e: Exception) {
            exchange.close()
        }
    }

    internal fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** The user behind "Authorization: Bearer <token>"; 401 for a missing, unknown, logged-out or expired token. */
    internal fun authenticate(req: Request): User {
        val header = req.header("Authorization")?.trim()
            ?: throw HttpError(401, "Authorization has been denied for this request.")
        val parts = header.split(Regex("\\s+"), 2)
        if (parts.size != 2 || !parts[0].equals("Bearer", ignoreCase = true))
            throw HttpError(401, "Authorization has been denied for this request.")
        val session = sessions[parts[1]] ?: throw HttpError(401, "Authorization has been denied for this request.")
        if (Instant.now().isAfter(session.expiresAt)) {
            sessions.remove(session.token)
            throw HttpError(401, "Authorization has been denied for this request.")
        }
        return users[session.userId] ?: throw HttpError(401, "Authorization has been denied for this request.")
    }

    internal fun bearerToken(req: Request): String = req.header("Authorization")!!.trim().split(Regex("\\s+"), 2)[1]

    internal fun newToken(bytes: Int = 32): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    internal fun hashPassword(password: String, salt: String): String {
        val spec = PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(key)
    }

    /** Absolute URL on this server as the client reached it (Host header), e.g. for uploaded images. */
    internal fun publicUrl(req: Request, path: String): String {
        val host = req.header("Host")?.takeIf { it.isNotBlank() } ?: "127.0.0.1:$boundPort"
        return "http://$host/${path.trimStart('/')}"
    }

    companion object {
        const val PORT_PROPERTY = "velmebex.backend.port"
        /** Served as the icon of a device associated without a photo. */
        const val DEFAULT_DEVICE_IMAGE = "device.png"

        /** A plain blue disc on a transparent square, as PNG. */
        fun defaultDeviceImage(): ByteArray {
            val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            image.createGraphics().apply { color = java.awt.Color(0x15, 0x65, 0xC0); fillOval(0, 0, 64, 64); dispose() }
            return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        }
        const val DATA_DIR_PROPERTY = "velmebex.backend.dataDir"
        const val ZONE_PROPERTY = "velmebex.backend.timezone"

        fun isoUtc(i: Instant): String = DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.SECONDS))

        fun defaultZone(): ZoneId = System.getProperty(ZONE_PROPERTY)?.takeIf { it.isNotBlank() }?.let { ZoneId.of(it) }
            ?: ZoneId.systemDefault()

        /** -Dvelmebex.backend.dataDir, else stubs/backend under the working directory or one of its parents. */
        fun defaultDataDir(): File {
            System.getProperty(DATA_DIR_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val candidate = File(dir, "stubs/backend")
                if (File(candidate, "inventory.json").isFile) return candidate
                if (File(dir, "inventory.json").isFile && File(dir, "appSettings.json").isFile) return dir
                dir = dir.parentFile
            }
            return File("stubs/backend")
        }
    }
}

/**
 * Command-line entry point:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.velmebex.backend.BackendMain
 *     [-Dvelmebex.backend.port=8080] [-Dvelmebex.backend.dataDir=stubs/backend] [-Dvelmebex.backend.timezone=Europe/Madrid]
 */
object BackendMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = (args.firstOrNull() ?: System.getProperty(BackendServer.PORT_PROPERTY))?.toIntOrNull() ?: 8080
        val server = BackendServer(port = port)
        val bound = server.start()
        println("Backend stub listening on http://127.0.0.1:$bound/ (data: ${server.dataDir.absolutePath}, zone: ${server.zone})")
        val done = CountDownLatch(1)
        Runtime.getRuntime().addShutdownHook(Thread {
            server.stop()
            done.countDown()
        })
        done.await()
    }
}
