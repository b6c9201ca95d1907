// Stands in for the app's backend REST API (test/dev stub): accounts, tokens, customer data, app
// settings and the store (billing) endpoints of AccountApi.
package com.velmebex.backend

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,}$")
private val PHONE_REGEX = Regex("^\\+?[0-9 ()\\-]{6,20}$")

/** Password rule of this stand-in: at least 6 characters with at least one letter and one digit. */
internal fun passwordProblems(password: String): List<String> {
    val problems = mutableListOf<String>()
    if (password.length < 6) problems += "Passwords must be at least 6 characters."
    if (password.none { it.isLetter() }) problems += "Passwords must have at least one letter."
    if (password.none { it.isDigit() }) problems += "Passwords must have at least one digit ('0'-'9')."
    return problems
}

private fun invalidModel(errors: Map<String, List<String>>) =
    HttpError(400, "The request is invalid.", ModelStateErrorDto("The request is invalid.", errors))

internal fun BackendServer.accountDto(u: User) = AccountDto(
    customerId = u.id, fullName = listOf(u.name, u.lastName).filter { it.isNotBlank() }.joinToString(" "),
    name = u.name, lastName = u.lastName, email = u.email, phoneNumber = u.phoneNumber,
    cellPhoneNumber = u.cellPhoneNumber, enableSmsNotifications = u.enableSmsNotifications
)

/** The caller's device, or 404 (unknown, or associated with someone else). */
internal fun BackendServer.ownedDevice(user: User, deviceId: Long): Device {
    val d = devices[deviceId]
    if (d == null || d.ownerId != user.id) throw HttpError(404, "Device $deviceId not found")
    return d
}

internal fun BackendServer.registerAccountRoutes(router: Router) {

    // ---- POST /api/account/register  (JSON AccountRequest: email, password, name, clientId, platform)
    router.add("POST", "/api/account/register") { req ->
        val email = req.jsonString("email")?.trim() ?: ""
        val password = req.jsonString("password") ?: ""
        val name = req.jsonString("name")?.trim() ?: ""
        val errors = LinkedHashMap<String, List<String>>()
        when {
            email.isEmpty() -> errors["model.Email"] = listOf("The Email field is required.")
            !EMAIL_REGEX.matches(email) -> errors["model.Email"] = listOf("The Email field is not a valid e-mail address.")
            userByEmail(email) != null -> errors["model.Email"] = listOf("Email '$email' is already taken.")
        }
        val pw = if (password.isEmpty()) listOf("The Password field is required.") else passwordProblems(password)
        if (pw.isNotEmpty()) errors["model.Password"] = pw
        if (errors.isNotEmpty()) throw invalidModel(errors)
        val salt = java.util.Base64.getEncoder().encodeToString(ByteArray(16).also { random.nextBytes(it) })
        val user = User(nextUserId++, email, hashPassword(password, salt), salt, name,
            req.jsonString("clientId") ?: "", req.jsonString("platform") ?: "")
        users[user.id] = user
        Reply(200)
    }

    // ---- POST /Token  (OAuth2 password grant, form-urlencoded)
    router.add("POST", "/Token") { req ->
        fun fail(error: String, description: String): Nothing = throw HttpError(400, description, AuthErrorDto(error, description))
        val form = try { req.form } catch (e: HttpError) { fail("invalid_request", "The request must be form-urlencoded.") }
        val grant = form.entries.firstOrNull { it.key == "grant_type" }?.value
        if (grant.isNullOrBlank()) fail("unsupported_grant_type", "The grant_type parameter is missing.")
        if (grant != "password") fail("unsupported_grant_type", "Only the password grant is supported.")
        if (req.formParam("client_id").isNullOrBlank()) fail("invalid_client", "The client_id parameter is missing.")
        val userName = req.formParam("username")?.trim() ?: ""
        val password = req.formParam("password") ?: ""
        val user = userByEmail(userName)
        if (userName.isEmpty() || user == null || hashPassword(password, user.salt) != user.passwordHash)
            fail("invalid_grant", "The user name or password is incorrect.")
        val now = Instant.now()
        val session = Session(newToken(), user.id, now.plusSeconds(tokenLifetimeSeconds))
        sessions[session.token] = session
        Reply(200, AuthDto(session.token, "bearer", tokenLifetimeSeconds, user.email,
            BackendServer.isoUtc(now), BackendServer.isoUtc(session.expiresAt)))
    }

    // ---- POST /api/account/logout
    router.add("POST", "/api/account/logout") { req ->
        authenticate(req)
        sessions.remove(bearerToken(req))
        Reply(200)
    }

    // ---- POST /api/account/setPassword  (form newPassword, confirmPassword)
    router.add("POST", "/api/account/setPassword") { req ->
        val user = authenticate(req)
        val newPassword = req.formParam("newPassword") ?: ""
        val confirm = req.formParam("confirmPassword") ?: ""
        val errors = LinkedHashMap<String, List<String>>()
        val pw = if (newPassword.isEmpty()) listOf("The New password field is required.") else passwordProblems(newPassword)
        if (pw.isNotEmpty()) errors["model.NewPassword"] = pw
        if (newPassword != confirm) errors["model.ConfirmPassword"] = listOf("The new password and confirmation password do not match.")
        if (errors.isNotEmpty()) throw invalidModel(errors)
        user.passwordHash = hashPassword(newPassword, user.salt)
        Reply(200)
    }

    // ---- POST /api/account/recoverPassword  (form email, clientId) — no auth
    router.add("POST", "/api/account/recoverPassword") { req ->
        val email = req.formParam("email")?.trim() ?: ""
        if (email.isEmpty()) throw HttpError(400, "The email field is required.")
        if (req.formParam("clientId").isNullOrBlank()) throw HttpError(400, "The clientId field is required.")
        val user = userByEmail(email) ?: throw HttpError(404, "There is no account for '$email'.")
        recoveryRequests += user.email
        Reply(200)
    }

    // ---- GET /api/Account/BasicInfo
    router.add("GET", "/api/Account/BasicInfo") { req -> Reply(200, accountDto(authenticate(req))) }

    // ---- POST /api/customers  (form name, lastName, phoneNumber, cellPhoneNumber, enableSmsNotifications)
    router.add("POST", "/api/customers") { req ->
        val user = authenticate(req)
        val name = req.formParam("name")
        val lastName = req.formParam("lastName")
        val phone = req.formParam("phoneNumber")?.trim()
        val cell = req.formParam("cellPhoneNumber")?.trim()
        val sms = req.formParam("enableSmsNotifications")?.let { Request.parseBoolean(it, "enableSmsNotifications") }
        if (name != null && name.isBlank()) throw HttpError(400, "The name field must not be empty.")
        for ((field, value) in listOf("phoneNumber" to phone, "cellPhoneNumber" to cell))
            if (!value.isNullOrEmpty() && !PHONE_REGEX.matches(value)) throw HttpError(400, "The $field field is not a valid phone number.")
        if (sms == true && (cell ?: user.cellPhoneNumber).isEmpty())
            throw HttpError(400, "SMS notifications need a cell phone number.")
        name?.let { user.name = it.trim() }
        lastName?.let { user.lastName = it.trim() }
        phone?.let { user.phoneNumber = it }
        cell?.let { user.cellPhoneNumber = it }
        sms?.let { user.enableSmsNotifications = it }
        Reply(200)
    }

    // ---- POST /api/customers/sendSmsVerification  (form phoneNumber) -> {"Code": "123456"}
    router.add("POST", "/api/customers/sendSmsVerification") { req ->
        val user = authenticate(req)
        val phone = req.requireForm("phoneNumber").trim()
        if (!PHONE_REGEX.matches(phone)) throw HttpError(400, "The phoneNumber field is not a valid phone number.")
        val code = String.format("%06d", random.nextInt(1_000_000))
        user.lastSmsCode = code
        Reply(200, SmsCodeDto(code))
    }

    // ---- POST /api/customers/pushNotificationEndpoint  (form token, MobileId, platform, deviceType)
    router.add("POST", "/api/customers/pushNotificationEndpoint") { req ->
        val user = authenticate(req)
        val token = req.requireForm("token")
        val mobileId = req.requireForm("MobileId")
        val platform = req.formParam("platform")?.takeIf { it.isNotBlank() } ?: "android"
        val deviceType = req.formParam("deviceType") ?: ""
        user.pushRegistrations[mobileId] = PushRegistration(token, mobileId, platform, deviceType, Instant.now())
        Reply(200)
    }

    // ---- GET /api/distributors/{clientId}/appSettings — no auth; same settings for every clientId
    router.add("GET", "/api/distributors/{clientId}/appSettings") { _ -> Reply(200, settings) }

    // ---- POST /api/store/stripeEphemeralKey  (JSON {"StripeVersion": "..."}) -> raw ephemeral key JSON
    router.add("POST", "/api/store/stripeEphemeralKey") { req ->
        val user = authenticate(req)
        val version = req.jsonString("StripeVersion")?.takeIf { it.isNotBlank() }
            ?: throw HttpError(400, "The StripeVersion field is required.")
        val now = Instant.now().epochSecond
        // The id and secret are random strings made here and the customer id is built from the
        // user id, so Stripe's API knows none of them; a real ephemeral key is one Stripe itself
        // issues when a server asks its API to create it.
        Reply(200, linkedMapOf(
            "id" to "ephkey_stub_${newToken(12)}",
            "object" to "ephemeral_key",
            "associated_objects" to listOf(mapOf("id" to "cus_stub${user.id}", "type" to "customer")),
            "created" to now,
            "expires" to now + 3600,
            "livemode" to false,
            "secret" to "ek_test_stub_${newToken(24)}",
            "api_version" to version
        ))
    }

    // ---- GET /api/store/getstripeplans/{deviceId}
    router.add("GET", "/api/store/getstripeplans/{deviceId}") { req ->
        val user = authenticate(req)
        val device = ownedDevice(user, pathLong(req, 0))
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        Reply(200, inventory.plans.map { p ->
            val net = Math.round(p.billingCost * (1 - p.discount / 100.0) * 100.0) / 100.0
            val next = if (device.planStatus == "ACTIVE" && device.planId == p.id) device.nextBillingDate
            else now.plusMonths(p.subscriptionMonths.toLong()).toInstant()
            SubscriptionPlanDto(p.id, p.name, net, next, p.billingCost, p.hasTrialPeriodEnabled, p.subscriptionMonths,
                p.discount, p.priceDescription, p.billingDescription)
        })
    }

    // ---- POST /api/store/checkoutSubscription  (form DeviceId, ServicePlan) — 402 unless billingPaid
    router.add("POST", "/api/store/checkoutSubscription") { req ->
        val user = authenticate(req)
        val deviceId = req.requireForm("DeviceId").toLongOrNull() ?: throw HttpError(400, "DeviceId must be a number")
        val planId = req.requireForm("ServicePlan")
        val device = ownedDevice(user, deviceId)
        val plan = inventory.plans.firstOrNull { it.id == planId } ?: throw HttpError(400, "Unknown service plan '$planId'")
        if (!billingPaid) throw HttpError(402, "The payment was not completed.")
        val next = ZonedDateTime.now(ZoneOffset.UTC).plusMonths(plan.subscriptionMonths.toLong()).toInstant()
        device.planStatus = "ACTIVE"
        device.planId = plan.id
        device.nextBillingDate = next
        device.planExpirationDate = next
        Reply(200)
    }

    // ---- POST api/store/applyCode  (form deviceId, code) — prepaid codes are always refused
    router.add("POST", "/api/store/applyCode") { req ->
        val user = authenticate(req)
        val deviceId = req.requireForm("deviceId").toLongOrNull() ?: throw HttpError(400, "deviceId must be a number")
        ownedDevice(user, deviceId)
        val code = req.requireForm("code")
        throw HttpError(400, "The code '$code' is not valid.")
    }
}

internal fun pathLong(req: Request, index: Int): Long =
    req.pathParams[index].toLongOrNull() ?: throw HttpError(404, "Invalid id '${req.pathParams[index]}'")
